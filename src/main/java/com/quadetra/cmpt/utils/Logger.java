/*
 * Process-wide static logger. sLevel is a bit mask of levels set by one of the init methods.
 * Output goes to an ILoggerInterface installed with setLogger if there is one, else to the
 * PrintStream kept by the first init, else nowhere, except that exceptions then fall back to
 * printStackTrace. d, i, w, e and trace filter by sLevel before log routes the message, and
 * formatStringForStream builds the stream line. The class also offers level-gated assertions,
 * stack trace text and a hex dump written through d.
 */
package com.quadetra.cmpt.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    public static final int NONE = 0;
    public static final int ASSERT = 0x1;
    public static final int ERROR = 0x10;
    public static final int WARN = 0x20;
    public static final int INFO = 0x40;
    public static final int DEBUG = 0x80;
    public static final int TRACE = 0x100;
    /**
     * RELEASE is 0x30, DEVELOP 0xF1 and ALL 0x1F1; only DEVELOP and ALL include ASSERT.
     */
    public static final int RELEASE = ERROR | WARN;
    public static final int DEVELOP = RELEASE | INFO | DEBUG | ASSERT;
    public static final int ALL = DEVELOP | TRACE;

    /**
     * This default passes the level checks, but until an init or setLogger call there is no sink,
     * so d, i, w and e print nothing.
     */
    private static int sLevel = DEVELOP;

    private static String sPid = null;
    private static PrintStream sStream = null;
    private static DateFormat sDateFormat = null;

    private static ILoggerInterface sLoggerInterface = null;

    public static void initWithSysErr(int level) {
        init(level, System.err);
    }

    public static void initWithSysOut(int level) {
        init(level, System.out);
    }

    public static interface ILoggerInterface {
        void d(String tag, String message);

        void i(String tag, String message);

        void w(String tag, String message);

        void e(String tag, String message);

        void e(String tag, Throwable error);
    }

    public static void setLogger(ILoggerInterface cb) {
        sLoggerInterface = cb;
    }

    public static void initWithPath(int level, String path) {
        DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss.SSS");
        String dateText = fmt.format(new Date());
        // Example: path "logs" becomes logs, the separator, the timestamp and ".log", so each call
        // opens a new file named after the current time.
        if (path.endsWith(File.separator)) {
            initWithFile(level, path + dateText + ".log");
        } else {
            initWithFile(level, path + File.separator + dateText + ".log");
        }
    }

    public static void initWithFile(int level, String fileName) {
        try {
            // init keeps only the first stream it is given. A stream it does not adopt, because
            // one was already set or the level is 0 or below, is closed here. If opening the file
            // fails, System.err is offered instead.
            PrintStream ps = new PrintStream(new FileOutputStream(fileName));
            init(level, ps);
            if (ps != sStream) {
                ps.close();
            }
        } catch (Throwable e) {
            init(level, System.err);
        }
    }

    private static void init(int level, PrintStream ps) {
        sLevel = level;
        // A level of 0 or below is stored and turns off every level check and assertion, but no
        // stream, date format or pid is set up.
        if (sLevel <= 0) {
            return;
        }

        try {
            if (null == sDateFormat) {
                sDateFormat = new SimpleDateFormat("MM/dd HH:mm:ss:SSS");
            }

            if (null == sPid) {
                String name = ManagementFactory.getRuntimeMXBean().getName();
                // Takes the part of the runtime name before '@', which in the usual pid@host form
                // is the process id.
                String pid = name.substring(0, name.indexOf('@'));
                if (!TextUtils.isEmpty(pid)) {
                    sPid = pid;
                }
            }
            // Later init calls change the level but never replace the first stream.
            if (null == sStream) {
                sStream = ps;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * These queries test single bits, unlike the logging methods below, which compare the level
     * numerically.
     */
    public static boolean isInfo() {
        return 0 != (sLevel & INFO);
    }

    public static boolean isDebug() {
        return 0 != (sLevel & DEBUG);
    }

    public static boolean isWarn() {
        return 0 != (sLevel & WARN);
    }

    public static boolean isError() {
        return 0 != (sLevel & ERROR);
    }

    public static void trace(String tag, String... message) {
        // The comparison is numeric, not by bit. With DEVELOP (0xF1), DEBUG 0x80 passes but TRACE
        // 0x100 does not. With RELEASE (0x30), only WARN and ERROR pass.
        if (TRACE <= sLevel) {
            log(TRACE, tag, message);
        }
    }

    public static void traceEnter(String tag, String message) {
        if (TRACE <= sLevel) {
            log(TRACE, tag, new String[]{message, ">>>"});
        }
    }

    public static void traceLeave(String tag, String message) {
        if (TRACE <= sLevel) {
            log(TRACE, tag, new String[]{message, "<<<"});
        }
    }

    public static void d(String tag, String... message) {
        if (DEBUG <= sLevel) {
            log(DEBUG, tag, message);
        }
    }

    public static void i(String tag, String... message) {
        if (INFO <= sLevel) {
            log(INFO, tag, message);
        }
    }

    public static void w(String tag, String... message) {
        if (WARN <= sLevel) {
            log(WARN, tag, message);
        }
    }

    public static void e(String tag, String... messages) {
        if (ERROR <= sLevel) {
            log(ERROR, tag, messages);
        }
    }

    /**
     * Exception logging ignores sLevel. It goes to the interface, else to the stream as message
     * plus frames, else to printStackTrace.
     */
    public static void e(Throwable e) {
        e("", e);
    }

    public static void e(String tag, Throwable e) {
        if (null != sLoggerInterface) {
            sLoggerInterface.e(tag, e);
        } else if (null != sStream) {
            sStream.println(getStackTrace(e));
        } else {
            e.printStackTrace();
        }
    }


    public static void assertTrue(boolean condition) {
        // Assertions throw only while the ASSERT bit is set, so under RELEASE they do nothing.
        if (0 != (sLevel & ASSERT)) {
            if (!condition)
                throw new AssertionError();
        }
    }

    public static void assertEquals(int left, int right) {
        if (0 != (sLevel & ASSERT)) {
            if (left != right)
                throw new AssertionError();
        }
    }

    public static void assertEquals(boolean left, boolean right) {
        if (0 != (sLevel & ASSERT)) {
            if (left != right)
                throw new AssertionError();
        }
    }

    public static void assertEquals(long left, long right) {
        if (0 != (sLevel & ASSERT)) {
            if (left != right)
                throw new AssertionError();
        }
    }

    public static void assertEquals(String left, String right) {
        if (0 != (sLevel & ASSERT)) {
            if (!TextUtils.equals(left, right))
                throw new AssertionError();
        }
    }

    private static void log(int level, String tag, String[] messages) {
        // The interface has no trace entry, so TRACE goes to i and DEBUG or any other level to d;
        // messages are joined with newlines. With neither sink set, the message is dropped.
        if (null != sLoggerInterface) {
            String s = TextUtils.join("\n", messages);
            switch (level) {
                case TRACE:
                case INFO:
                    sLoggerInterface.i(tag, s);
                    break;
                case ERROR:
                    sLoggerInterface.e(tag, s);
                    break;
                case WARN:
                    sLoggerInterface.w(tag, s);
                    break;
                default:
                    sLoggerInterface.d(tag, s);
            }
        } else if (null != sStream) {
            String s = formatStringForStream(level, tag, messages);
            sStream.println(s);
        }
    }

    private static String formatStringForStream(int level, String tag, String[] messages) {
        StringBuilder sb = new StringBuilder();
        if (null != sDateFormat) {
            Date now = new Date();
            String dateText;
            // SimpleDateFormat keeps internal state and is not thread-safe, so the shared instance
            // is locked while formatting.
            synchronized (sDateFormat) {
                dateText = sDateFormat.format(now);
            }
            sb.append(dateText);
            sb.append(' ');
        }
        if (null != sPid) {
            sb.append(sPid);
            sb.append(' ');
        }

        // Line layout: date, pid, thread id with the name in brackets, a space and a tab, the
        // level letter, the tag, then each message after a space.
        Thread thd = Thread.currentThread();
        sb.append(thd.getId());
        sb.append('[');
        sb.append(thd.getName());
        sb.append(']');
        sb.append(' ');

        sb.append('\t');
        switch (level) {
            case Logger.INFO:
                sb.append('I');
                break;
            case Logger.DEBUG:
                sb.append('D');
                break;
            case Logger.WARN:
                sb.append('W');
                break;
            case Logger.ERROR:
                sb.append('E');
                break;
            case Logger.TRACE:
                sb.append('T');
                break;
            default:
                sb.append('D');
        }

        sb.append(' ');
        sb.append(tag);
        if (null != messages) {
            for (String msg : messages) {
                sb.append(' ');
                sb.append(msg);
            }
        }
        return sb.toString();
    }

    public static String getStackTrace() {
        return getStackTrace(Thread.currentThread().getStackTrace());
    }

    public static String getStackTrace(Throwable e) {
        StringBuilder sb = new StringBuilder();
        // Only the message and this throwable's own frames are written; the cause chain is not
        // followed.
        sb.append(e.getMessage()).append('\n');
        getStackTrace(e.getStackTrace(), sb);
        return sb.toString();
    }

    public static String getStackTrace(StackTraceElement[] elements) {
        StringBuilder sb = new StringBuilder();
        getStackTrace(elements, sb);
        return sb.toString();
    }

    private static void getStackTrace(StackTraceElement[] elements, StringBuilder sb) {
        for (StackTraceElement item : elements) {
            // Native frames are skipped; each other frame is written as class.method(file:line) on
            // its own line.
            if (item.isNativeMethod()) {
                continue;
            }

            sb.append(item.getClassName());
            sb.append('.');
            sb.append(item.getMethodName());
            sb.append('(');
            sb.append(item.getFileName());
            sb.append(':');
            sb.append(item.getLineNumber());
            sb.append(')');
            sb.append('\n');
        }
    }

    /**
     * Logs rows of 16 bytes through d. Each row starts with the 8-digit hex index into data, has
     * an extra space after every 8th byte, and ends with a column showing printable ASCII
     * (0x20-0x7E) bytes and '.' for the rest. For len 20, the first row is emitted when count
     * reaches 16; the second holds 4 bytes, is padded by 12 blanks and is written after the loop.
     */
    public static void hexDump(byte[] data, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        StringBuilder charValues = new StringBuilder();
        for (int j = 0, count = 0; j < len; j++, count++, offset++) {
            if (count % 16 == 0) {
                if (count > 0) {
                    sb.append("  ").append(charValues.toString());
                    Logger.d("dump", sb.toString());
                    sb.setLength(0);
                    charValues.setLength(0);
                }
                sb.append(String.format("%08x: ", offset));
            }
            sb.append(String.format("%02x ", data[offset]));
            if (0x20 <= data[offset] && data[offset] <= 0x7E) {
                charValues.append((char)data[offset]);
            } else {
                charValues.append('.');
            }

            if (0 == (count + 1) % 8) {
                sb.append(" ");
            }
            // pad a partial last row so the character column lines up
            if (count + 1 == len && 0 != (count + 1) % 16) {
                int remainingCount = 16 - (count + 1) % 16;
                for (int i = 0; i < remainingCount; i++) {
                    sb.append("   ");
                    if (i == 7) {
                        sb.append(" ");
                    }
                }
            }
        }

        // The final row, full or partial, is written here, since the loop writes a row only when
        // the next one starts.
        if (0 < sb.length()) {
            sb.append("   ").append(charValues.toString());
            Logger.d("dump", sb.toString());
        }
    }


}
