/*
 * Holds an immutable, ordered list of transform expressions and runs them one after another
 * against a shared Environment. The static helpers are factories that wrap arguments in the
 * matching expression classes, mostly lifting plain values through Value.of or Value.from. Callers
 * can then compose lookups, conditions and edits into trees. Building is persistent: each with
 * call returns a new builder and leaves the old one untouched. Because of that, partial builders
 * can be reused as shared prefixes.
 */
package com.crashlytics.tools.android.onboard.dsl.classtransform;

import com.crashlytics.tools.android.onboard.ClassType;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.general.And;
import com.crashlytics.tools.android.onboard.dsl.general.ChainedExpressions;
import com.crashlytics.tools.android.onboard.dsl.general.Elvis;
import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Eq;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;
import com.crashlytics.tools.android.onboard.dsl.general.IfExpression;
import com.crashlytics.tools.android.onboard.dsl.general.Not;
import com.crashlytics.tools.android.onboard.dsl.general.Or;
import com.crashlytics.tools.android.onboard.dsl.general.TransformIf;
import com.crashlytics.tools.android.onboard.dsl.general.Value;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class ExpressionBuilder implements Expression<Void> {

  /**
   * Transforms are kept in insertion order, and apply runs them in exactly that order.
   */
  private final ImmutableList<Expression<?>> _transforms;

  /**
   * Create an empty builder.
   * @return
   */
  public static ExpressionBuilder create() {
    // Starts from an empty list, so applying the result does nothing until transforms are added
    // with with.
    return new ExpressionBuilder(ImmutableList.<Expression<?>>of());
  }

  public ExpressionBuilder(final ImmutableList<Expression<?>> transforms) {
    _transforms = transforms;
  }

  /**
   * Copies the existing transforms and appends the new ones after them. For example, a builder
   * holding [a] given with(b, c) yields a new builder holding [a, b, c], while the original still
   * holds [a]. Calling it with no arguments yields an equal copy.
   */
  public ExpressionBuilder with(final Expression<?>... transform) {
    return new ExpressionBuilder(ImmutableList.<Expression<?>>builder().addAll(_transforms).add(transform).build());
  }

  /** {@inheritDoc} */
  @Override
  public Void apply(final Environment env) throws OnboardException {
    // Each transform's result is discarded. Transforms communicate only through side effects on
    // env, and an OnboardException stops the remaining transforms from running.
    for(final Expression<?> t : _transforms) {
      t.apply(env);
    }
    return null;
  }

  public static Expression<Void> addImports(final List<String> imports) {
    return new AddImports(Value.from(imports));
  }

  /**
   * The returned expression reports success as a Boolean rather than throwing when the method is
   * absent, so it can feed conditions such as doIf.
   */
  public static Expression<Boolean> delete(final NestedMethodInvocation invocation) {
    return new DeleteMethod(invocation);
  }

  /**
   * Execute the given transform if the transformCondition is true.
   * @param transformCondition The condition.
   * @param transform The transform to execute.
   * @return
   */
  public static Expression<Void> doIf(final Expression<Boolean> transformCondition, final Expression<Void> transform) {
    return new TransformIf<Void>(transformCondition, transform);
  }

  public static Expression<Optional<ModifiableMethodInvocation>> getMethod(
      final NestedMethodInvocation invocation) {
    // The result is absent when the current class has no matching invocation. Wrap it in elvis, or
    // use it through getParameterAt, to handle that case.
    return new Get(invocation);
  }

  public static Expression<Boolean> hasMethod(final NestedMethodInvocation invocation) {
    return new HasMethod(invocation);
  }

  public static Expression<ModifiableMethodInvocation> createMethod(
      final NestedMethodInvocation method,
      final Expression<String> parameterAt) {
    return new Create(method, parameterAt);
  }

  public static Expression<Optional<ModifiableMethodInvocation>> replaceMethod(final NestedMethodInvocation method,
      final NestedMethodInvocation methodReplaced,
      final Expression<String> parameterAt) {
    return new Replace(method, methodReplaced, parameterAt);
  }

  /**
   * Select the given value
   * @param value
   * @return
   */
  public static <T> Expression<T> val(final T value) {
    return Value.of(value);
  }

  public static Expression<Boolean> addParameterAt(final Expression<ModifiableMethodInvocation> method,
      final Expression<String> parameter) {
    return new AddParameterAt(method, parameter);
  }

  /** Insert a single statement before the given invocation. */
  public static Expression<Void> insertStatementBefore(final Expression<ModifiableMethodInvocation> invocation,
      final String statement) {
    // The single statement is lifted into a list-valued expression so it can share
    // AddStatementsBefore with multi-statement inserts.
    return new AddStatementsBefore(invocation, Value.from(statement));
  }

  /**
   * @param statements The fields to add.
   * @return
   */
  public static Expression<Void> insertFields(final String... statements) {
    return new AddFields(Value.from(statements));
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    // Each transform's own toString becomes one or more lines of the output, in run order.
    return Joiner.on('\n').join(_transforms);
  }

  public static Expression<Void> flagUpgrade() {
    return new FlagUpgrade();
  }

  /**
   * Run all expressions in order; the result is that of the last one.
   * @param expressions
   * @return
   */
  public static Expression<Void> doAll(
      final Expression<Void> ...expressions) {

    // All expressions except the last go into the builder; the last is passed separately as the
    // one whose result is returned. For example, with (a, b, c) the builder holds [a, b] and c is
    // the final expression.
    ImmutableList.Builder<Expression<?>> builder = ImmutableList.builder();
    for (int i = 0; i < expressions.length - 1; i++) {
      builder.add(expressions[i]);
    }

    // At least one expression is required. With an empty array the index becomes -1 and an
    // ArrayIndexOutOfBoundsException is thrown.
    return new ChainedExpressions<Void>(
        builder.build(),
        expressions[expressions.length -1]);

  }

  public static Expression<Optional<String>> getParameterAt(final NestedMethodInvocation invocation,
      final int parameterOrdinal) {
    // Composes a lookup with a constant ordinal. If the invocation is not found, the result is
    // absent and the ordinal is never used.
    return new GetParameterAt(getMethod(invocation), Value.of(parameterOrdinal));
  }

  public static Expression<Boolean> isParameterSet(final Expression<ModifiableMethodInvocation> invocation,
      final String parameter) {
    return new IsParameterSet(invocation, Value.of(parameter));
  }

  public static <T> Expression<T> elvis(final Expression<Optional<T>> primary, final Expression<T> ifFalse) {
    // The primary Optional is the preferred value, and ifFalse supplies the result when that
    // Optional is absent.
    return new Elvis<T>(primary, ifFalse);
  }

  public static Expression<Boolean> or(final Expression<Boolean> primary, final Expression<Boolean> secondary) {
    return new Or(primary, secondary);
  }

  public static Expression<Boolean> and(final Expression<Boolean> firstValue, final Expression<Boolean> secondValue) {
    return new And(firstValue, secondValue);
  }

  public static <T> Expression<T> ifThen(final Expression<Boolean> condition,
      final Expression<? extends T> thenExpression,
      final Expression<? extends T> elseExpression) {
    // Both branches may be subtypes of T, so a branch returning a narrower type still fits a
    // T-typed result.
    return new IfExpression<T>(condition, thenExpression, elseExpression);
  }

  public static <T> Expression<Boolean> eq(final Expression<T> first, final Expression<T> second) {
    return new Eq<T>(first, second);
  }

  public static Expression<ClassType> classType() {
    return new GetClassType();
  }

  public static Expression<Boolean> not(final Expression<Boolean> value) {
    return new Not(value);
  }

  public static Expression<Boolean> removeParameter(final Expression<ModifiableMethodInvocation> method,
      final String parameter) {
    return new RemoveParameter(method, Value.of(parameter));
  }
}
