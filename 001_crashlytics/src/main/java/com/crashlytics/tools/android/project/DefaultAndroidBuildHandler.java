/*
 * Carries out build lifecycle events for an Android project. Update writes a new build ID, stores
 * build properties for that ID and maintains the build secret. Clean removes the ID and properties
 * but keeps the secret. Notify reads the ID back and reports it. Constructors chain down to the
 * full one, each supplying defaults from the project and web API for any collaborator not passed
 * in.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;

import java.io.IOException;
import java.util.Properties;

/**
 * This class handles when key workflow events occur, and does the necessary
 * work automatically.
 */
public class DefaultAndroidBuildHandler implements AndroidBuildHandler {

  /**
   * The version code written for a manifest that declares none, as Android reads it then.
   */
  public static final Integer DEFAULT_VERSION_CODE = 0;

  protected final AndroidProject _project;

  private final BuildIdWriter _buildIdWriter;
  private final BuildIdReader _buildIdReader;
  private final BuildSecretMaintainer _buildSecretMaintainer;
  private final BuildPropertiesManager _buildPropertiesManager;
  private final BuildEventNotifier _buildEventNotifier;

  /**
   * The default writer and reader are both built on project.getResourceFile(), so they act on the
   * same file.
   */
  public DefaultAndroidBuildHandler(WebApi api, AndroidProject project) {
    this(api, project,
         XmlBuildIdWriter.createManager(project.getResourceFile()),
         XmlBuildIdReader.create(project.getResourceFile()));
  }

  public DefaultAndroidBuildHandler(WebApi api, AndroidProject project,
      BuildIdWriter buildIdWriter, BuildIdReader buildIdReader) {
    // The secret maintainer gets the project's API key and secret and writes through a
    // FabricPropertiesBuilder at the project's properties path.
    this(api,
         project,
         buildIdWriter,
         buildIdReader,
         new BuildSecretMaintainer(api,
                                   project.getApiKey(),
                                   project.getBuildSecret(),
                                   new FabricPropertiesBuilder(project.getPropertiesPath())));
  }

  public DefaultAndroidBuildHandler(WebApi api, AndroidProject project,
      BuildIdWriter buildIdWriter, BuildIdReader buildIdReader,
      BuildSecretMaintainer buildSecretMaintainer) {
    // The same maintainer instance goes to the notifier, so reported secrets match the ones
    // maintained here.
    this(project, buildIdWriter, buildIdReader, buildSecretMaintainer,
         new AssetsBuildPropertiesManager(project),
         new BuildEventNotifier(api, project, buildSecretMaintainer));
  }

  public DefaultAndroidBuildHandler(AndroidProject project,
      BuildIdWriter buildIdWriter, BuildIdReader buildIdReader,
      BuildSecretMaintainer buildSecretMaintainer,
      BuildPropertiesManager buildPropertiesManager,
      BuildEventNotifier buildEventNotifier) {
    _project = project;

    _buildIdWriter = buildIdWriter;
    _buildIdReader = buildIdReader;
    _buildSecretMaintainer = buildSecretMaintainer;
    _buildPropertiesManager = buildPropertiesManager;
    _buildEventNotifier = buildEventNotifier;
  }

  @Override
  public ResourceUpdateData updateBuildResources() throws IOException {
    // The ID must come first because the properties are keyed to it; the result pairs that ID with
    // the properties.
    String buildId = _buildIdWriter.updateBuildId();
    Properties buildProperties = _buildPropertiesManager.updateBuildProperties(buildId);
    _buildSecretMaintainer.maintainBuildSecret();
    return new ResourceUpdateData(buildId, buildProperties);
  }

  @Override
  public void cleanBuildResources() {
    _buildIdWriter.removeBuildId();
    _buildPropertiesManager.removeBuildProperties();

    // We do not remove the build secret on build clean.
  }

  @Override
  public void notifyBuildEvent() {
    try {
      // If reading the ID fails, only a warning is logged and no event is sent; the notifier
      // catches its own failures.
      _buildEventNotifier.notifyBuildEvent(_buildIdReader.getBuildId(), getDetails());
    } catch (IOException e) {
      DeveloperTools.logW("Crashlytics could not read the build ID.", e);
    }
  }

  /**
   * Null means no details; the notifier sends them as an absent Optional. Subclasses may override.
   */
  protected String getDetails() {
    return null;
  }
}
