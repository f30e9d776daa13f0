package com.crashlytics.api;

/**
 * Thrown when the web service refuses a request because the caller is not (or no longer)
 * authenticated.
 */
public class AuthenticationException extends Exception {

  /**
   * A fixed serial version; change it only when the serialized form of this exception changes.
   */
  private static final long serialVersionUID = 1L;

  public AuthenticationException(String message) {
    super(message);
  }
}
