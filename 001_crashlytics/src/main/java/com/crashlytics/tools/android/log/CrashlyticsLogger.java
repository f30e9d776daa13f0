package com.crashlytics.tools.android.log;

/**
 * Where the developer tools send their log messages.
 */
public interface CrashlyticsLogger {

  void logD(String message);

  void logI(String message);

  /**
   * The throwable may be null; StdOutLogger then prints only the message.
   */
  void logW(String message, Throwable t);

  void logE(String message, Throwable t);
}
