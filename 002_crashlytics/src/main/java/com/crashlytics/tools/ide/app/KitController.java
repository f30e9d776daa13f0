/*
 * Callback through which a kit row reports an action request for its kit.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.android.onboard.Kit;

public interface KitController {
  void onKitAction(KitSelectionRow row, Kit kit);
}
