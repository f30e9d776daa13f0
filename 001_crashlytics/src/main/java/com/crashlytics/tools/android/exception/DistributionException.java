package com.crashlytics.tools.android.exception;

/**
 * A Beta distribution upload failed; the message says why.
 */
public class DistributionException extends Exception {

  /**
   * Checked, so every caller of an upload must handle failure.
   */
  public DistributionException(String message) {
    super(message);
  }

  public DistributionException(String message, Throwable cause) {
    super(message, cause);
  }
}
