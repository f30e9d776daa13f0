/*
 * One tester's device as Gson reads it. os_version and ui_idiom come from snake_case keys, and the
 * no-arg constructor leaves each field null until the JSON fills it.
 */
package com.crashlytics.api.ota;

import com.google.gson.annotations.SerializedName;

/**
 * A tester's device.
 */
public class Device {

  public final String name;
  public final String manufacturer;
  public final String model;
  @SerializedName("os_version")
  public final String osVersion;
  /** "phone" or "tablet" */
  @SerializedName("ui_idiom")
  public final String uiIdiom;

  public Device(String name, String manufacturer, String model, String osVersion,
      String uiIdiom) {
    this.name = name;
    this.manufacturer = manufacturer;
    this.model = model;
    this.osVersion = osVersion;
    this.uiIdiom = uiIdiom;
  }

  public Device() {
    this(null, null, null, null, null);
  }
}
