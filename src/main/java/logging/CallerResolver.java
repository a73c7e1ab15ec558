package logging;

/**
 * A custom {@code SecurityManager} that exploits the {@code getClassContext} method to determine the
 * caller of the {@code Log} class.
 */
final class CallerResolver extends SecurityManager {
    CallerResolver() {
        super();
    }

    /**
     * Returns the simple name of the caller of the {@code Log} class.
     *
     * @return  The logging class's immediate ancestor's simple name.
     */
    final String getCallerClassName() {
        Class[] classContext = getClassContext();

        // Frames 0 to 2 are this method, Log.write and the public Log method, so index 3 is the
        // caller.
        if (classContext.length <= 3) {
            return "Unknown";
        }

        // Take the immediate parent of the Log class.
        String name = classContext[3].getName();
        int lastDot = name.lastIndexOf(".");

        if (lastDot != -1) {
            // Keeps the text after the last dot, so nested classes stay as Outer$Inner.
            name = name.substring(lastDot + 1);
        }

        return name;
    }
}
