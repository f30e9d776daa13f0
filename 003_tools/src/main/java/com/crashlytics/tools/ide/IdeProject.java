/*
 * Describes a project as the IDE tooling sees it. The shared comparator orders projects by name
 * without regard to case by upper-casing both names, so Beta sorts after alpha.
 */
package com.crashlytics.tools.ide;

import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Optional;

import java.io.File;
import java.util.Comparator;

public interface IdeProject {

  Comparator<IdeProject> NAME_COMPARATOR = new Comparator<IdeProject>() {
    public int compare(IdeProject one, IdeProject two) {
      return one.getName().toUpperCase().compareTo(two.getName().toUpperCase());
    }
  };

  String getName();

  String getId();

  File getIcon();

  boolean isUsingMaven();

  boolean isOnboardable();

  boolean hasKit(Kit kit);

  Optional<String> installedKitVersion(Kit kit);
}
