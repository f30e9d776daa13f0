package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.utils.FileUtils;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.IOException;

/**
 * Virtual representation of a kits.properties file.
 */
public class KitPropertiesParser {
    private final String _contents;
    private final String _lineSeparator;

    /**
     * Offsets into the contents; versionEnd is exclusive and versionSubstring equals
     * contents[versionStart, versionEnd).
     */
    public static class KitVersionPosition {
        public final int versionStart;
        public final int versionEnd;
        public final String versionSubstring;

        public KitVersionPosition(int versionStart, int versionEnd, String versionSubstring) {
            this.versionStart = versionStart;
            this.versionEnd = versionEnd;
            this.versionSubstring = versionSubstring;
        }
    }

    public static KitPropertiesParser create(Code propertiesFile) throws IOException {
        return new KitPropertiesParser(propertiesFile.getCode());
    }

    public KitPropertiesParser(String contents) {
        // The separator is detected from the contents themselves, so "\r\n" files keep "\r\n".
        this(contents, FileUtils.getLineSeparator(contents));
    }

    protected KitPropertiesParser(String contents, String lineSeparator) {
        _contents = contents;
        _lineSeparator = lineSeparator;
    }

    /**
     * @param kit A kit
     * @return An optional string that represents the version that follows the kit in the
     *         kits.properties
     */
    public Optional<String> getKitVersion(Kit kit) {
        return getVersionPosition(kit).transform(new Function<KitVersionPosition, String>() {
            @Override
            public String apply(KitVersionPosition versionPosition) {
                return versionPosition.versionSubstring;
            }
        });
    }

    /**
     * @return first occurrence of unversionedString + ":" in the contents, or -1
     */
    private int getKitPos(String unversionedString) {
        // Plain substring search: a key such as "x.g:a:" also matches "g:a", and commented-out
        // lines match too.
        return _contents.indexOf(unversionedString + ":");
    }

    /**
     * @param kit A kit
     * @return An optional that describes the position of a kit's version in the kits.properties
     */
    public Optional<KitVersionPosition> getVersionPosition(Kit kit) {
        String unversionedString = kit.getUnversionedBareGradleDependencyString();
        // Look for first occurrence of kit
        int kitPos = getKitPos(unversionedString);
        return kitPos != -1 ? Optional.of(getVersionInformation(kitPos, unversionedString))
                                : Optional.<KitVersionPosition>absent();
    }

    /**
     * @param kit A kit
     * @return True if the kit is in the kits.properties
     */
    public boolean hasKit(Kit kit) {
        String unversionedString = kit.getUnversionedBareGradleDependencyString();
        // Look for first occurrence of kit
        return getKitPos(unversionedString) != -1;
    }

    /**
     * @return True if there are no file contents.
     */
    public boolean isEmpty() {
        return _contents.isEmpty();
    }

    /*
     * @return offset of the end of the last non-empty line
     */
    public int lastNonEmptyLine() {
        // Example: "a:b:1\n" (length 6) gives 5, just before the trailing newline; "a:b:1" gives
        // 5.
        return isLastLineEmpty() ? (_contents.length() - _lineSeparator.length()) : _contents.length();
    }

    /*
     * @return true if the final line is empty
     */
    private boolean isLastLineEmpty() {
        // Empty contents count as ending with an empty line, so the result would be negative;
        // callers use isEmpty first.
        return _contents.lastIndexOf(_lineSeparator) == _contents.length() - _lineSeparator.length();
    }

    /*
     * Given a position and kit, determine the version information
     */
    private KitVersionPosition getVersionInformation(int kitPos, String unversionedString) {
        // The +1 skips the ':' after "group:artifact".
        int versionStart = kitPos + unversionedString.length() + 1;
        int versionEnd = _contents.indexOf(_lineSeparator, versionStart);
        // With no separator after it, the version runs to the end of the file.
        versionEnd = versionEnd == -1 ? _contents.length() : versionEnd;
        return new KitVersionPosition(versionStart, versionEnd, _contents.substring(versionStart, versionEnd));
    }
}
