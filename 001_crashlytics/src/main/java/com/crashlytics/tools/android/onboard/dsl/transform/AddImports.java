/*
 * Expression that evaluates its import-list expression in the environment and hands the resulting
 * immutable list to the current class's addImports; it returns null.
 */
package com.crashlytics.tools.android.onboard.dsl.transform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.utils.StringUtils;
import com.google.common.collect.ImmutableList;

public class AddImports implements Expression<Void> {

  private final Expression<ImmutableList<String>> _imports;

  public AddImports(Expression<ImmutableList<String>> imports) {
    _imports = imports;
  }

  @Override
  public Void apply(Environment env) throws OnboardException {
    ModifiableClass modifiableClass = env.getCurrentClass();
    modifiableClass.addImports(_imports.apply(env));

    return null;
  }

  @Override
  public String toString() {
    // When the list comes from Value.from, ListValue.toString joins the entries with newlines, so
    // each import prints on its own line.
    return "Add imports: \n\t" + StringUtils.tabAppender(1).apply(_imports.toString());
  }


}
