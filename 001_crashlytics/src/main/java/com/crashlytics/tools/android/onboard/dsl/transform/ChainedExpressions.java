/*
 * Expression that runs a fixed list of expressions in order for their side effects, discarding
 * their results, then returns the result of one final expression, all against the same
 * environment.
 */
package com.crashlytics.tools.android.onboard.dsl.transform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.utils.StringUtils;
import com.google.common.collect.ImmutableList;

public class ChainedExpressions<T> implements Expression<T> {

  private ImmutableList<Expression<?>> _transforms;
  private Expression<T> _returnTransform;

  public ChainedExpressions(ImmutableList<Expression<?>> transforms,
      Expression<T> returnTransform) {
    _transforms = transforms;
    _returnTransform = returnTransform;
  }


  @Override
  public T apply(Environment env) throws OnboardException {
    for (Expression<?> transform : _transforms) {
      transform.apply(env);
    }
    // If any earlier expression throws, the return expression is not applied.
    return _returnTransform.apply(env);
  }

  @Override
  public String toString() {
    return "Chain: \n\t" + StringUtils.tabAppender(1)
        .apply(_transforms.toString() + "\n return: \n" + _returnTransform);
  }
}
