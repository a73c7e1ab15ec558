package smtp;

import java.io.IOException;

/**
 * Represents an error during SMTP communication, or when SMTP forbids an operation.
 */
public final class SmtpException extends IOException {

    /** Initializes an exception. */
    public SmtpException() {
        // Thrown for a rejected reply when debug is off, so it carries no message.
        super();
    }

    /**
     * Initializes an exception.
     *
     * @param   message     The message with which to initialize the exception.
     */
    public SmtpException(String message) {
        super(message);
    }
}
