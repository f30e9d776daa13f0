package com.crashlytics.tools.android.onboard.dsl.general;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.utils.StringUtils;

/**
 * Runs the consequent only when the condition is true; it always returns null, whatever the
 * consequent yields.
 */
public class TransformIf<T> implements Expression<Void> {

  private final Expression<Boolean> _conditionedTransformer;
  private final Expression<?> _consequentTransformer;

  public TransformIf(Expression<Boolean> conditionedTransformer,
      Expression<T> consequentTransformer) {
    _conditionedTransformer = conditionedTransformer;
    _consequentTransformer = consequentTransformer;
  }

  /**
   * Applies the consequent expression if the condition expression evaluates to true
   * within the supplied environment.
   *
   * @param env the current environment
   * @throws OnboardException
   */
  @Override
  public Void apply(Environment env) throws OnboardException {
    // Auto-unboxing the condition result means a null Boolean throws NullPointerException.
    if (_conditionedTransformer.apply(env)) {
      _consequentTransformer.apply(env);
    }

    return null;
  }

  @Override
  public String toString() {
    // The consequent is indented two tabs so it nests inside the "then" block in printed output.
    return "if " + _conditionedTransformer + " then {\n" +
        StringUtils.tabAppender(2).apply(_consequentTransformer.toString()) + "\n\t}";
  }
}
