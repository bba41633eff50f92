/*
 * Runs external commands and gathers their standard output and standard error into a ShellResult.
 * The execute overloads start the process directly, while executes starts "sh", writes each
 * command as a line and then "exit" to its input. Every path goes through doExecute, which reads
 * stdout on the calling thread while stderr is collected on another thread. An optional
 * IShellPrinter can claim lines before they are stored. Failures are logged and give null, and a
 * started process is destroyed once doExecute returns or throws.
 */
package com.quadetra.cmpt.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ShellUtils {

    private static final String TAG = "ShellUtils";

    /**
     * Collects lines, each followed by a newline, until done() removes the last one.
     */
    public static class ShellResult {
        private final StringBuilder mOutSB = new StringBuilder();
        private final StringBuilder mErrSB = new StringBuilder();

        public boolean hasOutput() {
            return 0 < mOutSB.length();
        }

        public String getOutput() {
            return mOutSB.toString();
        }

        public boolean hasErrput() {
            return 0 < mErrSB.length();
        }

        public String getErrput() {
            return mErrSB.toString();
        }

        public void addOutput(String msg) {
            mOutSB.append(msg).append('\n');
        }

        public void addErrput(String msg) {
            mErrSB.append(msg).append('\n');
        }

        /**
         * Cuts the newline left by the last add call, so "a\nb\n" becomes "a\nb". A second call
         * would cut a real character, so doExecute calls it once, at the end.
         */
        public void done() {
            int l = mOutSB.length();
            if (0 < l) {
                mOutSB.setLength(l - 1);
            }

            l = mErrSB.length();
            if (0 < l) {
                mErrSB.setLength(l - 1);
            }
        }
    }

    /**
     * Returning true from either method consumes the line, so it is not stored in the ShellResult.
     */
    public interface IShellPrinter {
        boolean onPrinterOutput(String output);
        boolean onPrinterError(String err);
    }

    /**
     * A null result logs "null" for both streams; otherwise only non-empty streams are logged.
     */
    public static void logger(String tag, String msg, ShellResult shsr) {
        if (null == shsr) {
            Logger.e(tag, msg + " err", "null");
            Logger.e(tag, msg + " out", "null");
            return;
        }

        if (shsr.hasErrput()) {
            Logger.e(tag, msg + " err", shsr.getErrput());
        }

        if (shsr.hasOutput()) {
            Logger.e(tag, msg + " out", shsr.getOutput());
        }
    }

    public static ShellResult execute(String cmd) {
        Process process = null;
        try {
            // Runtime.exec(String) splits cmd on whitespace with no shell, so pipes, redirects and
            // quoting are not interpreted.
            process = Runtime.getRuntime().exec(cmd);
            return doExecute(process, null);
        } catch (Throwable t) {
            Logger.e(t);
        } finally {
            if (null != process) {
                try {
                    // Reached after doExecute has waited for exit, or after a failure, so a child
                    // that was started is not left running.
                    process.destroy();
                } catch (Throwable e) {
                    // ignored
                }
            }
        }
        return null;
    }

    public static ShellResult execute(String[] cmdArgs) {
        return execute(cmdArgs, null);
    }

    public static ShellResult execute(String[] cmdArgs, IShellPrinter callback) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmdArgs);
            return doExecute(process, callback);
        } catch (Throwable t) {
            Logger.e(t);
        } finally {
            if (null != process) {
                try {
                    process.destroy();
                } catch (Throwable e) {
                    // ignored
                }
            }
        }
        return null;
    }

    public static ShellResult executes(String... cmds) {
        Process process = null;
        DataOutputStream dos = null;
        try {
            // All commands share one sh process through its stdin, so effects such as cd or
            // variables carry over to later commands. The final exit ends the shell, so its stdout
            // reaches end of stream.
            process = Runtime.getRuntime().exec("sh");
            dos = new DataOutputStream(process.getOutputStream());
            for (String cmd : cmds) {
                // getBytes() encodes with the platform default charset.
                dos.write(cmd.getBytes());
                dos.writeBytes("\n");
            }
            dos.writeBytes("exit\n");
            dos.flush();
            return doExecute(process, null);
        } catch (Throwable t) {
            Logger.e(t);
        } finally {
            FileUtils.closeQuietly(dos);
            if (null != process) {
                try {
                    process.destroy();
                } catch (Throwable e) {
                    // ignored
                }
            }
        }
        return null;
    }

    private static ShellResult doExecute(Process process, IShellPrinter callback) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // stderr is drained on its own thread while stdout is read, so a full error pipe
            // cannot block the child; its lines are handed on after stdout ends.
            final List<String> errLines = new ArrayList<String>();
            // Reads stderr on its own thread so that a full error pipe cannot stall the child
            // while stdout is read.
            Thread errReader = ExecRunner.printMessage(process.getErrorStream(), new ExecRunner.IExecuteCallback() {
                public void onOutput(String str) {
                }

                public void onError(String str) {
                    errLines.add(str);
                }
            }, true, false);
            ShellResult shsr = new ShellResult();
            String line;
            while (null != (line = br.readLine())) {
                if (null != callback && callback.onPrinterOutput(line)) {
                    continue;
                }
                shsr.addOutput(line);
            }

            // After join, errLines is complete and no longer written by the reader thread, so the
            // plain ArrayList can be read here.
            errReader.join();
            for (String errLine : errLines) {
                if (null != callback && callback.onPrinterError(errLine)) {
                    continue;
                }
                shsr.addErrput(errLine);
            }
            // Both streams have ended by now; the exit value is not kept in the result.
            process.waitFor();
            shsr.done();
            return shsr;
        } catch (Throwable t) {
            Logger.e(t);
        } finally {
            FileUtils.closeQuietly(br);
        }
        // Null means the run failed, as distinct from an empty ShellResult.
        return null;
    }

}
