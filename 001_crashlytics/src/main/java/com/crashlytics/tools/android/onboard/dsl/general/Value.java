/*
 * Wraps a constant as an Expression that ignores the Environment and returns the same object on
 * every apply.
 */
package com.crashlytics.tools.android.onboard.dsl.general;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class Value<T> implements Expression<T> {
  /**
   * A variant for lists whose toString puts each element on its own line.
   */
  public static class ListValue<T> extends Value<ImmutableList<T>> {
    public ListValue(ImmutableList<T> list) {
      super(list);
    }

    @Override
    public String toString() {
      return Joiner.on("\n").join(_value);
    }
  }

  /**
   * Both from overloads build a new Guava ImmutableList, which rejects null elements with a
   * NullPointerException.
   */
  public static <T> Value<ImmutableList<T>> from(T... primitives) {
    return new ListValue<T>(ImmutableList.<T>builder().add(primitives).build());
  }

  public static <T> Value<ImmutableList<T>> from(List<T> primitives) {
    return new ListValue<T>(ImmutableList.<T>builder().addAll(primitives).build());
  }

  public static <T> Value<T> of(T statement) {
    return new Value<T>(statement);
  }

  protected final T _value;

  /**
   * The constructor is private, so instances come only from of, from, or the nested ListValue.
   */
  private Value(T value) {
    _value = value;
  }

  @Override
  public T apply(Environment env) throws OnboardException {
    return _value;
  }

  @Override
  public String toString() {
    return _value.toString();
  }
}
