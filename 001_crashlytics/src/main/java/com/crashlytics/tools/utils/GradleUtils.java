package com.crashlytics.tools.utils;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.LinkedList;
import java.util.List;

/**
 * Indentation helpers for text written into build.gradle files.
 */
public class GradleUtils {
    public static final String TAB = "    ";

    /**
     * Whitespace for the given indentation level, four spaces per level.
     */
    public static String getTabs(int level) {
        return Strings.repeat(TAB, level);
    }

    /**
     * Indents every line of the text by the given level; lines are split and joined again with the
     * given line separator.
     */
    public static String indentString(String text, int level, String lineSeparator) {
        List<String> lines = new LinkedList<String>();
        // Empty pieces are indented too: "a\n" at level 1 gives "    a\n    ".
        for (String line : Splitter.on(lineSeparator).split(text)) {
            lines.add(getTabs(level) + line);
        }
        return Joiner.on(lineSeparator).join(lines);
    }
}
