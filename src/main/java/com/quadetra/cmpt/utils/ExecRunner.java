/*
 * Runs an external command as a child process and returns its exit code, or -9 if starting,
 * reading or waiting throws. Standard output and standard error are each drained line by line on
 * their own thread, which passes each line to an IExecuteCallback or to System.out. Both threads
 * are joined before waitFor, so every line has been delivered when the method returns. The aapt
 * and zipalign helpers only build argument arrays for the boolean variant.
 */
package com.quadetra.cmpt.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;

public class ExecRunner {
    private static final String TAG = ExecRunner.class.getSimpleName();

    /**
     * Receives each line without its terminator: onOutput for standard output, onError for
     * standard error. It is called from the reader threads, not the caller's thread.
     */
    public interface IExecuteCallback {
        void onOutput(String str);
        void onError(String str);
    }

    public static int runTimeExec(String[] cmdArr, final IExecuteCallback cb) {
        Process proc = null;
        try {
            if (Logger.isDebug()) {
                Logger.d(TAG, "cmd: " + Arrays.toString(cmdArr));
            }
            proc = Runtime.getRuntime().exec(cmdArr);

            // Both streams are read at once because a child that fills either pipe blocks until it
            // is read, which would stall waitFor.
            Thread tout = printMessage(proc.getInputStream(), cb, false, false);
            Thread terr = printMessage(proc.getErrorStream(), cb, true, false);
            try {
                tout.join();
            } catch (InterruptedException e) {
            }

            try {
                terr.join();
            } catch (InterruptedException e) {
            }

            return proc.waitFor();
        } catch (Throwable e) {
            Logger.e(e);
            return -9;
        } finally {
            // On the normal path the process has already exited; after an exception it is killed
            // here.
            if (null != proc) {
                proc.destroy();
            }
        }
    }

    /**
     * Same flow as the callback variant, but lines are echoed to System.out only when isPrint is
     * set; otherwise they are read and discarded.
     */
    public static int runTimeExec(String[] cmdArr, boolean isPrint) {
        Process proc = null;
        try {
            if (Logger.isDebug()) {
                Logger.d(TAG, "cmd: " + Arrays.toString(cmdArr));
            }

            proc = Runtime.getRuntime().exec(cmdArr);

            Thread tout = printMessage(proc.getInputStream(), null, false, isPrint);
            Thread terr = printMessage(proc.getErrorStream(), null, true, isPrint);
            try {
                tout.join();
            } catch (InterruptedException e) {
            }

            try {
                terr.join();
            } catch (InterruptedException e) {
            }

            return proc.waitFor();

        } catch (Throwable e) {
            Logger.e(e);
            return -9;
        } finally {
            if (null != proc) {
                proc.destroy();
            }
        }
    }

    /**
     * The reader thread is already started when it is returned, so the caller only needs to join
     * it.
     */
    public static Thread printMessage(final InputStream input, final IExecuteCallback cb, final boolean isError, final boolean isPrint) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Reader reader = new InputStreamReader(input);
                BufferedReader bf = new BufferedReader(reader);
                String line;
                try {
                    while ((line = bf.readLine()) != null) {
                        if (null != cb) {
                            if (isError) {
                                cb.onError(line);
                            } else {
                                cb.onOutput(line);
                            }
                        }
                        if (isPrint) {
                            System.out.println(line);
                        }
                    }
                } catch (Throwable e) {
                    Logger.e(e);
                } finally {
                    FileUtils.closeQuietly(reader);
                    FileUtils.closeQuietly(bf);
                }
            }
        };
        thread.start();
        return thread;
    }

    public static int aaptAddFileToApk(String aaptPath, String destApkPath, String filePath, String zipFilePath) {
        try {
            String[] cmdArr = new String[]{aaptPath, "add", destApkPath, filePath, zipFilePath};
            return runTimeExec(cmdArr, false);
        } catch (Throwable e) {
            Logger.e(e);
            return -9;
        }
    }

    public static int aaptRemoveFileFromApk(String aaptPath, String destApkPath, String zipFilePath) {
        try {
            String[] cmdArr = new String[]{aaptPath, "remove", destApkPath, zipFilePath};
            return runTimeExec(cmdArr, false);
        } catch (Throwable e) {
            Logger.e(e);
            return -9;
        }
    }

    public static int zipAlignApk(String zipAlignPath, String oriApkPath, String destApkPath) {
        try {
            // -v gives verbose output and 4 aligns uncompressed entries to 4-byte boundaries; the
            // aligned copy is written to destApkPath.
            String[] cmdArr = new String[]{zipAlignPath, "-v", "4", oriApkPath, destApkPath};
            return runTimeExec(cmdArr, false);
        } catch (Throwable e) {
            Logger.e(e);
            return -9;
        }
    }
}
