package com.crashlytics.api.ota;

/**
 * The notes of a beta release; format is "text" or "html".
 */
public class ReleaseNotes {

  public final String format;
  public final String body;

  public ReleaseNotes(String format, String body) {
    this.format = format;
    this.body = body;
  }

  /**
   * Both fields are null here, so callers must allow for a missing format and body.
   */
  public ReleaseNotes() {
    this(null, null);
  }

  public String getFormat() {
    return format;
  }

  public String getBody() {
    return body;
  }
}
