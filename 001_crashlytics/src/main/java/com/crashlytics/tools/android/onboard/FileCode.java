package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * Edits are addressed by offsets into the file as it was read by start(). They must come in
 * non-decreasing order between a start and a complete.
 */
public class FileCode implements Code {
    private File _targetFile;
    private StringBuffer _codeBuffer;

    /**
     * The point on the buffer below which no changes are allowed. This flag
     * is reset whenever the code buffer is initialized. As changes are made
     * to the buffer, this value will never decrease. This constraint is useful
     * because it means that there's no need to recalculate shifts in insertion
     * indexes due to changes that happen at insertion points less than the
     * insertion point under consideration.
     */
    private int _minimumChangeAllowedAt;

    /**
     * The net effect of all inserts and deletions that have been made to the
     * code buffer since it was last loaded.
     */
    private int _currentOffset;

    public FileCode(File targetFile) {
        _targetFile = targetFile;
        _codeBuffer = null;
        _minimumChangeAllowedAt = 0;
        _currentOffset = 0;
    }

    /**
     * This reads the file on disk, not the edit buffer. A read failure gives "".
     */
    public String getCode() {
        try {
            return FileUtils.fileToString(_targetFile);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Delete a region of code in the change buffer relative to the base
     * code from when the buffer was initialized.
     *
     * This allows the caller to calculate edit points based off of the
     * original source positions, without ever having to worry about tracking
     * changes.
     *
     * @param start the location in the code to start deleting. This index is
     *              relative to the index at the base of the current change.
     * @param numCharsDeleting The number of characters to remove in the
     *                         current change.
     */
    public void delete(int start, int numCharsDeleting) {
        DeveloperTools.logD("deleting from " + start + " to " + (numCharsDeleting + start) + "(current offset:)" + _currentOffset);

        // A start below the last edit point is refused. Equal starts are allowed, so several edits
        // can share one offset.
        if (start < _minimumChangeAllowedAt) {
            throw new RuntimeException("Code can only be manipulated in increasing order.");
        }

        // The original offset is mapped into the buffer through the running offset. For example,
        // after inserting 4 characters, original offset 20 is buffer index 24.
        _codeBuffer.delete(start + _currentOffset, (start + numCharsDeleting) + _currentOffset);
        _minimumChangeAllowedAt = start;
        _currentOffset -= numCharsDeleting;
    }

    /**
     * Insert text into the change buffer relative to the base code from when
     * the buffer was initialized.
     *
     * This allows the caller to calculate edit points based off of the
     * original source positions, without ever having to worry about tracking
     * changes.
     *
     * @param start the location in the code to insert. This index is
     *              relative to the index at the base of the current change.
     * @param text the text to insert at the specified position.
     */
    public void insert(int start, String text) {
        DeveloperTools.logD("inserting at " + start + " expanding by " + text.length() + " the text:" + text + "(current offset:)" + _currentOffset);

        if (start < _minimumChangeAllowedAt) {
            throw new RuntimeException("Code can only be manipulated in increasing order.");
        }

        // This throws NullPointerException if start() has not been called, because the buffer is
        // created there.
        _codeBuffer.insert(start + _currentOffset, text);
        int numCharsAdded = text.length();

        _minimumChangeAllowedAt = start;
        _currentOffset += numCharsAdded;
    }

    public void start() {
        try {
            // The file is created if it is missing, so a new properties file starts out empty.
            _targetFile.createNewFile();
            _codeBuffer = new StringBuffer(FileUtils.fileToString(_targetFile));
        } catch (IOException e) {
            throw new RuntimeException("File not found", e);
        }

        _minimumChangeAllowedAt = 0;
        _currentOffset = 0;
    }

    /**
     * Write failures are only logged, so a caller is never told that the file was not saved.
     */
    public void complete() {
        FileWriter writer = null;
        try {
            writer = new FileWriter(_targetFile);
            writer.write(_codeBuffer.toString());
        } catch (IOException e) {
            DeveloperTools.logE("Crashlytics could not write to file", e);
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }
}
