package com.crashlytics.api.ota;

import java.io.IOException;

/**
 * The distribution service refused a request and said why (for example an unknown group alias).
 * The message is the service's own and is shown to the user.
 */
public class DadsApiException extends IOException {

  private static final long serialVersionUID = 1L;

  /**
   * As an IOException, this passes through every method declared to throw IOException.
   */
  public DadsApiException(String message) {
    super(message);
  }
}
