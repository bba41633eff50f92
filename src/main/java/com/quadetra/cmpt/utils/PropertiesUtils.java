/*
 * Loads java.util.Properties from a file path or a system class path resource, saves them to a
 * file, and reads or writes typed values. The loaders and save log any failure and return null or
 * false. The typed getters fall back to the given default (false, 0 or 0L when omitted) when a key
 * is absent, empty or unparsable.
 */
package com.quadetra.cmpt.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

public final class PropertiesUtils {
    private PropertiesUtils() {
    }

    public static Properties loadPropertiesFromFile(String fileName) {
        File f = new File(fileName);
        // A missing file and a read or parse error both give null.
        if (!f.exists()) {
            return null;
        }
        FileInputStream fis = null;
        try {
            Properties p = new Properties();
            fis = new FileInputStream(f);
            p.load(fis);
            return p;
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            FileUtils.closeQuietly(fis);
        }
        return null;
    }

    public static Properties loadPropertiesFromResource(String resName) {
        InputStream is = null;
        try {
            // A missing resource gives a null stream; load throws inside the try and returns null.
            is = ClassLoader.getSystemResourceAsStream(resName);
            Properties p = new Properties();
            p.load(is);
            return p;
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            FileUtils.closeQuietly(is);
        }
        return null;
    }

    public static boolean saveProperties(String fileName, Properties p) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            // store writes "cookies" as a comment line at the top of the file.
            p.store(fos, "cookies");
            return true;
        } catch (Throwable e) {
            Logger.e(e);
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (Throwable e) {
                }
            }
        }

        return false;
    }

    public static boolean getBoolean(Properties config, String key) {
        return getBoolean(config, key, false);
    }

    public static boolean getBoolean(Properties config, String key, boolean def) {
        String v = config.getProperty(key);
        if (!TextUtils.isEmpty(v)) {
            // Case-insensitive prefix test: "TRUE" and "trueish" give true, while any other
            // non-empty value, such as "yes", gives false even when def is true.
            def = v.toLowerCase().startsWith("true");
        }
        return def;
    }

    public static int getInt(Properties config, String key) {
        return getInt(config, key, 0);
    }

    public static int getInt(Properties config, String key, int def) {
        String v = config.getProperty(key);
        if (!TextUtils.isEmpty(v)) {
            try {
                // Values that are not a plain int, such as "abc" or "3000000000", are logged and
                // the default is kept.
                def = Integer.valueOf(v);
            } catch (Throwable e) {
                Logger.e(e);
            }
        }
        return def;
    }

    public static long getLong(Properties config, String key) {
        return getLong(config, key, 0L);
    }

    public static long getLong(Properties config, String key, long def) {
        String v = config.getProperty(key);
        if (!TextUtils.isEmpty(v)) {
            try {
                def = Long.valueOf(v);
            } catch (Throwable e) {
                Logger.e(e);
            }
        }
        return def;
    }

    public static void set(Properties config, String key, int val) {
        config.setProperty(key, String.valueOf(val));
    }

    public static void set(Properties config, String key, long val) {
        config.setProperty(key, String.valueOf(val));
    }

    public static void set(Properties config, String key, boolean val) {
        config.setProperty(key, val ? "true" : "false");
    }

    public static void set(Properties config, String key, String val) {
        // Null is stored as "" because Properties rejects null values; the getters then treat ""
        // as absent and return their default.
        config.setProperty(key, null != val ? val : "");
    }

}
