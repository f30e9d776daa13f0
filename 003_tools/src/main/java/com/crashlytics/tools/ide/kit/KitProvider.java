package com.crashlytics.tools.ide.kit;

import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Optional;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Supplies the kits shown for onboarding, loaded asynchronously and cached until cleared.
 */
public interface KitProvider {

  Future<List<Kit>> fetchAvailableKits();
  void clearAvailableKitsCache();

  /**
   * Returns the Kit object with the specified package name.
   *
   * @param packageName String to determine equivalence of a given Kit from KitProvider
   * @return Optional may contain the kit with the specified packageName if available
   */
  Optional<Kit> getKit(String packageName);
}
