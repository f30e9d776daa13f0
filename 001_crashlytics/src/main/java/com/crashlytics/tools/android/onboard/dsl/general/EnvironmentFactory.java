/*
 * Builds Environment instances that are each bound to exactly one document, either a class or a
 * manifest.
 */
package com.crashlytics.tools.android.onboard.dsl.general;

import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.onboard.dsl.ModifiableManifest;

public class EnvironmentFactory {
  public static Environment createEnvironment(ModifiableClass modifiableClass) {
    // Only getCurrentClass is usable here; asking this environment for a manifest throws
    // UnsupportedOperationException, so manifest expressions must not be applied to it.
    return new Environment() {
      @Override
      public ModifiableClass getCurrentClass() {
        return modifiableClass;
      }

      @Override
      public ModifiableManifest getCurrentManifest() {
        throw new UnsupportedOperationException(
            "Onboarders currently cannot mutate more than one type document.");
      }
    };
  }

  public static Environment createEnvironment(final ModifiableManifest modifiableManifest) {
    // Mirrors the class-bound environment: only the manifest is available, and getCurrentClass
    // throws.
    return new Environment() {
      @Override
      public ModifiableClass getCurrentClass() {
        throw new UnsupportedOperationException(
            "Onboarders currently cannot mutate more than one type of document.");
      }

      @Override
      public ModifiableManifest getCurrentManifest() {
        return modifiableManifest;
      }
    };
  }
}
