package com.crashlytics.tools.android.onboard;

import java.io.IOException;

/**
 * The internal code in a given source file.
 * 
 */
public interface Code {
    /**
     * Copies the code out from the source.
     */
    String getCode() throws IOException;

    /**
     * Called before any code modifications. Should allow granular changes to be
     * handled.
     * 
     */
    public void start() throws CodeModificationException;

    /**
     * Deletes the code at the given offset in the code.
     * 
     * @param offset
     *            The offset from the beginning of the code.
     * @param length
     *            The length of the code to deleted.
     */
    public void delete(final int offset, final int length)
            throws CodeModificationException;

    /**
     * Inserts code into the code at a given location.
     * 
     * @param offset
     *            The offset from the beginning of the code.
     * @param codeToInsert
     *            The desired code.
     */
    public void insert(final int offset, final String codeToInsert)
            throws CodeModificationException;

    /**
     * Called upon completion of code modifications. Should effectively allow
     * granular changes to be handled (i.e.: If a there's a "commit" operation
     * for the code, call it here).
     */
    public void complete() throws CodeModificationException;

    /**
     * An exception that represents the failure to effect changes on a given
     * code.
     * 
     */
    static class CodeModificationException extends Exception {
        /**
         * Wraps a lower-level failure, such as an I/O error, so callers see one checked exception
         * type for any edit that fails.
         */
        public CodeModificationException(final String message,
                final Exception cause) {
            super(message, cause);
        }

        /**
         * Used when the failure has no underlying exception to carry.
         */
        public CodeModificationException(final String message) {
            super(message);
        }
    }
}
