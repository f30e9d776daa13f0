package com.crashlytics.tools.android.project;

import com.crashlytics.api.Organization;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;

import java.io.IOException;

/**
 * Keeps the project's build secret in its fabric.properties. A project without one gets the
 * secret of the organization its API key belongs to, when the signed-in user can see it.
 */
public class BuildSecretMaintainer {

  private final WebApi _api;
  private final String _apiKey;
  private final FabricPropertiesBuilder _propertiesBuilder;
  private String _buildSecret;

  public BuildSecretMaintainer(WebApi api, String apiKey, String buildSecret,
      FabricPropertiesBuilder propertiesBuilder) {
    _api = api;
    _apiKey = apiKey;
    _buildSecret = buildSecret;
    _propertiesBuilder = propertiesBuilder;
  }

  public void maintainBuildSecret() throws IOException {
    // A secret given at construction is kept; a null one is looked up again on every call until
    // one is found.
    if (_buildSecret == null) {
      _buildSecret = fetchBuildSecret();
    }
    // Without a secret, nothing is written.
    if (_buildSecret != null) {
      // Written on every call, even when the secret came from the project.
      _propertiesBuilder.addBuildSecret(_buildSecret).write();
    }
  }

  /**
   * May be null when the secret is neither in the project nor known to the web API.
   */
  public String getBuildSecret() {
    return _buildSecret;
  }

  private String fetchBuildSecret() {
    try {
      for (Organization org : _api.getOrgs(false)) {
        // The first organization with exactly this API key wins.
        if (org.getApiKey().equals(_apiKey)) {
          return org.getBuildSecret();
        }
      }
    } catch (Exception e) {
      DeveloperTools.logD("Crashlytics could not look up the build secret: " + e.getMessage());
    }
    return null;
  }
}
