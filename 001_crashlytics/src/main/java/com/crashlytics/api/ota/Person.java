package com.crashlytics.api.ota;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A tester in an organization, and (when read with a release) the tester's access to it.
 */
public class Person implements DistributionSelectableItem {

  /**
   * The access value that counts as enabled. PersonGroup compares against it as well.
   */
  public static final String ACCESS_ENABLED = "enabled";

  public final String name;
  public final String email;
  @SerializedName("tester_id")
  public final String testerId;
  @SerializedName("invitation_id")
  public final String invitationId;
  public final List<Device> devices;
  public final List<PersonGroup> groups;
  /** "enabled" or "disabled" for the release at hand */
  public final String access;
  /** e.g. "invited", "accepted", "installed" */
  @SerializedName("overall_status")
  public final String overallStatus;
  @SerializedName("overall_status_modified_at")
  public final Date overallStatusModifiedAt;
  /** set once the tester was removed from the organization */
  @SerializedName("deletion_status")
  public final String deletionStatus;

  /**
   * Transient, so Gson neither reads nor writes selection or listeners. They exist only in memory.
   */
  private transient boolean _selected;
  private transient List<PersonListener> _listeners;

  public Person(String name, String email, String testerId, String invitationId,
      List<Device> devices, List<PersonGroup> groups, String access, String overallStatus,
      Date overallStatusModifiedAt, String deletionStatus) {
    this.name = name;
    this.email = email;
    this.testerId = testerId;
    this.invitationId = invitationId;
    this.devices = devices;
    this.groups = groups;
    this.access = access;
    this.overallStatus = overallStatus;
    this.overallStatusModifiedAt = overallStatusModifiedAt;
    this.deletionStatus = deletionStatus;
  }

  /**
   * Devices and groups start as empty lists rather than null; every other field starts null.
   */
  public Person() {
    this(null, null, null, null, Collections.<Device>emptyList(),
        Collections.<PersonGroup>emptyList(), null, null, null, null);
  }

  public String getAccess() {
    return access;
  }

  public boolean isAccessEnabled() {
    return ACCESS_ENABLED.equals(access);
  }

  public boolean isDeleted() {
    // Any deletion status at all, whatever its value, marks the tester as deleted.
    return deletionStatus != null;
  }

  /**
   * A tester who already has access cannot be picked again.
   */
  public boolean isLocked() {
    return isAccessEnabled();
  }

  @Override
  public boolean isExpandable() {
    // Devices can be null when the constructor is given null.
    return devices != null && !devices.isEmpty();
  }

  @Override
  public boolean isSelected() {
    return _selected;
  }

  @Override
  public void setSelected(boolean selected) {
    // Listeners are told on every call, even when the value did not change.
    _selected = selected;
    // The copy-on-write list lets a listener add or remove listeners during this loop.
    for (PersonListener listener : listeners()) {
      listener.selectionChanged(this, selected);
    }
  }

  public void addPersonListener(PersonListener listener) {
    listeners().add(listener);
  }

  public void removePersonListener(PersonListener listener) {
    listeners().remove(listener);
  }

  // Gson skips the constructor, so the list is made on first use.
  private synchronized List<PersonListener> listeners() {
    // Synchronized so two first calls cannot each create a list and lose a listener.
    if (_listeners == null) {
      _listeners = new CopyOnWriteArrayList<PersonListener>();
    }
    return _listeners;
  }
}
