package com.crashlytics.api.storage;

import com.google.common.base.Optional;

import java.io.IOException;

/**
 * A single value kept on disk.
 *
 * @param <T> The type of the stored value
 */
public interface Storage<T> {

  /** @return the stored value, or absent if there is none or it cannot be read */
  Optional<T> get();

  /**
   * FileStore overwrites any earlier value; a failed write throws IOException.
   */
  void put(T value) throws IOException;

  String filename();

  /** Deletes the stored value; true if nothing is left on disk. */
  boolean purge();
}
