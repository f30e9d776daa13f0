package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.PropertiesUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class StandardAndroidProjectFactory
{
  /**
   * Attempt to create a project using default paths from the given properties.  Property file may not exist.
   *
   * @param properties Path properties
   * @return A newly instantiated project with reasonable defaults
   * @throws IOException
   */
  public AndroidProject create(Properties properties) throws IOException
  {
    final File projectPath;
    // A projectPath key with a null value still falls back to the current directory.
    if (properties.containsKey("projectPath"))
    {
      projectPath = new File(properties.getProperty("projectPath", "."));
    }
    else
    {
      projectPath = new File(".");
    }
    File projectFilesRoot = new File(new File(projectPath, "src"), "main");
    // Gradle-style layouts keep sources under src/main; otherwise the project root itself holds
    // the manifest, res and assets.
    if (!projectFilesRoot.exists()) {
      projectFilesRoot = projectPath;
    }

    final File manifestPath;
    if (properties.containsKey("androidManifest"))
    {
      manifestPath = new File(properties.getProperty("androidManifest"));
    }
    else
    {
      manifestPath = new File(projectFilesRoot, "AndroidManifest.xml");
    }

    Optional<File> baseManifestPath;
    String baseManifestProperty = properties.getProperty("androidBaseManifest");
    if (baseManifestProperty == null)
    {
      baseManifestPath = Optional.absent();
    }
    else
    {
      baseManifestPath = Optional.of(new File(baseManifestProperty));
    }

    final File resPath;
    if (properties.containsKey("androidRes"))
    {
      resPath = new File(properties.getProperty("androidRes"));
    }
    else
    {
      resPath = new File(projectFilesRoot, "res");
    }

    final File assetsPath;
    if (properties.containsKey("androidAssets"))
    {
      assetsPath = new File(properties.getProperty("androidAssets"));
    }
    else
    {
      assetsPath = new File(projectFilesRoot, "assets");
    }

    // An explicit "properties" key overrides the fabric/crashlytics lookup.
    File propertiesFile = StandardAndroidProject.getPropertiesLoc(projectPath);
    if (properties.containsKey("properties"))
    {
      propertiesFile = new File(properties.getProperty("properties"));
    }

    final File ndkOutPath;
    if (properties.containsKey("androidNdkOut"))
    {
      ndkOutPath = new File(properties.getProperty("androidNdkOut"));
    }
    else
    {
      ndkOutPath = new File(projectFilesRoot, "obj");
    }
    final File ndkLibsOutPath;
    if (properties.containsKey("androidNdkLibsOut"))
    {
      ndkLibsOutPath = new File(properties.getProperty("androidNdkLibsOut"));
    }
    else
    {
      ndkLibsOutPath = new File(projectFilesRoot, "libs");
    }

    final AndroidProjectStructure structure = new AndroidProjectStructure(
        projectPath,
        manifestPath,
        resPath,
        assetsPath,
        StandardAndroidProject.getDataDirectory(projectPath),
        propertiesFile,
        baseManifestPath,
        ndkOutPath,
        ndkLibsOutPath
    );

    return create(structure, properties);
  }

  /**
   * Returns a new AndroidProject handle, based on the given structure. Default project type.
   *
   * @param structure Project structural paths
   * @return A reference to the object
   * @throws java.io.IOException
   */
  public AndroidProject create(AndroidProjectStructure structure) throws IOException
  {
    return createTypedProject(structure, StandardAndroidProject.STANDARD_TYPE);
  }

  /**
   * Returns a new AndroidProjectHandle, based on the given structure and preloaded properties. Default project type.
   * @param structure Pre-computed structure of the paths to the project
   * @param properties A properties hash to get from
   * @return A reference to the object
   * @throws IOException
   */
  public AndroidProject create(AndroidProjectStructure structure, Properties properties) throws IOException
  {
    return createTypedProject(structure, properties, StandardAndroidProject.STANDARD_TYPE);
  }

  /**
   * Returns a new AndroidProjectHandler, based on the given structure. Supports forcing a project type but
   * uses default file paths.
   *
   * @param structure Project structural paths
   * @param projectType An overridden project type string
   * @return A reference to the object
   * @throws IOException
   */
  protected AndroidProject createTypedProject(AndroidProjectStructure structure, String projectType) throws IOException
  {
    // Load up the properties file and just use the other create utility
    Properties props;
    try
    {
      // A missing or unreadable properties file yields empty properties, so every value falls back
      // to the manifest or to null.
      props = PropertiesUtils.read(structure.getPropertyFile());
    }
    catch (IOException e)
    {
      props = new Properties();
    }

    return createTypedProject(structure, props, projectType);
  }

  /**
   * Returns a new AndroidProjectHandler, based on the given structure. Supports forcing a project type but
   * uses default file paths.
   *
   * @param structure Project structural paths
   * @param properties A properties hash to get from
   * @param projectType An overridden project type string
   * @return A reference to the object
   * @throws IOException
   */
  protected StandardAndroidProject createTypedProject(AndroidProjectStructure structure, Properties properties, String projectType) throws IOException
  {
    String buildSecret, apiKey, packageName, applicationName;

    final File projectPath = structure.getProjectRootDir();
    if (!projectPath.isDirectory()) {
      throw new IllegalArgumentException("Project path is not a directory: " + projectPath);
    }
    final File manifestFile = structure.getManifestFile();
    final File dataPath = structure.getProjectDataPath();
    final File resDir = structure.getResourceDir();
    final File assetsDir = structure.getAssetsDir();

    // poke a hole in the abstraction to get the resource
    final File resourceFile;
    // An explicit resFile skips getStringResourceLoc, which would throw if the res directory is
    // absent.
    if (properties.containsKey("resFile"))
    {
      resourceFile = new File(properties.getProperty("resFile"));
    }
    else
    {
      resourceFile = StandardAndroidProject.getStringResourceLoc(resDir); // tap the resource directory to get the file
    }

    ManifestData manifestData = DefaultManifestData.createManifest(new ManifestFileProvider(structure.getManifestFile()), resDir);

    Optional<String> basePackageName = Optional.absent();
    try
    {
      if (structure.getBaseManifestFile().isPresent())
      {
        File baseManifestFile = structure.getBaseManifestFile().get();

        ManifestData baseManifestData;
        // Reuses the already-parsed main manifest when the base path is the same file, avoiding a
        // second parse.
        if (baseManifestFile.equals(structure.getManifestFile()) && manifestData != null)
        {
          baseManifestData = manifestData;
        }
        else
        {
          baseManifestData = DefaultManifestData.createManifest(new ManifestFileProvider(baseManifestFile), resDir);
        }

        // A manifest without a package gives absent rather than failing.
        basePackageName = Optional.fromNullable(baseManifestData.getPackageName());
      }
    }
    catch (IOException e)
    {
      // silent failure
      DeveloperTools.logD("Crashlytics could not determine the base package name.");
    }

    if (!projectPath.isDirectory())
    {
      throw new IllegalArgumentException("Project path is not a directory: " + projectPath);
    }

    // The key in the manifest wins over the apiKey property.
    Optional<String> optionalApiKey = manifestData.getApiKey();

    apiKey = optionalApiKey.isPresent()
             ? optionalApiKey.get()
             : properties.getProperty("apiKey");

    buildSecret = properties.getProperty("apiSecret");
    final Optional<String> twitterId = Optional.fromNullable(properties.getProperty("twitterPluginId"));

    packageName = properties.getProperty("renamedPackage");
    // An empty renamedPackage counts as unset, so the manifest package is used.
    if (packageName == null || packageName.isEmpty()) {
      packageName = manifestData.getPackageName();
    }

    applicationName = manifestData.getApplicationName();
    // With no application label, the package name is used, and that may itself be null.
    if (applicationName == null) {
      // fall back to the package name when the manifest has no label
      applicationName = packageName;
    }
    final File launcherIcon = manifestData.getLauncherIcon();
    final File ndkOutDir = structure.getNdkOutDir();
    final File ndkLibsOutDir = structure.getNdkLibsOutDir();

    return new StandardAndroidProject(projectPath, manifestFile, dataPath, structure.getPropertyFile(), resourceFile, assetsDir,
                              manifestData, projectType, buildSecret, apiKey, packageName, applicationName, launcherIcon,
                              basePackageName, twitterId, ndkOutDir, ndkLibsOutDir);
  }
}
