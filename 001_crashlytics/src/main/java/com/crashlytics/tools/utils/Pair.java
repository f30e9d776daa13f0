package com.crashlytics.tools.utils;

/**
 * Two values held together.
 */
public class Pair<A, B> {
  /**
   * The fields are final. equals and hashCode are not overridden, so pairs compare by identity.
   */
  public final A fst;
  public final B snd;

  public Pair(A fst, B snd) {
    this.fst = fst;
    this.snd = snd;
  }
}
