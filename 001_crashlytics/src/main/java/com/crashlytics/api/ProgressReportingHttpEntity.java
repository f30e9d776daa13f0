package com.crashlytics.api;

import com.crashlytics.tools.utils.ListenableOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Wraps an HttpEntity and notifies a registered ProgressListener when more bytes are sent to the output stream.
 */
public class ProgressReportingHttpEntity extends HttpEntityWrapper {

    /**
     * Receives notification of the number of bytes written.
     */
    public interface ProgressListener {

        void bytesWritten(long bytesSoFar);

    }

    private final ProgressListener _listener;

    /**
     * The listener must be non-null; it is called with the running byte total as data is written.
     */
    public ProgressReportingHttpEntity(HttpEntity wrapped, ProgressListener listener) {
        super(wrapped);
        _listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Wraps the stream only when needed, so an outer listener is not wrapped twice and
        // progress is reported only once.
        if (!(out instanceof ListenableOutputStream)) {
            out = new ListenableOutputStream(out, new ListenableOutputStream.ProgressListener() {
                @Override
                public void bytesWritten(long bytesSoFar) {
                    _listener.bytesWritten(bytesSoFar);
                }
            });
        }
        wrappedEntity.writeTo(out);
    }

}
