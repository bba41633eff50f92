/*
 * Static helpers: emptiness checks, file removal and chmod that run shell commands through
 * ShellUtils, recursive POSIX permission setting, a two-part string fingerprint, and host OS and
 * CPU detection. unique computes the fingerprint, which uniqueLong and uniqueString repackage. The
 * four OS queries share sOsFlag, which getOSFlag fills on first use.
 */
package com.quadetra.cmpt.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

public class CmnUtils {
    private static final String TAG = CmnUtils.class.getSimpleName();

    /**
     * True for null, an empty Collection or an empty CharSequence; every other type, including a
     * Map or an array, counts as non-empty.
     */
    public static boolean isEmpty(Object obj) {
        if (null == obj) {
            return true;
        } else if (obj instanceof Collection<?>) {
            return ((Collection<?>) obj).size() <= 0;
        } else {
            if (obj instanceof CharSequence) {
                return ((CharSequence) obj).length() <= 0;
            }
        }
        return false;
    }

    public static boolean chmod(int mode, String path) {
        // Runs chmod -R with the mode's decimal digits, so a caller wanting rwxr-xr-x passes the
        // int 755, which chmod then reads as octal. Any returned ShellResult counts as success;
        // its output is only logged.
        String cmds[] = {"chmod", "-R", String.valueOf(mode), path};
        ShellUtils.ShellResult shsr = ShellUtils.execute(cmds);
        if (null == shsr) {
            return false;
        } else {
            if (shsr.hasOutput()) {
                Logger.d(TAG, "chmod", shsr.getOutput());
            }
            return true;
        }
    }


    /**
     * 安全删除文件和文件件
     */
    public static boolean safeRemove(File f) {
        // The shell rm -rf runs only when the Java delete left something behind; the result is
        // whether the file is gone afterwards.
        FileUtils.delete(f);
        if (f.exists()) {
            String cmds[] = {"rm", "-rf", f.getAbsolutePath()};
            ShellUtils.execute(cmds);
            return !f.exists();
        }
        return true;
    }

    public static class PairItem {
        final Integer first;
        final Integer second;

        public PairItem(Integer f, Integer s) {
            first = f;
            second = s;
        }

    }

    /**
     * Null or empty input gives null; the bytes come from the platform default charset.
     */
    public static PairItem unique(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        int hash = 0;
        byte[] val = str.getBytes();

        for (int i = 0; i < val.length; i++) {
            // Each step shifts in the next (signed) byte; the two xors then fold the top four bits
            // into bits 4-7 and clear them, so hash always stays below 2^28. Example "ab": 0x61,
            // then 0x610 + 0x62 = 0x672.
            hash = (hash << 4) + val[i];
            int f = (hash & 0xF0000000);
            hash ^= f;
            hash ^= f >>> 24;
        }
        // The second value packs the first byte into bits 0-7, the middle byte into bits 6-13
        // (overlapping, ORed), the last byte into bits 12-19 and the length from bit 20. For "ab":
        // 0x61 | 0x1880 | 0x62000 | 0x200000 = 0x2638E1, so uniqueString("ab") gives
        // "00000672002638e1".
        int f = (val[0] & 0xFF) | ((val[val.length >> 1] & 0xFF) << 6) | ((val[val.length - 1] & 0xFF) << 12) | (val.length << 20);

        return new PairItem(hash, f);
    }

    /**
     * Returns 0 for empty input. first is in the high word and second in the low word.
     */
    public static long uniqueLong(String str) {
        long v = 0;
        PairItem p = unique(str);
        if (null != p) {
            v = p.first.intValue();
            v <<= 32;
            // The mask stops sign extension of a negative second value from overwriting the high
            // word.
            v |= p.second.intValue() & 0xFFFFFFFFL;
        }
        return v;
    }

    /**
     * Each half is printed as 8 hex digits.
     */
    public static String uniqueString(String str) {
        PairItem p = unique(str);
        if (null != p) {
            return String.format("%08x%08x", p.first, p.second);
        }
        return null;
    }

    /**
     * 获取操作系统类型
     */
    private static int sOsFlag = 0;
    private final static int OS_MAC = 0x01;
    private final static int OS_WIN = 0x02;
    private final static int OS_LINUX = 0x04;
    private final static int OS_ARM = 0x08;
    private final static int OS_64 = 0x10;

    public static boolean isOsWindows() {
        getOSFlag();
        return 0 != (sOsFlag & OS_WIN);
    }

    public static boolean isOsMac() {
        getOSFlag();
        return 0 != (sOsFlag & OS_MAC);
    }

    public static boolean isArmCPU() {
        getOSFlag();
        return 0 != (sOsFlag & OS_ARM);
    }

    public static boolean isOS64() {
        getOSFlag();
        return 0 != (sOsFlag & OS_64);
    }

    /**
     * Computed once and cached in sOsFlag; every os.name that is not mac or win falls into the
     * Linux branch. The CPU bits come from os.arch.
     */
    private static void getOSFlag() {
        if (0 == sOsFlag) {
            String os = System.getProperty("os.name").toLowerCase();
            if (os.startsWith("mac")) {
                sOsFlag |= OS_MAC;
            } else if (os.startsWith("win")) {
                sOsFlag |= OS_WIN;
            } else {
                sOsFlag |= OS_LINUX;
            }
            String arch = System.getProperty("os.arch").toLowerCase();
            if (arch.startsWith("arm") || arch.startsWith("aarch")) {
                sOsFlag |= OS_ARM;
            }
            if (arch.contains("64")) {
                sOsFlag |= OS_64;
            }
        }
    }

    /**
     * For each regular file under _path, recursively, adds owner rwx and group/other r-x to the
     * existing bits. A file therefore ends with at least mode 755 and keeps extra bits such as
     * group write. Directories are left as they are.
     */
    public static void ensureFilePermissions(String _path) {
        try (Stream<Path> walk = Files.walk(Paths.get(_path))) {
            walk.filter(file -> Files.isRegularFile(file)).forEach(path -> {
                try {
                    Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path);
                    permissions.add(PosixFilePermission.OWNER_EXECUTE);
                    permissions.add(PosixFilePermission.OWNER_WRITE);
                    permissions.add(PosixFilePermission.OWNER_READ);
                    permissions.add(PosixFilePermission.GROUP_EXECUTE);
                    permissions.add(PosixFilePermission.GROUP_READ);
                    permissions.add(PosixFilePermission.OTHERS_EXECUTE);
                    permissions.add(PosixFilePermission.OTHERS_READ);
                    Files.setPosixFilePermissions(path, permissions);
                } catch (Throwable e1) {
                    Logger.e(e1);
                }
            });
        } catch (Throwable e) {
            Logger.e(e);
        }
    }

    /**
     * Returns the value of the {@code long} argument,
     * throwing an exception if the value overflows an {@code int}.
     *
     * @param value the long value
     * @return the argument as an int
     * @throws ArithmeticException if the {@code argument} overflows an int
     */
    public static int toIntExact(long value) {
        // The cast round-trip differs only when the value is outside int range; for example 2^31
        // casts to -2^31.
        if ((int)value != value) {
            throw new ArithmeticException("integer overflow");
        }
        return (int)value;
    }

}
