package com.crashlytics.tools.android.onboard;

import java.io.IOException;

/**
 * A Code that passes every call on to the code it wraps; subclasses add steps around the calls.
 */
public class CodeWrapper implements Code {
    private final Code _wrappedCode;

    public CodeWrapper(Code wrappedCode) {
        _wrappedCode = wrappedCode;
    }

    @Override
    public String getCode() throws IOException {
        return _wrappedCode.getCode();
    }

    @Override
    public void start() throws CodeModificationException {
        _wrappedCode.start();
    }

    /**
     * Offsets and lengths reach the wrapped code unchanged.
     */
    @Override
    public void delete(int offset, int length) throws CodeModificationException {
        _wrappedCode.delete(offset, length);
    }

    @Override
    public void insert(int offset, String codeToInsert) throws CodeModificationException {
        _wrappedCode.insert(offset, codeToInsert);
    }

    @Override
    public void complete() throws CodeModificationException {
        _wrappedCode.complete();
    }
}
