/*
 * Evaluating this expression edits the invocation. Placing it as the second operand of And or Or
 * makes the edit conditional, because those skip their second operand once the result is known.
 */
package com.crashlytics.tools.android.onboard.dsl.classtransform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;

/**
 * Removes a parameter from a method invocation and returns the Boolean that removeParameter
 * reports.
 */
public class RemoveParameter implements Expression<Boolean> {

  private final Expression<ModifiableMethodInvocation> _invocation;
  private final Expression<String> _parameter;

  public RemoveParameter(Expression<ModifiableMethodInvocation> invocation,
      Expression<String> parameter) {
    _invocation = invocation;
    _parameter = parameter;
  }

  @Override
  public Boolean apply(Environment env) throws OnboardException {
    // Each call evaluates the invocation and then the parameter afresh and calls removeParameter
    // again, so evaluating the tree twice repeats the removal.
    return _invocation.apply(env).removeParameter(_parameter.apply(env));
  }

  @Override
  public String toString() {
    return "Remove parameter: \n\t" + _parameter + " from " + _invocation;
  }
}
