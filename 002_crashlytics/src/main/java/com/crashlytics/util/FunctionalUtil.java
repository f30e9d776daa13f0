package com.crashlytics.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small functional helpers for grouping and sorting collections.
 */
public class FunctionalUtil {

  private FunctionalUtil() {}

  /**
   * Supplies a value, possibly failing with the given exception type.
   */
  public interface Provider<T, E extends Exception> {
    T get() throws E;
  }

  /**
   * Gives the key of the group an element belongs to.
   */
  public interface Grouper<E, K> {
    K group(E element);
  }

  /**
   * Groups the elements by the key the grouper gives them. Groups keep the order in which their
   * keys are first met, and elements keep their order within a group.
   */
  public static <E, K> Map<K, List<E>> groupBy(Grouper<E, K> grouper, Iterable<E> elements) {
    // A LinkedHashMap keeps keys in first-met order, and it accepts a null key like any other.
    Map<K, List<E>> groups = new LinkedHashMap<K, List<E>>();
    for (E element : elements) {
      K key = grouper.group(element);
      List<E> group = groups.get(key);
      // A null here means the key has not been seen yet, because stored lists are never null.
      if (group == null) {
        group = new ArrayList<E>();
        groups.put(key, group);
      }
      group.add(element);
    }
    return groups;
  }

  /**
   * Returns a map with the same keys in the same order, each list sorted with the comparator.
   */
  public static <K, V> Map<K, List<V>> sortValues(Comparator<? super V> comparator,
      Map<K, List<V>> groups) {
    Map<K, List<V>> sorted = new LinkedHashMap<K, List<V>>();
    for (Map.Entry<K, List<V>> entry : groups.entrySet()) {
      // The list is copied so the caller's lists are not reordered. Collections.sort is stable, so
      // equal values keep their group order.
      List<V> values = new ArrayList<V>(entry.getValue());
      Collections.sort(values, comparator);
      sorted.put(entry.getKey(), values);
    }
    return sorted;
  }
}
