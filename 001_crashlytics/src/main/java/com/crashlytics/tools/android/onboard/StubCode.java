/*
 * Keeps one code string that getCode returns as given; start, delete, insert and complete do
 * nothing and throw nothing, so edits applied through it never change what getCode returns.
 */
package com.crashlytics.tools.android.onboard;

import java.io.IOException;

public class StubCode implements Code {
    private String _code;

    public StubCode(String code) {
        _code = code;
    }

    @Override
    public String getCode() throws IOException {
        return _code;
    }

    @Override
    public void start() throws CodeModificationException {
        // No Op
    }

    @Override
    public void delete(int offset, int length) throws CodeModificationException {
        // No Op
    }

    @Override
    public void insert(int offset, String codeToInsert)
            throws CodeModificationException {
        // No Op
    }

    @Override
    public void complete() throws CodeModificationException {
    }
}
