package app.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text of a string's UTF-8 bytes.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(String s) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
