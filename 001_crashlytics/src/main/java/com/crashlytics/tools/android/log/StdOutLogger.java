package com.crashlytics.tools.android.log;

/**
 * Logs entries to standard output; warnings and errors go to standard error with their stack
 * trace. Used until a log4j logger is configured.
 */
public class StdOutLogger implements CrashlyticsLogger {

  @Override
  public void logD(String message) {
    System.out.println(message);
  }

  @Override
  public void logI(String message) {
    System.out.println(message);
  }

  @Override
  public void logW(String message, Throwable t) {
    System.err.println(message);
    // A null throwable is allowed; then only the message is printed.
    if (t != null) {
      t.printStackTrace(System.err);
    }
  }

  @Override
  public void logE(String message, Throwable t) {
    System.err.println(message);
    if (t != null) {
      t.printStackTrace(System.err);
    }
  }
}
