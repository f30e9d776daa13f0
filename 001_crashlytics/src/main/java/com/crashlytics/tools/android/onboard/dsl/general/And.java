package com.crashlytics.tools.android.onboard.dsl.general;

import com.crashlytics.tools.android.onboard.OnboardException;

/**
 * True when both values are true. The second value is evaluated only when the first is true, so
 * its side effects happen only then.
 */
public class And implements Expression<Boolean> {
  private final Expression<Boolean> _first;
  private final Expression<Boolean> _second;

  public And(Expression<Boolean> first, Expression<Boolean> second) {
    _first = first;
    _second = second;
  }

  @Override
  public Boolean apply(Environment env) throws OnboardException {
    // The && short circuit is what keeps the second value's side effects from running; a null from
    // either side throws on unboxing.
    return _first.apply(env) && _second.apply(env);
  }

  @Override
  public String toString() {
    return "(" + _first + ") and (" + _second + ")";
  }
}
