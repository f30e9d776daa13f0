package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.utils.FileUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sets entries of a properties file: an entry with another value gets its value replaced, a
 * missing entry is appended as a key=value line, and an entry that already holds the value is left
 * alone.
 */
public class PropertiesOnboarder extends EmptyOnboarder {
    private final Code _propertiesFile;
    private final String _title;
    private final Map<String, String> _properties;

    public PropertiesOnboarder(Code propertiesFile, String title, Map<String, String> properties) {
        _propertiesFile = propertiesFile;
        _title = title;
        _properties = properties;
    }

    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException {
        String contents;
        try {
            contents = _propertiesFile.getCode();
        } catch (IOException e) {
            throw new OnboardException("Crashlytics could not read " + _title, e);
        }
        return Collections.singletonList(
            new CodeChange(_title, _propertiesFile, getChanges(contents, _properties)));
    }

    private static List<CodeChange.BlockChange> getChanges(String contents,
                                                           Map<String, String> properties) {
        // Appended lines use the file's own line separator.
        String lineSeparator = FileUtils.getLineSeparator(contents);
        List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();
        // New lines go at the end of the file; the first one starts a new line when the last line
        // has no line break.
        boolean needsLineBreak = !contents.isEmpty() && !contents.endsWith("\n") && !contents.endsWith("\r");
        for (Map.Entry<String, String> property : properties.entrySet()) {
            // The key is quoted so a dot in a key like "a.b" matches only a dot; '=' or ':' is
            // accepted as separator, with spaces or tabs around it.
            Matcher matcher = Pattern.compile(
                "^[ \\t]*" + Pattern.quote(property.getKey()) + "[ \\t]*[=:][ \\t]*([^\\r\\n]*)$",
                Pattern.MULTILINE).matcher(contents);
            // Only the first matching line is checked and changed.
            if (matcher.find()) {
                // The value runs to the end of the line, trailing spaces included, so "a=b "
                // differs from "b" and is rewritten.
                if (!matcher.group(1).equals(property.getValue())) {
                    // Deletion and insertion share the start of the old value, so the key and
                    // separator stay as written: "key = old" with value "x" becomes "key = x".
                    changes.add(new CodeChange.Deletion(matcher.start(1), matcher.end(1),
                        HasChange.ChangePriority.UPDATE));
                    changes.add(new CodeChange.Insertion(matcher.start(1), property.getValue(),
                        HasChange.ChangePriority.UPDATE));
                }
            } else {
                // All missing entries are inserted at the same offset, the end of the contents, in
                // the map's iteration order.
                changes.add(new CodeChange.Insertion(contents.length(),
                    (needsLineBreak ? lineSeparator : "")
                        + property.getKey() + "=" + property.getValue() + lineSeparator));
                // Each appended line ends with its own separator, so only the first one needs the
                // extra break.
                needsLineBreak = false;
            }
        }
        return changes;
    }
}
