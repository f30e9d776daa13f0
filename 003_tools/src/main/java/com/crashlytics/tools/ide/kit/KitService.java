/*
 * Backend lookups for a kit's newest release and for which listed kits are offered.
 */
package com.crashlytics.tools.ide.kit;

import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Optional;

import java.util.List;

public interface KitService {

  Optional<String> getLatestVersion(Kit kit);
  Optional<List<Kit>> getAvailableKits(List<Kit> allKits);

}
