package com.crashlytics.tools.android.onboard.kits.update;

import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.project.library.AndroidLibraryGraphFactory;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;

import java.util.List;

/**
 * Callers get back one pair per input kit, each pairing the kit with an optional change. An absent
 * change means the updater returned none for that kit.
 */
public interface KitUpdateManager {

  /**
   * Returns an optional {@link CodeChange} for each kit
   * which indicates how to update the kit.
   */
  List<Pair<Kit,Optional<CodeChange>>> getUpdateChangeList(List<Kit> kits)
      throws AndroidLibraryGraphFactory.DependencyException;
}
