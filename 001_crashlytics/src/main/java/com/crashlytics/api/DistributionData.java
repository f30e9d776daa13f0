package com.crashlytics.api;

import java.io.File;

/**
 * The file of a distribution and the time (seconds since the epoch) it was handed out.
 */
public class DistributionData {

  public final File file;
  /**
   * Seconds, not milliseconds; it is sent unchanged as the distributed_at form field of an upload.
   */
  public final long distributedAt;

  public DistributionData(File file, long distributedAt) {
    this.file = file;
    this.distributedAt = distributedAt;
  }
}
