/*
 * Accumulates class-modifying expressions in an immutable list and applies them in insertion order
 * to one class. Calls to with, addImports and transformIf never change the receiver; each returns
 * a new builder holding the old list plus one entry, so callers must keep the returned instance.
 * The static factories build standalone expressions (lookups, creations, edits, conditionals) that
 * callers compose and then add through with or transformIf. A ModifiableClass can be passed
 * directly and is wrapped in a one-off Environment.
 */
package com.crashlytics.tools.android.onboard.dsl.transform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A fluent builder of an {@link com.crashlytics.tools.android.onboard.dsl.transform.Expression} capable of
 * modifying a {@link ModifiableClass}.  Expressions are chained together to form additional
 * expressions.
 */
public class ExpressionBuilder implements Expression<Void> {

  private final ImmutableList<Expression<?>> _transforms;

  /**
   * Starting point: an empty builder, whose apply does nothing.
   */
  public static ExpressionBuilder create() {
    return new ExpressionBuilder(ImmutableList.<Expression<?>>of());
  }

  public ExpressionBuilder(ImmutableList<Expression<?>> transforms) {
    _transforms = transforms;
  }

  public ExpressionBuilder with(Expression<?> transform) {
    // Copying keeps this builder reusable, so create().with(a) and create().with(b) share no list.
    // Guava's builder rejects a null transform with NullPointerException.
    return new ExpressionBuilder(ImmutableList.<Expression<?>>builder()
        .addAll(_transforms)
            .add(transform).build());
  }

  public Void apply(final ModifiableClass modifiableClass) throws OnboardException {
    // The anonymous Environment always returns the given class, so every transform in the list
    // edits that same instance.
    return apply(new Environment() {
      @Override
      public ModifiableClass getCurrentClass() {
        return modifiableClass;
      }
    });
  }

  @Override
  public Void apply(Environment env) throws OnboardException {
    // Transforms run strictly in the order they were added; an exception from one stops the rest
    // from running.
    for (Expression<?> t : _transforms) {
      t.apply(env);
    }

    return null;
  }

  public ExpressionBuilder addImports(List<String> imports) {
    // Value.from copies the list into an ImmutableList, so later changes to the caller's list do
    // not reach the expression, and a null element throws.
    return with(new AddImports(Value.from(imports)));
  }

  public ExpressionBuilder transformIf(Expression<Boolean> transformCondition,
      Expression<Void> transform) {
    return with(new TransformIf<Void>(transformCondition, transform));
  }

  public static Expression<Optional<ModifiableMethodInvocation>> getMethod(
      NestedMethodInvocation invocation) {
    return new Get(invocation);
  }

  public static Expression<ModifiableMethodInvocation> createMethod(NestedMethodInvocation method,
      Expression<String> parameterAt) {
    return new Create(method, parameterAt);
  }

  public static Expression<Boolean> addParameterAt(final Expression<ModifiableMethodInvocation> method,
      final String parameter) {
    return new AddParameterAt(method, Value.of(parameter));
  }

  public static Expression<Void> insertStatementBefore(
      final Expression<ModifiableMethodInvocation> invocation, final String statement) {
    // The single statement is wrapped as a one-element list to match the list input
    // AddStatementsBefore expects.
    return new AddStatementsBefore(invocation, Value.from(statement));
  }

  public static Expression<Void> insertFields(String... statements) {
    return new AddFields(Value.from(statements));
  }

  @Override
  public String toString() {
    // One transform's toString per line, giving a readable dump of the whole plan.
    return Joiner.on('\n').join(_transforms);
  }

  public static Expression<Void> flagUpgrade() {
    return new FlagUpgrade();
  }

  /**
   * Needs at least one argument: all but the last run for their effects and the last supplies the
   * result, e.g. doAll(a, b, c) chains a and b then returns c's result. With no arguments,
   * expressions[-1] throws ArrayIndexOutOfBoundsException.
   */
  public static Expression<Void> doAll(Expression<Void>... expressions) {
    ImmutableList.Builder<Expression<?>> builder = ImmutableList.builder();
    for (int i = 0; i < expressions.length - 1; i++) {
      builder.add(expressions[i]);
    }

    return new ChainedExpressions<Void>(builder.build(),
        expressions[expressions.length - 1]);
  }

  public static Expression<Optional<String>> getParameterAt(NestedMethodInvocation invocation,
      int parameterOrdinal) {
    // Looks the method up through getMethod and wraps the ordinal as a constant, so a method that
    // is not found yields absent rather than an error.
    return new GetParameterAt(getMethod(invocation), Value.of(parameterOrdinal));
  }

  public static Expression<Boolean> delete(NestedMethodInvocation invocation) {
    return new DeleteMethod(invocation);
  }

  public static <T> Expression<T> or(Expression<Optional<T>> primary, Expression<T> ifFalse) {
    return new Or<T>(primary, ifFalse);
  }
}
