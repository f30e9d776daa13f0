/*
 * Contract for objects that can report a name as a string.
 */
package com.crashlytics.util;

public interface HasName {
  String getName();
}
