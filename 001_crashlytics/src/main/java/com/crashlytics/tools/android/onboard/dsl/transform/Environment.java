package com.crashlytics.tools.android.onboard.dsl.transform;

import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;

/**
 * The environment to execute an {@link Expression} within.
 */
public interface Environment {

  /**
   * Returns the {@link ModifiableClass} the environment contains.
   *
   * @return the current {@link ModifiableClass}
   */
  ModifiableClass getCurrentClass();
}
