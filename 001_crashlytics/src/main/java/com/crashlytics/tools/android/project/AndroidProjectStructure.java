package com.crashlytics.tools.android.project;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;

/**
 * This class houses all of the directory references that
 * comprise a project instance.
 */
public class AndroidProjectStructure {

  /**
   * These are the labels that toString prints next to each path. They are public and not final, so
   * other code can reassign them.
   */
  public static String EXISTS         = "Exists";
  public static String DOES_NOT_EXIST = "Doesn't Exist";

  private final File             _projectRootDir;
  private final File             _manifestFile;
  private final File             _resDir;
  private final File             _assetsDir;
  private final File             _dataPath;
  private final File             _propertyFile;
  private final File             _ndkOutDir;
  private final File             _ndkLibsOutDir;
  /**
   * Present only when the application project is itself a library, which means two manifests are
   * involved.
   */
  private final Optional<File>   _baseManifestFile;

  public AndroidProjectStructure(File projectRootDir,
      File manifestFile, File resDir, File assetsDir, File dataPath,
      File propertyFile, Optional<File> baseManifestFile, File ndkOutDir, File ndkLibsOutDir) {
    _projectRootDir = projectRootDir;
    _manifestFile = manifestFile;
    _resDir = resDir;
    _assetsDir = assetsDir;
    _dataPath = dataPath;
    _propertyFile = propertyFile;
    _baseManifestFile = baseManifestFile;
    _ndkOutDir = ndkOutDir;
    _ndkLibsOutDir = ndkLibsOutDir;
  }

  /**
   * This returns the Manifest file; which is the AndroidManifest.xml found in
   * the root project directory of the actual project. In the case of an
   * Android library project, this would be the manifest destined to be used
   * when integrated into the application.
   * 
   * i.e. "/path/to/the/library/AndroidManifest.xml"
   */
  public File getManifestFile() {
    return _manifestFile;
  }

  /**
   * This returns the Manifest file of the base package. This is only used in
   * the case that the main application project is also an Android Library.
   * 
   * i.e. "/path/to/the/app/AndroidManifest.xml"
   */
  public Optional<File> getBaseManifestFile() {
    return _baseManifestFile;
  }

  /**
   * This returns the absolute path of the project's root directory.
   */
  public File getProjectRootDir() {
    return _projectRootDir;
  }

  /**
   * This returns the absolute path of the resource directory. This
   * is where xml resources are stored.
   */
  public File getResourceDir() {
    return _resDir;
  }

  /**
   * This returns the absolute path of the assets directory.
   */
  public File getAssetsDir() {
    return _assetsDir;
  }

  /**
   * This returns the absolute path for the ndk outputs directory
   */
  public File getNdkOutDir() {
    return _ndkOutDir;
  }

  /**
   * This returns the absolute path for the ndk outputs libs directory
   */
  public File getNdkLibsOutDir() {
    return _ndkLibsOutDir;
  }

  /**
   * Checks to see if the project structure this reflects exists.
   * 
   * (projectRootDir, manifestFile, resourceDir)
   * 
   * @return boolean All paths must exist to return true.
   */
  public boolean allExists() {
    // Only the root, manifest and res paths are tested here. Missing assets, data or NDK paths do
    // not make this return false.
    if (_projectRootDir.exists() && _manifestFile.exists() && _resDir.exists()) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(String.format("Root: %s (%s), ", _projectRootDir, existsString(_projectRootDir)));
    sb.append(String.format("Manifest: %s (%s), ", _manifestFile, existsString(_manifestFile)));
    sb.append(String.format("Res: %s (%s), ", _resDir, existsString(_resDir)));
    sb.append(String.format("Assets: %s (%s), ", _assetsDir, existsString(_assetsDir)));
    sb.append(String.format("Data: %s (%s), ", _dataPath, existsString(_dataPath)));
    sb.append(String.format("NDK_OUT: %s (%s), ", _ndkOutDir, existsString(_ndkOutDir)));
    sb.append(String.format("NDK_LIBS_OUT: %s (%s)", _ndkLibsOutDir, existsString(_ndkLibsOutDir)));
    return sb.toString();
  }

  public String existsString(File attribute) {
    // Checks for null first, because toString passes every path field through here and some of
    // them may be null.
    if(attribute != null && attribute.exists()) {
      return EXISTS;
    } else {
      return DOES_NOT_EXIST;
    }
  }

  /**
   * Returns the stored field without touching the disk. The declared IOException is never thrown
   * by this body.
   */
  public File getProjectDataPath() throws IOException {
    return _dataPath;
  }

  public File getPropertyFile() {
    return _propertyFile;
  }
}
