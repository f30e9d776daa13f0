/*
 * Combines two sub-expressions, one giving an editable method invocation and one giving the
 * parameter text, into a Boolean test that only reads. Unlike RemoveParameter, it changes nothing.
 */
package com.crashlytics.tools.android.onboard.dsl.classtransform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;

/**
 * Whether the invocation is already passed the parameter.
 */
public class IsParameterSet implements Expression<Boolean> {

  private final Expression<ModifiableMethodInvocation> _invocation;
  private final Expression<String> _parameter;

  public IsParameterSet(Expression<ModifiableMethodInvocation> invocation,
      Expression<String> parameter) {
    _invocation = invocation;
    _parameter = parameter;
  }

  @Override
  public Boolean apply(Environment env) throws OnboardException {
    // The invocation is evaluated before the parameter, both against the same environment, on
    // every call; nothing is cached between calls.
    return _invocation.apply(env).isParameterSet(_parameter.apply(env));
  }

  @Override
  public String toString() {
    return "Is parameter set: \n\t" + _parameter + " in " + _invocation;
  }
}
