package com.crashlytics.tools.utils.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A buffered <code>InputStream</code> over a file that can also be positioned anywhere in it.
 */
public class RandomAccessFileInputStream extends InputStream {

    private static final int BUFFER_SIZE = 8192;

    private final RandomAccessFile _file;
    private final byte[] _buffer = new byte[BUFFER_SIZE];
    // file offset of _buffer[0], and how many bytes of _buffer are valid
    private long _bufferStart;
    private int _bufferLength;
    private long _position;

    public RandomAccessFileInputStream(File file) throws IOException {
        _file = new RandomAccessFile(file, "r");
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        // fill() has just made sure _position lies inside the buffer, so the index is between 0
        // and _bufferLength - 1.
        return _buffer[(int) (_position++ - _bufferStart)] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // Copies only what the buffer holds, so it may return fewer than len bytes; callers must
        // loop for more.
        int count = (int) Math.min(len, _bufferStart + _bufferLength - _position);
        System.arraycopy(_buffer, (int) (_position - _bufferStart), b, off, count);
        _position += count;
        return count;
    }

    public void seek(long position) {
        // Only moves the position. The buffer is reused if the new position falls inside it, and
        // is otherwise refilled on the next read.
        _position = position;
    }

    public long getPosition() {
        return _position;
    }

    @Override
    public void close() throws IOException {
        _file.close();
    }

    // makes the byte at _position available in the buffer; false at the end of the file
    private boolean fill() throws IOException {
        if (_position >= _bufferStart && _position < _bufferStart + _bufferLength) {
            return true;
        }
        _file.seek(_position);
        _bufferStart = _position;
        // RandomAccessFile.read returns -1 at end of file; clamping to 0 leaves an empty buffer
        // that reports the end.
        _bufferLength = Math.max(_file.read(_buffer), 0);
        return _bufferLength > 0;
    }
}
