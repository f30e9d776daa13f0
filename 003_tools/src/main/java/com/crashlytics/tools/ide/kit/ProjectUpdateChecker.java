/*
 * Finds which kits from a fixed list that are installed in a project have a newer release, pairing
 * each with that release. Latest versions come from the kit service and are kept per kit for the
 * checker's lifetime, so repeated checks across projects query the backend at most once for each
 * kit it answers.
 */
package com.crashlytics.tools.ide.kit;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectUpdateChecker {
  private final KitService _kitService;
  private final List<Kit> _allKits;
  private final Map<Kit, String> _latestVersions;

  public ProjectUpdateChecker(final KitService kitService, List<Kit> allKits) {
    _kitService = kitService;
    _allKits = allKits;
    _latestVersions = new HashMap<Kit, String>();
  }

  public List<Pair<Kit, String>> fetchKitsNeedingUpdate(final IdeProject project) {
    List<Pair<Kit, String>> kitsNeedingUpdate = Lists.newArrayList();
    for (Kit kit : _allKits) {
      if (project.hasKit(kit)) {
        Optional<String> newerVersion = fetchNewerVersion(project, kit);
        if (newerVersion.isPresent()) {
          kitsNeedingUpdate.add(new Pair<Kit, String>(kit, newerVersion.get()));
        }
      }
    }
    return kitsNeedingUpdate;
  }

  private Optional<String> fetchNewerVersion(final IdeProject project, Kit kit) {
    String latestVersion = getLatestVersion(kit);
    // Assumes hasKit implies an installed version is present; an absent one makes get throw.
    String currentVersion = project.installedKitVersion(kit).get();
    // Only a negative result, with the installed version ranked below the latest, counts; equal or
    // newer installed versions give absent.
    boolean needsUpdate = Kit.COMPARATOR.compare(currentVersion, latestVersion) < 0;
    DeveloperTools.logD("Comparing: " + kit.getPackageName() + " for " + project.getName() + " " + needsUpdate + " " + "(" + latestVersion + " vs " + currentVersion + ")" );
    return needsUpdate ? Optional.of(latestVersion) : Optional.<String>absent();
  }

  private String getLatestVersion(Kit kit) {
    String cachedVersion = _latestVersions.get(kit);
    if (cachedVersion != null) {
      return cachedVersion;
    }

    Optional<String> backendVersion = _kitService.getLatestVersion(kit);
    if (backendVersion.isPresent()) {
      _latestVersions.put(kit, backendVersion.get());
      return backendVersion.get();
    }

    // This fallback is not cached, so a later call asks the service again.
    return kit.getVersion();
  }
}
