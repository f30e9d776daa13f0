package com.crashlytics.tools.ide;

/**
 * Lets interested parties react once the SDK can be used.
 */
public interface SdkAvailableListener {

  /**
   * Called when the SDK becomes available.
   */
  void onSdkAvailable();

}
