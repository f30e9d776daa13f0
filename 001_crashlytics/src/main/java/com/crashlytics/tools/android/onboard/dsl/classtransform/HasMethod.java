/*
 * Turns a fixed NestedMethodInvocation into a Boolean test, so that conditions such as Not or
 * IfExpression can ask whether the current class already makes the call.
 */
package com.crashlytics.tools.android.onboard.dsl.classtransform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;

/**
 * Whether the current class already holds the invocation.
 */
public class HasMethod implements Expression<Boolean> {

  private final NestedMethodInvocation _invocation;

  public HasMethod(NestedMethodInvocation invocation) {
    _invocation = invocation;
  }

  @Override
  public Boolean apply(Environment env) throws OnboardException {
    // The current class in the environment answers the question, so the same expression can give
    // different results as the environment moves between classes.
    return env.getCurrentClass().hasMethodInvocation(_invocation);
  }

  @Override
  public String toString() {
    return "Has method: \n\t" + _invocation;
  }
}
