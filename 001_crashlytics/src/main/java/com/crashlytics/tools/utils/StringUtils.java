package com.crashlytics.tools.utils;

import com.google.common.base.Function;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * String helpers for command values, generated code and log output.
 */
public class StringUtils {

  /**
   * Splits "a@b.com, c@d.com," into its trimmed, non-empty parts.
   */
  public static List<String> extractTrimmedStringsFromCommaDelimitedValue(String value) {
    List<String> values = new ArrayList<String>();
    // String.split drops trailing empty parts. The isEmpty check also drops blank parts, as in "a,
    // ,b". A null value throws.
    for (String part : value.split(",")) {
      String trimmed = part.trim();
      if (!trimmed.isEmpty()) {
        values.add(trimmed);
      }
    }
    return values;
  }

  /**
   * A function that indents every line after the first by the given number of tabs, for nesting
   * a multi-line description inside another.
   */
  public static Function<String, String> tabAppender(final int tabs) {
    // With tabs = 2, "a\nb" becomes "a\n\t\tb". The first line is not indented.
    final String indent = "\n" + Strings.repeat("\t", tabs);
    return new Function<String, String>() {
      @Override
      public String apply(String input) {
        // In "\r\n", the "\r" stays in front of the newline and its indent.
        return input.replace("\n", indent);
      }
    };
  }

  /**
   * True when the text has no characters other than whitespace (also when it is empty).
   */
  public static boolean isWhitespace(String text) {
    // An empty string returns true because the loop never runs.
    for (int i = 0; i < text.length(); i++) {
      if (!Character.isWhitespace(text.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Logs which line separator was identified and hands it back.
   */
  public static String logLineSeparator(String lineSeparator) {
    String name;
    if (lineSeparator.equals("\r")) {
      name = "r (Mac 9 and below)";
    } else if (lineSeparator.equals("\r\n")) {
      name = "rn (Windows)";
    } else if (lineSeparator.equals("\n")) {
      name = "n (Unix)";
    } else {
      // Any other separator is logged raw between brackets.
      name = "[" + lineSeparator + "] (Unknown)";
    }
    Logger.getLogger("com.crashlytics").debug("Crashlytics identified line separator: " + name);
    // The argument is returned unchanged, so a call can wrap the expression that chose the
    // separator.
    return lineSeparator;
  }
}
