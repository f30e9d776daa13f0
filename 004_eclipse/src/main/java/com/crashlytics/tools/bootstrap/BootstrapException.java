package com.crashlytics.tools.bootstrap;

/**
 * Thrown when the bootstrapper cannot load or update its components.
 */
public class BootstrapException extends Exception {
  private static final long serialVersionUID = 1L;

  public BootstrapException(String message) {
    super(message);
  }

  /**
   * Keeps the IO or OSGi failure as the cause for the log.
   */
  public BootstrapException(String message, Throwable cause) {
    super(message, cause);
  }
}
