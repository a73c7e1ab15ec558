package app.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import logging.Log;

/**
 * File helpers.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Writes len bytes of data from off into the file, replacing its content. Returns false when
     * the file cannot be written.
     */
    public static boolean writeFile(byte[] data, int off, int len, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, off, len);
            return true;
        } catch (IOException e) {
            Log.logThrowable(e);
            return false;
        }
    }
}
