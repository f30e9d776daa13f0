/*
 * Checks whether a project's kits have updates; lookups may throw IOException.
 */
package com.crashlytics.tools.ide.android;

import com.crashlytics.tools.ide.IdeProject;

import java.io.IOException;

public interface KitUpdateService<T extends IdeProject> {
  public boolean isUpdateAvailable(T project) throws IOException;
}
