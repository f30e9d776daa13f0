/*
 * Gives expressions access to the single class or manifest document they are currently editing.
 */
package com.crashlytics.tools.android.onboard.dsl.general;

import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.onboard.dsl.ModifiableManifest;

public interface Environment {
  ModifiableClass getCurrentClass();

  ModifiableManifest getCurrentManifest();
}
