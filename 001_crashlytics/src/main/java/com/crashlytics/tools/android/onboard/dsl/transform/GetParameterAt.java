/*
 * Expression that looks up a method invocation that may be absent and, when it is present, returns
 * that invocation's parameter at an ordinal computed in the same environment; an absent invocation
 * gives an absent result.
 */
package com.crashlytics.tools.android.onboard.dsl.transform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.google.common.base.Optional;

public class GetParameterAt implements Expression<Optional<String>> {

  private final Expression<Optional<ModifiableMethodInvocation>> _invocation;
  private final Expression<Integer> _parameterOrdinal;

  public GetParameterAt(Expression<Optional<ModifiableMethodInvocation>> invocation,
      Expression<Integer> parameterOrdinal) {
    _invocation = invocation;
    _parameterOrdinal = parameterOrdinal;
  }


  @Override
  public Optional<String> apply(Environment env) throws OnboardException {
    Optional<ModifiableMethodInvocation> invocation = _invocation.apply(env);
    // The ordinal expression is applied only when the invocation exists, so it is skipped entirely
    // otherwise.
    return invocation.isPresent() ? invocation.get().getParameter(_parameterOrdinal.apply(env)) :
            Optional.<String>absent();
  }

  @Override
  public String toString() {
    return "Get Parameter from " +_invocation + " at " + _parameterOrdinal;
  }
}
