/*
 * Single-method callback interface for an upload button click, taking no arguments.
 */
package com.crashlytics.swing.ota;

public interface UploadApkButtonListener {
    public void uploadApkButtonClicked();
}
