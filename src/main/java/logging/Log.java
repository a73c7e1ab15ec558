package logging;

import java.io.PrintStream;

/**
 * Logs information about the current program's execution (such as exceptions that occur, or
 * progress information) to standard output or standard error, prefixed with the caller's class
 * name.
 *
 * <p>Logging can be disabled entirely by setting the corresponding system property.
 */
public final class Log {
    /**
     * Set once at class load; any value of the property disables all output.
     */
    private static boolean enabled;
    private static final CallerResolver resolver;

    static {
        // Logging is disabled when the system property is set.
        enabled = System.getProperty("jalrerio.nodebug") == null;
        resolver = new CallerResolver();
    }

    /**
     * Must be called directly from info, error or logThrowable, because the resolver assumes
     * exactly two Log frames on the stack.
     */
    private static void write(PrintStream s, String message, Throwable e) {
        if (enabled) {
            String source = resolver.getCallerClassName();
            s.print(source + ": ");

            if (message != null) {
                s.println(message);
            }

            // With no message, the stack trace starts on the same line as the caller prefix.
            if (e != null) {
                e.printStackTrace(s);
            }
        }
    }

    /**
     * Logs an information message.
     *
     * @param   s           The message to log.
     */
    public static void info(String s) {
        write(System.out, s, null);
    }

    /**
     * Logs an error message.
     *
     * @param   s           The message to log.
     */
    public static void error(String s) {
        write(System.err, s, null);
    }

    /**
     * Logs an error.
     *
     * @param   e           The error.
     */
    public static void logThrowable(Throwable e) {
        write(System.err, null, e);
    }
}
