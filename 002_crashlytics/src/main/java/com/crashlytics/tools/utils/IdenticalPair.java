package com.crashlytics.tools.utils;

/**
 * A pair whose two values have the same type.
 */
public class IdenticalPair<T> extends Pair<T, T> {

  public IdenticalPair(T fst, T snd) {
    super(fst, snd);
  }

  /**
   * Pairs the two values in the given order, or swapped when reverse is true.
   */
  public static <T> IdenticalPair<T> identicalPairOf(T fst, T snd, boolean reverse) {
    // identicalPairOf(a, b, true) gives the pair (b, a); with false it gives (a, b).
    return reverse ? new IdenticalPair<T>(snd, fst) : new IdenticalPair<T>(fst, snd);
  }
}
