/*
 * Reports a build event to the web API. It fills in the project's package name, API key, optional
 * base package and Twitter id, plus the secret currently held by BuildSecretMaintainer. Any
 * exception while gathering these values or making the call is logged and swallowed rather than
 * passed to the caller.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Optional;

public class BuildEventNotifier {

  private final WebApi _api;
  private final AndroidProject _project;
  private final BuildSecretMaintainer _buildSecretMaintainer;

  public BuildEventNotifier(WebApi api, AndroidProject project,
      BuildSecretMaintainer buildSecretMaintainer) {
    _api = api;
    _project = project;

    _buildSecretMaintainer = buildSecretMaintainer;
  }

  public void notifyBuildEvent(String buildHash, String details) {
    try {
      _api.asyncNotifyBuildEvent(_project.getPackageName(),
                                 buildHash,
                                 _project.getApiKey(),
                                 _project.getBasePackageName(),
                                 _project.getTwitterId(),
                                 Optional.fromNullable(_buildSecretMaintainer.getBuildSecret()),
                                 Optional.fromNullable(details));
    } catch (Exception e) {
      DeveloperTools.logE("Crashlytics was unable to note a build event", e);
    }
  }
}
