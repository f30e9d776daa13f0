/*
 * Each method loops over the same stored array. An exception thrown by one logger ends the loop,
 * so the loggers after it do not get that entry.
 */
package com.crashlytics.tools.android.log;

/**
 * Passes every entry on to each of the given loggers, in order.
 */
public class MultiLogger implements CrashlyticsLogger {

  private final CrashlyticsLogger[] _loggers;

  /**
   * Keeps the caller's array itself, not a copy, so later changes to its elements change which
   * loggers get entries.
   */
  public MultiLogger(CrashlyticsLogger[] loggers) {
    _loggers = loggers;
  }

  @Override
  public void logD(String message) {
    for (CrashlyticsLogger logger : _loggers) {
      logger.logD(message);
    }
  }

  @Override
  public void logI(String message) {
    for (CrashlyticsLogger logger : _loggers) {
      logger.logI(message);
    }
  }

  @Override
  public void logW(String message, Throwable t) {
    for (CrashlyticsLogger logger : _loggers) {
      logger.logW(message, t);
    }
  }

  @Override
  public void logE(String message, Throwable t) {
    for (CrashlyticsLogger logger : _loggers) {
      logger.logE(message, t);
    }
  }
}
