/*
 * Expression that resolves a method invocation, evaluates a list of statements, and calls
 * insertBefore on that invocation with the list; it returns null.
 */
package com.crashlytics.tools.android.onboard.dsl.transform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.utils.StringUtils;
import com.google.common.collect.ImmutableList;

public class AddStatementsBefore implements Expression<Void> {

  private final Expression<ModifiableMethodInvocation> _invocation;
  private final Expression<ImmutableList<String>> _statements;

  public AddStatementsBefore(Expression<ModifiableMethodInvocation> invocation,
      Expression<ImmutableList<String>> statements) {
    _invocation = invocation;
    _statements = statements;
  }

  @Override
  public Void apply(Environment env) throws OnboardException {
    // The invocation expression is applied before the statements expression, so any side effects
    // or exceptions from resolving the method come first.
    _invocation.apply(env).insertBefore(_statements.apply(env));
    return null;
  }

  @Override
  public String toString() {
    return "Add statements: \n\t" + StringUtils.tabAppender(1).apply(_statements.toString());
  }
}
