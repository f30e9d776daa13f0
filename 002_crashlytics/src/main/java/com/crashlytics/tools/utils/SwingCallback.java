package com.crashlytics.tools.utils;

import javax.swing.SwingUtilities;

/**
 * Hands a callback's result over to the Swing event thread.
 */
public class SwingCallback {

  private SwingCallback() {}

  public static <T> Callback<T> from(final Callback<T> callback) {
    return new Callback<T>() {
      @Override
      public void call(final T result) {
        // The callback is always queued, even when called on the event thread, so it never runs
        // inline.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            callback.call(result);
          }
        });
      }
    };
  }
}
