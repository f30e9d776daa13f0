/*
 * Evaluates an expression that yields an Optional and returns its value, falling back to a second
 * expression only when that Optional is absent.
 */
package com.crashlytics.tools.android.onboard.dsl.general;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.google.common.base.Optional;

public class Elvis<T> implements Expression<T> {
  private Expression<? extends Optional<? extends T>> _primaryValue;
  private Expression<T> _ifAbsent;

  public Elvis(Expression<? extends Optional<? extends T>> primaryValue, Expression<T> ifAbsent) {
    _primaryValue = primaryValue;
    _ifAbsent = ifAbsent;
  }

  @Override
  public T apply(Environment env) throws OnboardException {
    // The fallback is evaluated lazily, so its side effects, such as creating a node, happen only
    // when the primary value is absent.
    Optional<? extends T> value = _primaryValue.apply(env);
    if (value.isPresent()) {
      return value.get();
    }

    return _ifAbsent.apply(env);
  }

  @Override
  public String toString() {
    return _primaryValue + " \n\telvis (if absent) \n\t" + _ifAbsent;
  }
}
