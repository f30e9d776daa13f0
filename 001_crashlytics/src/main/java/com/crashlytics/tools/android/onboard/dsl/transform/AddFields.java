/*
 * Expression that evaluates its statement-list expression and passes the resulting immutable list
 * to the current class's addFields, returning null.
 */
package com.crashlytics.tools.android.onboard.dsl.transform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.utils.StringUtils;
import com.google.common.collect.ImmutableList;

public class AddFields implements Expression<Void> {

  private final Expression<ImmutableList<String>> _statements;

  public AddFields(Expression<ImmutableList<String>> statements) {
    _statements = statements;
  }

  @Override
  public Void apply(Environment env) throws OnboardException {
    // The class is fetched before the statements are evaluated, so getCurrentClass runs even if
    // evaluating the statements then throws.
    ModifiableClass modifiableClass = env.getCurrentClass();
    modifiableClass.addFields(_statements.apply(env));
    return null;
  }

  @Override
  public String toString() {
    return "Add fields: \n\t" + StringUtils.tabAppender(1).apply(_statements.toString());
  }
}
