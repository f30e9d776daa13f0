package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;

/**
 * Default implementation of an Android project
 */
public class StandardAndroidProject implements AndroidProject
{
  public static final String STANDARD_TYPE = "STANDARD_PROJECT";
  private final File _dataPath;
  private final File _manifestFile;

  private final ManifestData _manifestData;
  private final File _rootPath;
  private final File _propertyFilePath;
  private final File _resourceFile;
  private final File _assetsDir;
  private final String _projectType;
  private final String _buildSecret;
  private final String _apiKey;
  private final String _packageName;
  private final String _applicationName;
  private final File _launcherIcon;
  private final File _ndkOutDir;
  private final File _ndkLibsOutDir;

  private boolean _hasVerified = false;
  private final Optional<String> _basePackageName; // package name read from the base manifest
  private final Optional<String> _twitterId;

  /**
   * Returns the location of the properties file. Simply points at the default name in the workspace, no guarantee
   * the file exists!
   *
   * @param projLoc Root of the project
   * @return File handle pointing to where the properties file should be, may not actually exist
   */
  public static File getPropertiesLoc(File projLoc)
  {
    File fabricProperties = new File(projLoc, "fabric.properties");
    File legacyFabricProperties = new File(projLoc, "crashlytics.properties");

    // The legacy name is used only when it exists and the new one does not; when neither exists,
    // the new name is returned.
    if (!fabricProperties.exists() && legacyFabricProperties.exists()) {
      // use legacy path
      return legacyFabricProperties;
    }

    // default to new
    return fabricProperties;
  }

  /**
   * Returns the location of a default data directory within the specified directory
   *
   * @param projectRootDirectory The directory to create/get the CrashlyticsProjects directory from
   * @return File handle pointing to the location of the data directory
   */
  public static File getDataDirectory(File projectRootDirectory)
  {
    // Project data lives under a shared root, keyed by an identifier derived from the project
    // directory rather than inside the project itself.
    return new File(DeveloperTools.CRASHLYTICS_PROJECTS_ROOT, FileUtils.getIdentifier(projectRootDirectory));
  }

  /**
   * Returns the location of the default string resource file
   *
   * @param projectResDirectory Root of the resource folder in the project
   * @return File handle to where the resource file should be. May not actually exist.
   */
  public static File getStringResourceLoc(File projectResDirectory)
  {
    // The check needs the directory to exist even though the returned file may not.
    if (!projectResDirectory.isDirectory())
    {
      throw new IllegalArgumentException("Invalid resource path: " + projectResDirectory.getAbsolutePath());
    }

    File valuesPath = new File(projectResDirectory, "values");
    File resourceFile = new File(valuesPath, "com_crashlytics_export_strings.xml");
    return resourceFile;
  }

  /**
   * Constructor for the project
   *
   * @param projectPath      Path to the Android project root
   * @param manifestFile     Path to the AndroidManifest.xml
   * @param projectDataPath  Path to the project data directory
   * @param propertyFilePath Path to the root properties file
   * @param resourceFile     Resource file
   * @param assetsDir        Path to the assets directory
   * @param manifestData     Data from the manifest file
   * @param projectType      Type of project
   * @param buildSecret      The build secret
   * @param apiKey           The API key
   * @param packageName      The package name
   * @param applicationName  The application name
   * @param launcherIcon     The launcher icon file
   * @param ndkOutDir        NDK object output directory
   * @param ndkLibsOutDir    NDK libraries output directory
   */
  public StandardAndroidProject(
      File projectPath,
      File manifestFile,
      File projectDataPath,
      File propertyFilePath,
      File resourceFile,
      File assetsDir,
      ManifestData manifestData,
      String projectType,
      String buildSecret,
      String apiKey,
      String packageName,
      String applicationName,
      File launcherIcon,
      Optional<String> basePackageName,
      Optional<String> twitterId,
      File ndkOutDir,
      File ndkLibsOutDir)
  {
    _manifestFile = manifestFile;
    _manifestData = manifestData;
    _dataPath = projectDataPath;
    _rootPath = projectPath;
    _propertyFilePath = propertyFilePath;
    _resourceFile = resourceFile;
    _assetsDir = assetsDir;
    _projectType = projectType;
    _buildSecret = buildSecret;
    _apiKey = apiKey;
    _packageName = packageName;
    _applicationName = applicationName;
    _launcherIcon = launcherIcon;
    _twitterId = twitterId;
    _basePackageName = basePackageName;
    _ndkOutDir = ndkOutDir;
    _ndkLibsOutDir = ndkLibsOutDir;
  }

  /**
   * Makes sure the project data directory exists.
   *
   * @throws IOException
   */
  protected synchronized void createDataDir() throws IOException
  {
    // Unlike getDataDirectory, this lets an IOException from the check propagate to the caller.
    FileUtils.verifyDirectory(_dataPath);
  }

  @Override
  public File getManifestFile()
  {
    return _manifestFile;
  }

  @Override
  public Optional<String> getBasePackageName()
  {
    return _basePackageName;
  }

  @Override
  public Optional<String> getTwitterId()
  {
    return _twitterId;
  }

  @Override
  public ManifestData getManifestData()
  {
    return _manifestData;
  }

  @Override
  public File getLauncherIcon()
  {
    // This reads from the manifest data on every call; getIcon returns the value captured at
    // construction, and the two can differ.
    return _manifestData.getLauncherIcon();
  }

  @Override
  public File getDataDirectory()
  {
    // The check runs at most once per instance. A failure is swallowed and still marks the
    // instance verified, so the path may not exist when returned.
    if (!_hasVerified)
    {
      try
      {
        FileUtils.verifyDirectory(_dataPath);
      }
      catch (IOException ignored)
      {
      }
      _hasVerified = true;
    }
    return _dataPath;
  }


  @Override
  public File getResourceFile()
  {
    return _resourceFile;
  }


  @Override
  public File getRootPath()
  {
    return _rootPath;
  }

  @Override
  public File getAssetsDir()
  {
    return _assetsDir;
  }

  @Override
  public String getApiKey()
  {
    return _apiKey;
  }

  @Override
  public File getPropertiesPath()
  {
    return _propertyFilePath;
  }
  
  @Override
  public String getProjectType()
  {
    return _projectType;
  }

  @Override
  public String getBuildSecret()
  {
    return _buildSecret;
  }

  @Override
  public String getPackageName()
  {
    return _packageName;
  }

  @Override
  public String getApplicationName()
  {
    return _applicationName;
  }

  @Override
  public File getIcon()
  {
    return _launcherIcon;
  }

  @Override
  public File getNdkOutDir()
  {
    return _ndkOutDir;
  }

  @Override
  public File getNdkLibsOutDir()
  {
    return _ndkLibsOutDir;
  }

  @Override
  public String toString() {
    // The build secret and API key appear in this string, so any log that prints it will contain
    // them.
    return "StandardAndroidProject{" +
        "dataPath=" + _dataPath +
        ", manifestFile=" + _manifestFile +
        ", rootPath=" + _rootPath +
        ", propertyFilePath=" + _propertyFilePath +
        ", resourceFile=" + _resourceFile +
        ", assetsDir=" + _assetsDir +
        ", projectType='" + _projectType + '\'' +
        ", buildSecret='" + _buildSecret + '\'' +
        ", hasVerified=" + _hasVerified +
        ", apiKey='" + _apiKey + '\'' +
        ", packageName='" + _packageName + '\'' +
        ", basePackageName='" + _basePackageName + '\'' +
        ", launcherIcon=" + _launcherIcon +
        ", ndkOutDir=" + _ndkOutDir +
        ", ndkLibsOutDir=" + _ndkLibsOutDir +
        '}';
  }
}
