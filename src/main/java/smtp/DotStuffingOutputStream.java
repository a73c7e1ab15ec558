package smtp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Does the dot-stuffing required by SMTP and turns bare LFs into CRLFs. */
final class DotStuffingOutputStream extends FilterOutputStream {
    private byte[] buffer;
    /**
     * The last byte passed through, used to detect line starts and bare LFs across calls.
     */
    private int lastByte;

    /**
     * Prepares to write filtered data to an underlying output stream.
     *
     * @param   out         The underlying output stream.
     */
    public DotStuffingOutputStream(OutputStream out) {
        super(out);

        this.buffer = new byte[1024];

        // Set the last byte so that writing the message starts on a new line (for the dot-stuffing).
        this.lastByte = '\n';
    }

    @Override
    public final void write(int b) throws IOException {
        // A dot at the start of a line is doubled, so the body can never produce a lone "." line
        // that ends the data.
        if (b == '.' && lastByte == '\n') {
            out.write('.');
        }
        else if (b == '\n' && lastByte != '\r') {
            out.write('\r');
        }

        out.write(b);
        lastByte = b;
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        byte current;
        int bytesInBuffer = 0;

        // Each pass takes at most 512 input bytes, and 512 times 2 is 1024, the buffer size.
        for (; len-- > 0; ) {
            if ((current = b[off++]) == '.' && lastByte == '\n') {
                buffer[bytesInBuffer++] = '.';
            }
            else if (current == '\n' && lastByte != '\r') {
                buffer[bytesInBuffer++] = '\r';
            }

            buffer[bytesInBuffer++] = current;

            // Copy up to 511 more bytes; each may expand to two, so the buffer cannot overflow.
            int bytesToCopy = len < 511 ? len : 511;
            len -= bytesToCopy;

            for (; bytesToCopy-- > 0;) {
                // The previous byte is the last buffer entry, which always exists at this point.
                if ((current = b[off++]) == '.' && buffer[bytesInBuffer - 1] == '\n') {
                    buffer[bytesInBuffer++] = '.';
                }
                else if (current == '\n' && buffer[bytesInBuffer - 1] != '\r') {
                    buffer[bytesInBuffer++] = '\r';
                }

                buffer[bytesInBuffer++] = current;
            }

            if (bytesInBuffer > 0) {
                out.write(buffer, 0, bytesInBuffer);
                // Keep the last input byte so the next chunk or call knows whether it is at a line
                // start.
                lastByte = current;
                bytesInBuffer = 0;
            }
        }
    }

    @Override
    public final void close() throws IOException {
        // Only flushes, so the socket stays open for the closing dot and QUIT.
        flush();
    }
}
