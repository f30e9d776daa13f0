/*
 * An immutable value for one library dependency: name, file, version and timestamp. Whether it is
 * an AAR is worked out once from the file extension. Equality and hashing cover every field, so
 * name, file and version must be non-null.
 */
package com.crashlytics.tools.android.project.library;

import com.google.common.io.Files;

import java.io.File;

import org.apache.ivy.core.module.id.ModuleId;

/** An Android library package (.jar or .aar) */
public class AndroidLibrary {

  public final String name;
  public final File file;
  public final String version;
  public final long timestamp;
  private final boolean _isAar;

  public AndroidLibrary(String name, File file, String version, long timestamp) {
    this.name = name;
    this.file = file;
    this.version = version;
    this.timestamp = timestamp;
    // The extension is lowercased before matching, so "LIB.AAR" counts, while ".jar" does not.
    this._isAar =
        Files.getFileExtension(file.getName()).toLowerCase().trim().endsWith("aar");
  }

  public final boolean isAar() {
    return _isAar;
  }

  @Override
  public String toString() {
    return this.name + ":" + this.file.getName() + ":" + this.version + ":" + this.timestamp;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AndroidLibrary that = (AndroidLibrary) o;

    if (timestamp != that.timestamp) return false;
    if (!file.equals(that.file)) return false;
    if (_isAar != that._isAar) return false;
    if (!name.equals(that.name)) return false;
    if (!version.equals(that.version)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit timestamp into an int by XORing its high and low halves.
    int result = (int) (timestamp ^ (timestamp >>> 32));
    result = 31 * result + version.hashCode();
    result = 31 * result + name.hashCode();
    result = 31 * result + file.hashCode();
    result = 31 * result + Boolean.valueOf(_isAar).hashCode();
    return result;
  }

  public static String getModuleName(ModuleId moduleId) {
    // Turns dots into dashes and '#' into underscores, e.g. "com.example#lib" becomes
    // "com-example_lib".
    return moduleId.toString().replace('.', '-').replace('#', '_');
  }
}
