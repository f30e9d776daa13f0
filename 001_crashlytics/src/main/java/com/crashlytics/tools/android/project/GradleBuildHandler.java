/*
 * Builds a DefaultAndroidBuildHandler around one build id fixed at creation: the reader always
 * returns it, and the writer wraps another writer so that updateBuildId stores and returns that
 * same id while every other call passes straight through.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.api.WebApi;

import java.io.File;
import java.io.IOException;

/**
 * The build handler for Gradle, which chooses the build id itself: every update writes that id
 * instead of a new one.
 */
public class GradleBuildHandler extends DefaultAndroidBuildHandler {

  public static GradleBuildHandler create(WebApi api, AndroidProject project,
      BuildIdWriter buildIdWriter, String buildId) {
    return new GradleBuildHandler(api, project, fixedIdWriter(buildIdWriter, buildId),
        new StaticBuildIdReader(buildId));
  }

  private GradleBuildHandler(WebApi api, AndroidProject project, BuildIdWriter buildIdWriter,
      BuildIdReader buildIdReader) {
    super(api, project, buildIdWriter, buildIdReader);
  }

  private static BuildIdWriter fixedIdWriter(final BuildIdWriter writer, final String buildId) {
    return new BuildIdWriter() {
      @Override
      public boolean fileExists() {
        return writer.fileExists();
      }

      // Writes the fixed id through the wrapped writer before returning it, so the resource file
      // matches what the reader reports; repeated calls write the same value again.
      @Override
      public String updateBuildId() throws IOException {
        writer.setBuildId(buildId);
        return buildId;
      }

      @Override
      public void setBuildId(String id) throws IOException {
        writer.setBuildId(id);
      }

      @Override
      public void removeBuildId() {
        writer.removeBuildId();
      }

      @Override
      public File getResourceFile() {
        return writer.getResourceFile();
      }
    };
  }
}
