/*
 * Expression that asks the environment's current class to delete the stored nested method
 * invocation and returns that class's Boolean answer.
 */
package com.crashlytics.tools.android.onboard.dsl.classtransform;

import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;

public class DeleteMethod implements Expression<Boolean> {

  private NestedMethodInvocation _invocation;

  public DeleteMethod(NestedMethodInvocation invocation) {
    _invocation = invocation;
  }

  @Override
  public Boolean apply(Environment env) throws OnboardException {
    return env.getCurrentClass().deleteMethodInvocation(_invocation);
  }

  @Override
  public String toString() {
    // Only the method name is printed, so two deletions that differ in other invocation details
    // look the same here.
    return "Delete method: \n\t" + _invocation.methodName;
  }
}
