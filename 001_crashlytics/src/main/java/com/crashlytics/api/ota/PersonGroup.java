/*
 * A tester group as Gson reads it, with tester counts and its access state for a release. It can
 * be picked as a recipient but never expands. Its selection flag is transient, so Gson neither
 * reads nor writes it.
 */
package com.crashlytics.api.ota;

import com.google.gson.annotations.SerializedName;

/**
 * A group of testers in an organization, addressed by its alias.
 */
public class PersonGroup implements DistributionSelectableItem {

  public final String id;
  public final String name;
  public final String alias;
  @SerializedName("active_tester_count")
  public final int activeTesterCount;
  @SerializedName("new_tester_count")
  public final int newTesterCount;
  /** "enabled" when the group has access to the release at hand */
  public final String access;

  private transient boolean _selected;

  public PersonGroup(String id, String name, String alias, int activeTesterCount,
      int newTesterCount, String access) {
    this.id = id;
    this.name = name;
    this.alias = alias;
    this.activeTesterCount = activeTesterCount;
    this.newTesterCount = newTesterCount;
    this.access = access;
  }

  public PersonGroup() {
    this(null, null, null, 0, 0, null);
  }

  public int getNewTesterCount() {
    return newTesterCount;
  }

  public boolean isAccessEnabled() {
    // Uses Person's "enabled" constant; a null or any other access string gives false.
    return Person.ACCESS_ENABLED.equals(access);
  }

  @Override
  public boolean isExpandable() {
    return false;
  }

  @Override
  public boolean isSelected() {
    return _selected;
  }

  @Override
  public void setSelected(boolean selected) {
    // Unlike Person, this notifies no listener.
    _selected = selected;
  }
}
