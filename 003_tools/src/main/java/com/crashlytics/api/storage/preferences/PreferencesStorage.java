/*
 * Stores each named preference set as a properties file in one directory. Loads run on a single
 * background thread and return futures, while commits write on the calling thread.
 */
package com.crashlytics.api.storage.preferences;

import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/**
 * Keeps each {@link Preferences} set in its own properties file (NAME.properties) in one
 * directory. Loads run off the calling thread.
 */
public class PreferencesStorage {

  private static final String FILE_EXTENSION = ".properties";

  private final File _directory;
  /**
   * A single daemon thread runs loads one at a time in submission order and does not keep the JVM
   * running.
   */
  private final ListeningExecutorService _executor =
      MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(
          new ThreadFactoryBuilder().setDaemon(true).setNameFormat("crashlytics-preferences")
              .build()));

  PreferencesStorage(File directory) {
    _directory = directory;
  }

  public ListenableFuture<Preferences> loadPreferencesNamed(final String name) {
    return _executor.submit(new Callable<Preferences>() {
      @Override
      public Preferences call() throws IOException {
        Properties values = new Properties();
        File file = fileFor(name);
        // A missing file gives empty preferences; a read error comes back through the future.
        if (file.isFile()) {
          InputStream in = new FileInputStream(file);
          try {
            values.load(in);
          } finally {
            in.close();
          }
        }
        return new Preferences(name, values);
      }
    });
  }

  public Preferences blockingLoadPreferencesNamed(String name)
      throws ExecutionException, InterruptedException {
    // Blocks until the background load finishes; a read failure arrives as an ExecutionException.
    return loadPreferencesNamed(name).get();
  }

  /**
   * Writes the preferences to their file; a failure is logged.
   */
  public void commitPreferences(Preferences preferences, String comments) {
    // Runs on the caller's thread, not on the executor.
    File file = fileFor(preferences.getName());
    try {
      // The directory is created on the first commit.
      if (!_directory.isDirectory() && !_directory.mkdirs()) {
        throw new IOException("Could not create " + _directory);
      }
      OutputStream out = new FileOutputStream(file);
      try {
        preferences.getValues().store(out, comments);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      // Save failures are logged and not rethrown, so callers cannot tell that a save failed.
      DeveloperTools.logE("Crashlytics could not save the preferences " + file, e);
    }
  }

  private File fileFor(String name) {
    return new File(_directory, name + FILE_EXTENSION);
  }
}
