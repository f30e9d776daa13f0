/*
 * Text helpers for building edits: one makes an Insertion just past the first occurrence of an
 * anchor string, and one prefixes a line with repeated indentation.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.CodeChange.BlockChange;
import com.crashlytics.tools.android.onboard.CodeChange.Insertion;
import com.google.common.base.Strings;

import java.io.IOException;

public class CodeBlockUtils {
  public static BlockChange injectAfter(String searched, String contents, String toAdd) {
    int offset = contents.indexOf(searched);
    if (offset == -1) {
      DeveloperTools.logW("Could not find " + searched + " to add: " + toAdd, new IOException("Crashlytics failed to find item"));
      // With no anchor found, the text goes at offset 0 and a warning is logged instead of
      // anything being thrown.
      return new Insertion(0, toAdd);
    } else {
      // The offset lands one character past the anchor's end; an anchor at 10 with length 5 gives
      // 16.
      return new Insertion(offset + searched.length() + 1, toAdd);
    }
  }

  public static String indentString(int tabs, String tab, String string) {
    // Only the start is indented, so embedded newlines are not re-indented; for example, 2 tabs of
    // four spaces prefix 8 spaces.
    return Strings.repeat(tab, tabs) + string;
  }
}
