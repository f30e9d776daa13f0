/*
 * Reports whether a project uses any kit that is older than its newest published version. It
 * queries the remote kit API for each configured kit on the first check and reuses those answers
 * afterward. A kit is left out of the cache, and so never counts as outdated, if the API returns
 * no detail for it or no latest release identifier.
 */
package com.crashlytics.tools.ide.android;

import com.crashlytics.api.KitApi;
import com.crashlytics.api.KitDetail;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.IdeProject;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachingKitUpdateService<T extends IdeProject> implements KitUpdateService<T> {
  private final KitApi _kitApi;
  private final List<Kit> _kits;
  /**
   * Null means the versions have not been fetched yet. An empty map is still stored, so a fetch
   * that found nothing is not repeated.
   */
  private Map<Kit, String> _latestKitVersions;

  public CachingKitUpdateService(KitApi kitApi, List<Kit> kits) {
    _kitApi = kitApi;
    _kits = kits;
  }

  @Override
  public boolean isUpdateAvailable(T project) throws IOException {

    // Latest versions are fetched once and cached for later calls.
    if (_latestKitVersions == null) {
      // If this fetch throws, the field stays null and the next call retries the whole fetch.
      _latestKitVersions = getLatestKitVersions(_kits);
    }

    // The loop walks the cached kits, not the project's kits, and compares the version held by
    // each cached Kit object.
    for (Kit k : _latestKitVersions.keySet()) {
      if(project.hasKit(k)) {
        String latestVersion = _latestKitVersions.get(k);

        int compare = Kit.COMPARATOR.compare(k.getVersion(), latestVersion);

        DeveloperTools.logD("Comparing: " + k.getPackageName() + " for " + project.getName() + " " + compare + " (" + k.getVersion() + " vs " + latestVersion +")");

        // A negative comparison means that kit's version sorts before the latest one, and the
        // method returns at the first such kit.
        if(compare < 0) {
          return true;
        }
      }
    }
    return false;
  }

  private Map<Kit, String> getLatestKitVersions(List<Kit> kits) throws IOException {
    Map<Kit, String> latestKitVersions = new HashMap<Kit, String>();
    for(Kit kit : kits) {
      Optional<String> latestVersionOption = getLatestVersion(kit);

      if(latestVersionOption.isPresent()) {
        latestKitVersions.put(kit, latestVersionOption.get());
      }
    }

    return latestKitVersions;
  }

  private Optional<String> getLatestVersion(Kit kit) throws IOException {
    KitDetail detail = _kitApi.getKitDetail(kit.getPackageName()).orNull();
    if (detail == null) {
      return Optional.absent();
    }
    // A detail whose latest release identifier is null also becomes absent.
    return Optional.fromNullable(detail.latestReleaseIdentifier);
  }
}
