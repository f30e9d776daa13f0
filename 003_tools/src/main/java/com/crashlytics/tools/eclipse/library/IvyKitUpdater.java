/*
 * Builds kit library projects for a Java project on a background thread. Each update call wraps
 * its arguments in a KitUpdateBehavior and submits it to one shared single-thread executor,
 * returning a ListenableFuture of the build result, so queued updates run one at a time in
 * submission order. The behavior reads module coordinates from a file, resolves them into an
 * AndroidLibraryGraph, and passes that graph to an EclipseLibraryFactory to build the projects. It
 * reports progress at 0, 25 and 50 percent, then scales the builder's own progress into the 50–100
 * range. Any exception is logged and turned into false, with a final 100 percent report.
 */
package com.crashlytics.tools.eclipse.library;

import com.crashlytics.dependency.ModuleReader;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.library.AndroidLibraryGraph;
import com.crashlytics.tools.android.project.library.AndroidLibraryGraphFactory;
import com.crashlytics.tools.android.project.library.ProjectBuilder;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.Progress;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.eclipse.jdt.core.IJavaProject;

/**
 * Updates the kits of a project in the background, building the kit
 * projects from the resolved dependency graph.
 */
public class IvyKitUpdater {
  /**
   * A callable that builds the kits upon call.  Returns the result of
   * building the projects, or false if an error occurred.
   */
  public static class KitUpdateBehavior implements Callable<Boolean> {
    private final IJavaProject              _currentProject;
    private final File                      _file;
    private final boolean                   _force;
    /**
     * Receives every progress report from call(), including the scaled ones from the builder, and
     * is invoked without a null check, so it must be non-null.
     */
    Callback<Progress> _progressCallback;

    public KitUpdateBehavior(final IJavaProject currentProject,
                             final File file,
                             boolean force,
                             Callback<Progress> progressCallback) {
      _currentProject = currentProject;
      _file = file;
      _force = force;
      _progressCallback = progressCallback;
    }

    @Override
    public Boolean call() {
      try {
        EclipseLibraryFactory libBuilder =
            new EclipseLibraryFactory(_currentProject, new ProjectBuilder());

        DeveloperTools.logD("Extracting kits from selection...");
        _progressCallback.call(new Progress("Reading kits", 0));
        // An IOException from reading or parsing the file ends up in the catch below, so the
        // future yields false rather than failing.
        final ModuleRevisionId[] kits = extractKits(_file);
        DeveloperTools.logD("Kits extracted: " + Arrays.asList(kits));

        DeveloperTools.logD("Making Ivy Request...");
        _progressCallback.call(new Progress("Downloading", 25));
        // The same kits array both seeds the default resolution and is passed as the root set of
        // the graph.
        final AndroidLibraryGraph kitGraph = AndroidLibraryGraphFactory
            .getLibraries(
                AndroidLibraryGraphFactory.getDefaultResolution(kits), kits);
        DeveloperTools.logD("Dependencies built: " + kitGraph);
        _progressCallback.call(new Progress("Making kits", 50));

        // Build the projects, mapping their progress onto the upper half.
        return libBuilder.buildProjects(kitGraph, _force,
            new Callback<Progress>() {
              @Override
              public void call(Progress element) {
                // Integer halving maps the builder's 0–100 onto 50–100: builder 0 gives 50, 40
                // gives 70, 15 gives 57 and 100 gives 100.
                _progressCallback.call(new Progress(element.message,
                    50 + (element.percent / 2)));
              }
            });
      } catch (Exception e) {
        DeveloperTools
            .logE(
                "Crashlytics ran into an issue determining updating the kits for a project.",
                e);

        // Reporting 100 on failure lets a progress listener treat the task as finished even though
        // no kits were built.
        _progressCallback.call(new Progress("...", 100));
        return false;
      }
    }
  }

  /**
   * Both update overloads submit to this executor, and its single thread runs the tasks strictly
   * in the order they were submitted.
   */
  ListeningExecutorService e =
      MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

  /**
   * Updates the kits associated with the project without caring about progress.
   */
  public ListenableFuture<Boolean> update(final IJavaProject currentProject,
                                          final File file,
                                          boolean force) {
    // A do-nothing callback satisfies KitUpdateBehavior, which always calls its callback.
    return e.submit(new KitUpdateBehavior(currentProject, file, force,
        new Callback<Progress>() {
          @Override
          public void call(Progress element) {}
        }));
  }

  /**
   * Updates the kits associated with the project, listening for Progress updates.
   */
  public ListenableFuture<Boolean> update(final IJavaProject currentProject,
                                          final File file,
                                          boolean force,
                                          Callback<Progress> progressCallback) {
    return e.submit(new KitUpdateBehavior(currentProject, file, force,
        progressCallback));
  }

  /**
   * Extracts the kit coordinates from the kits in the file pointed to.
   */
  public static ModuleRevisionId[] extractKits(final File file)
      throws IOException {
    BufferedReader reader = null;
    try {
      ModuleReader r = new ModuleReader();
      // FileReader decodes with the platform default charset.
      reader = new BufferedReader(new FileReader(file));
      return r.readModules(reader);
    } finally {
      // A failure while closing is swallowed, so it neither replaces the parsed result nor masks
      // an exception thrown by readModules.
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
        // ignore
      }
    }
  }
}
