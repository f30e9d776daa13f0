package com.crashlytics.api.ota;

/**
 * A person or group that can be picked as a recipient of a distribution.
 */
public interface DistributionSelectableItem {

  /**
   * True when the item has sub-entries to show, such as a person's devices.
   */
  boolean isExpandable();

  boolean isSelected();

  void setSelected(boolean selected);
}
