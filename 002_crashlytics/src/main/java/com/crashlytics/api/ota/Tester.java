package com.crashlytics.api.ota;

import java.util.List;

/**
 * A tester of an organization as the older tester pages list it.
 */
public class Tester {
  public final String id;
  public final String name;
  public final String email;
  public final List<Device> devices;

  public Tester(String id, String name, String email, List<Device> devices) {
    this.id = id;
    this.name = name;
    this.email = email;
    // This keeps the caller's list itself, so later changes to that list show through here.
    this.devices = devices;
  }
}
