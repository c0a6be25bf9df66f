/*
 * Wraps a stream in a counting filter and hands that filter to DataInputStream, so every typed
 * read passes through it and position() reports bytes consumed since construction. The filter adds
 * bytes returned by read and skip. mark and reset are disabled in both layers because rewinding
 * would leave the counter wrong.
 */
package com.beltarex.dump.read;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Position data input stream.
 *
 */
class PositionDataInputStream extends DataInputStream {

    /**
     * The same object DataInputStream reads from, so its count matches what callers consumed.
     */
    private final PositionInputStream pin;

    PositionDataInputStream(InputStream in) {
        this(new PositionInputStream(in));
    }

    /**
     * Private so the one counting stream instance is both passed to super and kept for position().
     */
    private PositionDataInputStream(PositionInputStream pin) {
        super(pin);
        this.pin = pin;
    }

    long position() {
        return pin.position();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void mark(int readlimit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException();
    }

    // -------------------------------------------------------------------------------------------
    // Internal classes
    // -------------------------------------------------------------------------------------------

    private static class PositionInputStream extends FilterInputStream {

        /**
         * Counts only bytes taken through this filter, not any read from the wrapped stream
         * beforehand.
         */
        private long pos = 0;

        private PositionInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int read = super.read();
            if (read != -1)
                pos++;
            return read;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // End of stream (-1) adds nothing; a zero-length read adds zero.
            int read = super.read(b, off, len);
            if (read != -1)
                pos += read;
            return read;
        }

        @Override
        public long skip(long n) throws IOException {
            // Adds the count actually skipped, which can be less than n.
            long skip = super.skip(n);
            pos += skip;
            return skip;
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public void mark(int readlimit) {
            throw new UnsupportedOperationException("mark");
        }

        @Override
        public void reset() {
            throw new UnsupportedOperationException("reset");
        }

        long position() {
            return pos;
        }

    }

}
