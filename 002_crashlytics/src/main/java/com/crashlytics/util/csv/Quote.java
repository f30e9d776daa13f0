package com.crashlytics.util.csv;

/**
 * Defines where quoting should be used when writing out values
 */
public enum Quote {
  /**
   * Place quotes around all values
   */
  ALL,
  /**
   * Only quote values that have specifically significant content.
   * - If the content is not quoted, and there is an quote or
   *   delimiter inside the string, it will be quoted.
   * - Any non-printable characters will always be quoted.
   * - Elsewhere, the quote will not be used.
   * If caution is used with input and output formatting,
   * minimal should be used.
   */
  MINIMAL,
  /**
   * Only quote non-numeric fields. Any numeric field
   * without making into a number will not be quoted.
   * All other fields will be quoted.
   * If the parser is quoting numbers, invalid results may be produced.
   */
  NON_NUMERIC,
  /**
   * Do not quote any fields.
   */
  NONE
}
