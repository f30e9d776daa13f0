package com.crashlytics.tools.android.onboard.dsl;

import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.OnboardException;

/**
 * An editable manifest whose node edits are read back as one code change.
 */
public interface ModifiableManifest {

  /**
   * Edits made on this node and its children are what getCodeChange reports.
   */
  public ModifiableNode getRoot() throws OnboardException;

  public CodeChange getCodeChange() throws OnboardException;
}
