package com.crashlytics.tools.android.exception;

/**
 * Stops a build: the message tells the user what went wrong.
 * Unchecked, so the build tool that called the developer tools gets it as it is.
 */
public class PluginException extends RuntimeException {

  public PluginException(String message) {
    super(message);
  }

  /**
   * The cause keeps the underlying failure in the stack trace.
   */
  public PluginException(String message, Throwable cause) {
    super(message, cause);
  }
}
