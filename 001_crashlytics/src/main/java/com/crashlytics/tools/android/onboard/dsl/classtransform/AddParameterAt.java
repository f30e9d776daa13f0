/*
 * Expression that, when applied, first resolves the target method invocation and then the
 * parameter text in the same environment, and passes that text to the invocation's addParameter,
 * returning its Boolean result unchanged.
 */
package com.crashlytics.tools.android.onboard.dsl.classtransform;

import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;

public class AddParameterAt implements Expression<Boolean> {

  private final Expression<ModifiableMethodInvocation> _invocation;
  private final Expression<String> _parameter;

  public AddParameterAt(Expression<ModifiableMethodInvocation> invocation,
      Expression<String> parameter) {
    _invocation = invocation;
    _parameter = parameter;
  }

  @Override
  public Boolean apply(Environment env) throws OnboardException {
    return _invocation.apply(env).addParameter(_parameter.apply(env));
  }

  @Override
  public String toString() {
    // Relies on the wrapped expressions' own toString, so the output is only as readable as
    // theirs.
    return "Add parameter: \n\t" + _parameter + " to " + _invocation;
  }
}
