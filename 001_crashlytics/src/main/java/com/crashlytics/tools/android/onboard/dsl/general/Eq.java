/*
 * Compares the results of two sub-expressions of one type as a Boolean test.
 */
package com.crashlytics.tools.android.onboard.dsl.general;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.google.common.base.Objects;

/**
 * True when both values are equal; both are evaluated, the first one first.
 */
public class Eq<T> implements Expression<Boolean> {
  private final Expression<T> _first;
  private final Expression<T> _second;

  public Eq(Expression<T> first, Expression<T> second) {
    _first = first;
    _second = second;
  }

  @Override
  public Boolean apply(Environment env) throws OnboardException {
    // Guava's Objects.equal counts two nulls as equal and a null against a value as unequal;
    // otherwise it calls equals on the first result.
    return Objects.equal(_first.apply(env), _second.apply(env));
  }

  @Override
  public String toString() {
    return "(" + _first + ") equals (" + _second + ")";
  }
}
