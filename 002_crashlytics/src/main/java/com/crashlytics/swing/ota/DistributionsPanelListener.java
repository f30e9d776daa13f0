/*
 * Callbacks from DistributionsPanel: a one-file drop succeeded or failed, a distribution row was
 * selected, or the upload button was clicked.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.ReleaseSummary;

import java.io.File;

public interface DistributionsPanelListener {
  public void distributionDropSuccess(File distributionFile);

  public void distributionDropFailure(String message);

  public void releaseSummarySelected(ReleaseSummary releaseSummary);

  public void uploadApkUploadClicked();
}
