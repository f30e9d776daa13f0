package com.crashlytics.api.ota;

/**
 * A person as listed in a release's entries (the older listing of a release's testers).
 */
public class ReleaseEntry extends Person {
}
