package com.crashlytics.tools.android.onboard.dsl.general;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.utils.StringUtils;

/**
 * Yields the value of the then branch when the condition is true and of the else branch
 * otherwise; only the branch taken is evaluated.
 */
public class IfExpression<T> implements Expression<T> {
  private final Expression<Boolean> _condition;
  private final Expression<? extends T> _then;
  private final Expression<? extends T> _else;

  public IfExpression(Expression<Boolean> condition, Expression<? extends T> thenExpression,
      Expression<? extends T> elseExpression) {
    _condition = condition;
    _then = thenExpression;
    _else = elseExpression;
  }

  @Override
  public T apply(Environment env) throws OnboardException {
    // The ternary leaves the untaken branch unevaluated; a null condition throws on unboxing.
    return _condition.apply(env) ? _then.apply(env) : _else.apply(env);
  }

  @Override
  public String toString() {
    // Each branch is indented by tabAppender(2) so nested expressions print beneath their if.
    return "if " + _condition + " then {\n" + StringUtils.tabAppender(2).apply(_then.toString())
        + "\n\t} else {\n" + StringUtils.tabAppender(2).apply(_else.toString()) + "\n\t}";
  }
}
