package com.crashlytics.tools.android.project.codemapping;

/**
 * A code mapping (deobfuscation or native symbol file) could not be made or uploaded.
 */
public class CodeMappingException extends Exception {

  private static final long serialVersionUID = 1L;

  public CodeMappingException(String message) {
    super(message);
  }

  /**
   * The message becomes the cause's toString, as in Exception.
   */
  public CodeMappingException(Throwable cause) {
    super(cause);
  }

  public CodeMappingException(String message, Throwable cause) {
    super(message, cause);
  }
}
