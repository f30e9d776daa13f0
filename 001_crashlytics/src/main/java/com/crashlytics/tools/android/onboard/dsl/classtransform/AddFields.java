/*
 * Applying this expression evaluates the wrapped statement-list expression in the given
 * environment and hands the resulting strings to the current class as fields. It yields no value.
 * Its string form indents the wrapped expression's own text by one tab level.
 */
package com.crashlytics.tools.android.onboard.dsl.classtransform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;
import com.crashlytics.tools.utils.StringUtils;
import com.google.common.collect.ImmutableList;

public class AddFields implements Expression<Void>{

  private final Expression<ImmutableList<String>> _statements;

  /**
   * Build a field adder.
   * @param statements
   */
  public AddFields(Expression<ImmutableList<String>> statements) {
    _statements = statements;
  }

  /** {@inheritDoc} */
  @Override
  public Void apply(final Environment env) throws OnboardException {
    // The statements are evaluated at apply time, not at construction, so they can depend on
    // whatever the environment holds when this expression runs.
    env.getCurrentClass().addFields(_statements.apply(env));
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return "Add fields: \n\t" + StringUtils.tabAppender(1).apply(_statements.toString());
  }
}
