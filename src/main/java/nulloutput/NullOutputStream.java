package nulloutput;

import java.io.OutputStream;

/** A null output stream discards all data written to it. */
public final class NullOutputStream extends OutputStream {

    /** Creates a stream. */
    public NullOutputStream() {
        // Every write is a no-op that checks no arguments, so even a null array or a bad range
        // does not throw.
        super();
    }

    /**
     * Discards the specified byte.
     *
     * @param   b   A byte.
     */
    @Override
    public final void write(int b) {

        // Do nothing.
    }

    /**
     * Discards the specified bytes.
     *
     * @param   b   The bytes to discard.
     */
    @Override
    public final void write(byte[] b) {

        // Do nothing.
    }

    /**
     * Discards the specified bytes.
     *
     * @param   b       The bytes to discard.
     * @param   offset  The offset of the first byte to discard in b.
     * @param   length  The number of bytes to discard from b.
     */
    @Override
    public final void write(byte[] b, int offset, int length) {

        // Do nothing.
    }
}
