package com.crashlytics.tools.android.project.codemapping.csym;

/**
 * A failure of the cSYM generation process itself, as opposed to a problem with one binary.
 */
public class CSymException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * A checked exception, so every caller of a factory or id strategy must handle it.
   */
  public CSymException(String message) {
    super(message);
  }
}
