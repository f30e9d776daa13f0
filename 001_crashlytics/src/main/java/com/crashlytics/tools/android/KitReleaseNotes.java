/*
 * Downloads one kit version's release notes through the kit API into a given file, then reads them
 * from that file. getInput opens whatever the file holds, so it throws if nothing has been written
 * there yet.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.KitApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The release notes of one kit release, fetched through the kit API into a local file.
 */
public class KitReleaseNotes implements ReleaseNotes {
  private final KitApi _kitApi;
  private final String _packageName;
  private final String _version;
  private final File _file;

  public KitReleaseNotes(KitApi kitApi, String packageName, String version, File file) {
    _kitApi = kitApi;
    _packageName = packageName;
    _version = version;
    _file = file;
  }

  @Override
  public boolean download() {
    // Whether the API returns false or throws an IOException, the caller gets false; in the
    // throwing case a warning is also logged.
    try {
      return _kitApi.downloadKitReleaseNotes(_packageName, _version, _file);
    } catch (IOException e) {
      DeveloperTools.logW("Could not download the release notes of " + _packageName + " " + _version, e);
      return false;
    }
  }

  @Override
  public InputStream getInput() throws IOException {
    return new FileInputStream(_file);
  }
}
