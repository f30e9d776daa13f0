/*
 * Runs a fixed list of expressions in order against one Environment for their side effects, then
 * evaluates a final expression and returns only its result.
 */
package com.crashlytics.tools.android.onboard.dsl.general;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.utils.StringUtils;
import com.google.common.collect.ImmutableList;

public class ChainedExpressions<T> implements Expression<T> {
  private ImmutableList<Expression<?>> _transforms;
  private Expression<T> _returnTransform;

  public ChainedExpressions(ImmutableList<Expression<?>> transforms, Expression<T> returnTransform) {
    _transforms = transforms;
    _returnTransform = returnTransform;
  }

  @Override
  public T apply(Environment env) throws OnboardException {
    // Results of these transforms are discarded; if one throws OnboardException, the remaining
    // transforms and the return transform are not evaluated.
    for (Expression<?> transform : _transforms) {
      transform.apply(env);
    }
    return _returnTransform.apply(env);
  }

  @Override
  public String toString() {
    return "Chain: \n\t" + StringUtils.tabAppender(1).apply(_transforms.toString() +
        "\n return: \n" + _returnTransform);
  }
}
