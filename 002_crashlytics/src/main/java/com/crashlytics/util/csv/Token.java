package com.crashlytics.util.csv;

final class Token {
  static enum Type {
    INVALID, TOKEN, EOF, EORECORD, COMMENT
  }

  /**
   * Stays INVALID until a type is assigned; reset() puts it back so the token can be reused.
   */
  Type type = Type.INVALID;

  // The token content is placed here.
  final StringBuilder content = new StringBuilder(INITIAL_TOKEN_LENGTH);

  // True if there is a token that is ready to be transmitted.
  boolean isReady;

  void reset() {
    // Clears the content but keeps the buffer's capacity.
    content.setLength(0);
    type = Type.INVALID;
    isReady = false;
  }

  public String toString() {
    return type.name() + " [" + content.toString() + "]";
  }

  private static final int INITIAL_TOKEN_LENGTH = 50;
}
