package com.crashlytics.tools.android.onboard.dsl.general;

import com.crashlytics.tools.android.onboard.OnboardException;

/**
 * A computable computation that can be defined in a declarative fashion.
 *
 * @param <T> The return type of the {@link #apply(Environment)} function.
 * @see com.crashlytics.tools.android.onboard.dsl.classtransform.ExpressionBuilder
 */
public interface Expression<T> {

  /**
   * Applies the expression within the provided {@link Environment}.
   *
   * @param env the {@link Environment} context for this expression
   * @return The result of the computation
   * @throws OnboardException
   */
  T apply(Environment env) throws OnboardException;
}
