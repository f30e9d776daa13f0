/*
 * Stores a single string in a file at a fixed path. get, put and purge handle file existence and
 * errors, and then call read and write. Subclasses change only the on-disk form by overriding
 * those two hooks.
 */
package com.crashlytics.api.storage;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

/**
 * Keeps a string in a UTF-8 text file.
 */
public class FileStore implements Storage<String> {

  private final File _file;

  public FileStore(String path) {
    _file = new File(path);
  }

  @Override
  public Optional<String> get() {
    // A missing path or a directory counts as no value, so callers get absent rather than an
    // exception.
    if (!_file.isFile()) {
      return Optional.absent();
    }
    try {
      return Optional.of(read(_file));
    } catch (IOException e) {
      return Optional.absent();
    }
  }

  @Override
  public void put(String value) throws IOException {
    // Creates any missing parent directories first, so put works for a path that does not exist
    // yet.
    Files.createParentDirs(_file);
    write(_file, value);
  }

  @Override
  public String filename() {
    return _file.getPath();
  }

  @Override
  public boolean purge() {
    // True when the file was already gone or was deleted; false only when an existing file could
    // not be removed.
    return !_file.exists() || _file.delete();
  }

  protected String read(File file) throws IOException {
    return Files.asCharSource(file, Charsets.UTF_8).read();
  }

  protected void write(File file, String value) throws IOException {
    Files.asCharSink(file, Charsets.UTF_8).write(value);
  }
}
