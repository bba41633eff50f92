package com.quadetra.cmpt.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * File helpers: quiet close, recursive delete and writing bytes to a file.
 */
public class FileUtils {

    /**
     * Closes the stream, ignoring null and any error.
     */
    public static void closeQuietly(Closeable c) {
        if (null != c) {
            try {
                c.close();
            } catch (Throwable t) {
                // ignored.
            }
        }
    }

    /**
     * Deletes a file, or a folder with everything under it; a link is removed, not followed.
     *
     * @return true when nothing is left at the path
     */
    public static boolean delete(File f) {
        if (null == f) {
            return false;
        }
        // A link to a folder also reports as a directory, so links are excluded first and their
        // target's contents are never listed or deleted.
        File[] children = f.isDirectory() && !Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
        if (null != children) {
            for (File child : children) {
                // Results for the children are ignored; the final check on this path shows whether
                // anything was left.
                delete(child);
            }
        }
        // A path that was already gone also counts as success.
        return f.delete() || !f.exists();
    }

    /**
     * @return true when the data was written; false when data is null or the folder is missing
     */
    public static boolean writeBytes(String path, byte[] data) {
        if (null == data) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            // This creates or truncates the file but never creates its parent folders.
            fos = new FileOutputStream(path);
            fos.write(data);
            return true;
        } catch (Throwable e) {
            Logger.e(e);
            return false;
        } finally {
            closeQuietly(fos);
        }
    }
}
