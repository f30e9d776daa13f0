/*
 * Evaluates an expression that locates a method invocation, then inserts a list of statements
 * ahead of that invocation. Both sub-expressions are evaluated against the same environment on
 * each apply, and nothing is returned.
 */
package com.crashlytics.tools.android.onboard.dsl.classtransform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;
import com.crashlytics.tools.utils.StringUtils;
import com.google.common.collect.ImmutableList;

public class AddStatementsBefore implements Expression<Void> {

  private final Expression<ModifiableMethodInvocation> _invocation;
  private final Expression<ImmutableList<String>> _statements;

  /**
   * Build a statement adder.
   * @param invocation
   * @param statements
   */
  public AddStatementsBefore(Expression<ModifiableMethodInvocation> invocation,
      Expression<ImmutableList<String>> statements) {
    _invocation = invocation;
    _statements = statements;
  }

  /** {@inheritDoc} */
  @Override
  public Void apply(final Environment env) throws OnboardException {
    // Java evaluates the receiver first, so the invocation is resolved before the statements are
    // evaluated. If the statements expression throws OnboardException, no insertion happens.
    _invocation.apply(env).insertBefore(_statements.apply(env));
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    // Only the statements appear in the text, not the target invocation.
    return "Add statements: \n\t" + StringUtils.tabAppender(1).apply(_statements.toString());
  }

}
