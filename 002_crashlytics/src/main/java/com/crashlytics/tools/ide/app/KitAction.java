/*
 * Maps an onboarding kit status to the action a user can take on that kit. DETECTING gives an
 * empty Optional, and any status not listed throws UnsupportedOperationException.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.android.onboard.KitStatus;
import com.google.common.base.Optional;

public enum KitAction {
  INSTALL,
  CONFIGURE,
  VALIDATE,
  UPDATE,
  UPGRADE;

  public static Optional<KitAction> get(KitStatus status) {
    switch(status) {
      case NEW:
        return Optional.of(INSTALL);
      case PENDING:
        return Optional.of(VALIDATE);
      case INSTALLED:
        return Optional.of(CONFIGURE);
      case DETECTING:
        return Optional.absent();
      case REQUIRES_UPGRADE:
        return Optional.of(UPGRADE);
      case UPDATE:
        return Optional.of(UPDATE);
      default:
        throw new UnsupportedOperationException("No ActionListener available for status " + status);
    }
  }
}
