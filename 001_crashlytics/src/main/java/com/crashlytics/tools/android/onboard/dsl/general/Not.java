/*
 * Inverts a Boolean sub-expression, evaluating it once per call.
 */
package com.crashlytics.tools.android.onboard.dsl.general;

import com.crashlytics.tools.android.onboard.OnboardException;

/**
 * The negation of a value.
 */
public class Not implements Expression<Boolean> {
  private final Expression<Boolean> _value;

  public Not(Expression<Boolean> value) {
    _value = value;
  }

  @Override
  public Boolean apply(Environment env) throws OnboardException {
    // The inner result is unboxed here, so a null from it throws NullPointerException.
    return !_value.apply(env);
  }

  @Override
  public String toString() {
    return "not (" + _value + ")";
  }
}
