/*
 * Wraps a RandomAccessFileInputStream. Every typed read goes through readUnsignedByte, which turns
 * the end of the file into an EOFException. The stream owns the position, so seek and getPosition
 * just pass through to it.
 */
package com.crashlytics.tools.utils.io;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads fixed-size and LEB128 values in a chosen byte order from a positionable stream.
 */
public class ByteReader {

    private final RandomAccessFileInputStream _stream;
    /**
     * Little-endian until setByteOrder is called, as ElfDataParser does after reading e_ident.
     */
    private ByteOrder _byteOrder = ByteOrder.LITTLE_ENDIAN;

    public ByteReader(RandomAccessFileInputStream stream) {
        _stream = stream;
    }

    public void setByteOrder(ByteOrder byteOrder) {
        _byteOrder = byteOrder;
    }

    public void seek(long position) {
        _stream.seek(position);
    }

    public long getPosition() {
        return _stream.getPosition();
    }

    public int readUnsignedByte() throws IOException {
        int b = _stream.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public byte readByte() throws IOException {
        return (byte) readUnsignedByte();
    }

    public int readUnsignedShort() throws IOException {
        return (int) readUnsigned(2);
    }

    public long readUnsignedInt() throws IOException {
        return readUnsigned(4);
    }

    /**
     * Values above 0x7fffffff come out negative here, unlike readUnsignedInt.
     */
    public int readInt() throws IOException {
        return (int) readUnsigned(4);
    }

    public long readLong() throws IOException {
        return readUnsigned(8);
    }

    /**
     * Reads an unsigned value of 1, 2, 4 or 8 bytes (an 8-byte value may come out negative).
     */
    public long readUnsigned(int size) throws IOException {
        long value = 0;
        for (int i = 0; i < size; i++) {
            long b = readUnsignedByte();
            if (_byteOrder == ByteOrder.LITTLE_ENDIAN) {
                // The bytes 0x34 0x12 read as 0x1234 little-endian and as 0x3412 big-endian.
                value |= b << (8 * i);
            } else {
                value = (value << 8) | b;
            }
        }
        return value;
    }

    public byte[] readBytes(int length) throws IOException {
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            int count = _stream.read(bytes, read, length - read);
            if (count < 0) {
                throw new EOFException();
            }
            read += count;
        }
        return bytes;
    }

    /**
     * Seven bits per byte, lowest group first, for as long as bit 0x80 is set: 0xE5 0x8E 0x26
     * gives 101 + 14 * 128 + 38 * 16384 = 624485. Groups past bit 63 are read and dropped.
     */
    public long readULEB128() throws IOException {
        long value = 0;
        int shift = 0;
        int b;
        do {
            b = readUnsignedByte();
            if (shift < 64) {
                value |= ((long) (b & 0x7f)) << shift;
            }
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    public long readSLEB128() throws IOException {
        long value = 0;
        int shift = 0;
        int b;
        do {
            b = readUnsignedByte();
            if (shift < 64) {
                value |= ((long) (b & 0x7f)) << shift;
            }
            shift += 7;
        } while ((b & 0x80) != 0);
        // Bit 0x40 of the last byte is the sign: the single byte 0x7f gives 127 | (-1L << 7) = -1.
        if (shift < 64 && (b & 0x40) != 0) {
            value |= -1L << shift;
        }
        return value;
    }

    public String readNullTerminatedString() throws IOException {
        StringBuilder bytes = new StringBuilder();
        int b;
        while ((b = readUnsignedByte()) != 0) {
            // Each byte is kept as a char from 0 to 255, then turned back into the same bytes by
            // ISO-8859-1 and decoded as UTF-8, so multi-byte characters survive.
            bytes.append((char) b);
        }
        return new String(bytes.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    public void close() throws IOException {
        _stream.close();
    }
}
