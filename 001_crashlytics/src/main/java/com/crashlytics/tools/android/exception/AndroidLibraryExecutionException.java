package com.crashlytics.tools.android.exception;

/**
 * Stops a build that Crashlytics was applied to an Android library project by mistake.
 * Unchecked, so the build tool that called the developer tools gets it as it is.
 */
public class AndroidLibraryExecutionException extends RuntimeException {

  public AndroidLibraryExecutionException(String message) {
    super(message);
  }

  /**
   * The cause keeps the underlying failure in the stack trace.
   */
  public AndroidLibraryExecutionException(String message, Throwable cause) {
    super(message, cause);
  }
}
