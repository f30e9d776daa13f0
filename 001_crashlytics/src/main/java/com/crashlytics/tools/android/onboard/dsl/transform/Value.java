/*
 * Constant expressions: apply ignores the environment and returns the stored value. The from
 * factories copy their input into a Guava ImmutableList and wrap it in ListValue, whose toString
 * prints one element per line; of wraps any single value as it is.
 */
package com.crashlytics.tools.android.onboard.dsl.transform;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class Value<T> implements Expression<T> {

  protected final T _value;

  public static class ListValue<T> extends Value<ImmutableList<T>> {

    public ListValue(ImmutableList<T> list) {
      super(list);
    }

    @Override
    public String toString() {
      return Joiner.on("\n").join(_value);
    }
  }

  public static <T> Value<ImmutableList<T>> from(T... primitives) {
    // Guava's builder throws NullPointerException on a null element, e.g. from("a", null).
    return new ListValue<T>(ImmutableList.<T>builder().add(primitives).build());
  }

  public static <T> Value<ImmutableList<T>> from(List<T> primitives) {
    return new ListValue<T>(ImmutableList.<T>builder().addAll(primitives).build());
  }

  public static <T> Value<T> of(T statement) {
    return new Value<T>(statement);
  }

  private Value(T value) {
    _value = value;
  }

  @Override
  public T apply(Environment env) throws OnboardException {
    return _value;
  }

  @Override
  public String toString() {
    // A Value made by of(null) throws NullPointerException here.
    return _value.toString();
  }
}
