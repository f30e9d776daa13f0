/*
 * Reads one parameter from an invocation that may be missing, returning an Optional string. It
 * first evaluates the invocation expression. Only when that is present does it evaluate the
 * ordinal and ask the invocation for the parameter, so a missing invocation and a missing
 * parameter both yield absent.
 */
package com.crashlytics.tools.android.onboard.dsl.classtransform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;
import com.google.common.base.Optional;

/**
 * Get a parameter of the invocation, if the invocation is present.
 */
public class GetParameterAt implements Expression<Optional<String>> {

  private final Expression<Optional<ModifiableMethodInvocation>> _invocation;
  /**
   * Kept as an expression, not an int, so the position can be computed from the environment;
   * ExpressionBuilder supplies a constant.
   */
  private final Expression<Integer> _parameterOrdinal;

  /**
   * Build the expression.
   * @param invocation The target invocation.
   * @param parameterOrdinal Which parameter to return.
   */
  public GetParameterAt(final Expression<Optional<ModifiableMethodInvocation>> invocation,
                     final Expression<Integer> parameterOrdinal) {
    _invocation = invocation;
    _parameterOrdinal = parameterOrdinal;
  }

  /** {@inheritDoc} */
  @Override
  public Optional<String> apply(final Environment env) throws OnboardException {
    Optional<ModifiableMethodInvocation> invocation = _invocation.apply(env);
    // For example, if the lookup returns absent, the result is absent and the ordinal expression
    // is never applied. If it is present with ordinal 0, the result is whatever getParameter(0)
    // reports for that invocation.
    return invocation.isPresent()
        ? invocation.get().getParameter(_parameterOrdinal.apply(env))
        : Optional.<String>absent();
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return "Get Parameter from " + _invocation + " at " + _parameterOrdinal;
  }

}
