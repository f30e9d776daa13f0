package com.crashlytics.tools.utils;

/**
 * A progress report: what is happening and how far along it is, from 0 to 100.
 */
public class Progress {
  public final String message;
  /**
   * Nothing here checks that the value is in the 0 to 100 range.
   */
  public final int percent;

  public Progress(String message, int percent) {
    this.message = message;
    this.percent = percent;
  }
}
