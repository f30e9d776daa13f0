package com.crashlytics.tools.android.onboard.dsl.general;

import com.crashlytics.tools.android.onboard.OnboardException;

/**
 * True when either value is true. The second value is evaluated only when the first is false, so
 * its side effects happen only then.
 */
public class Or implements Expression<Boolean> {
  private final Expression<Boolean> _first;
  private final Expression<Boolean> _second;

  public Or(Expression<Boolean> first, Expression<Boolean> second) {
    _first = first;
    _second = second;
  }

  @Override
  public Boolean apply(Environment env) throws OnboardException {
    // The || short circuit skips the second value, and its side effects, once the first is true.
    return _first.apply(env) || _second.apply(env);
  }

  @Override
  public String toString() {
    return "(" + _first + ") or (" + _second + ")";
  }
}
