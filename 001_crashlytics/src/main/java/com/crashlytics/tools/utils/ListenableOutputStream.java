package com.crashlytics.tools.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes through to another stream and tells a listener the running total written.
 */
public class ListenableOutputStream extends FilterOutputStream {

  /**
   * Receives the number of bytes written so far.
   */
  public interface ProgressListener {
    void bytesWritten(long bytesSoFar);
  }

  /**
   * Called on the writing thread, once after every write call.
   */
  private final ProgressListener _listener;
  private long _written = 0;

  public ListenableOutputStream(OutputStream out, ProgressListener listener) {
    super(out);
    _listener = listener;
  }

  @Override
  public void write(int b) throws IOException {
    // Counted only after the wrapped write returns, so a write that throws is never reported.
    out.write(b);
    _written++;
    _listener.bytesWritten(_written);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // Without this override, FilterOutputStream would write, and notify the listener, one byte at
    // a time.
    out.write(b, off, len);
    _written += len;
    _listener.bytesWritten(_written);
  }
}
