/*
 * Applying this expression evaluates the wrapped import-list expression in the given environment
 * and passes the resulting strings to the current class's addImports. It yields no value. Its
 * string form indents the wrapped expression by one tab.
 */
package com.crashlytics.tools.android.onboard.dsl.classtransform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;
import com.crashlytics.tools.utils.StringUtils;
import com.google.common.collect.ImmutableList;

public class AddImports implements Expression<Void> {
  private final Expression<ImmutableList<String>> _imports;

  /**
   * Build the import expression.
   * @param imports
   */
  public AddImports(Expression<ImmutableList<String>> imports) {
    _imports = imports;
  }

  /** {@inheritDoc} */
  @Override
  public Void apply(final Environment env) throws OnboardException {
    // The import list is computed from the same environment whose current class receives it.
    env.getCurrentClass().addImports(_imports.apply(env));
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return "Add imports: \n\t" + StringUtils.tabAppender(1).apply(_imports.toString());
  }
}
