package com.quadetra.cmpt.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtracter {

    public interface IZipExtracter {

        /**
         * start extract a file from zip file.
         *
         * @param fileName zip file relative name.
         *
         * @return the name to extract to; null stops extracting, an empty name skips the entry.
         */
        String onExtractStart(String fileName);

        /**
         * end extract a file from zip file.
         *
         * @param fileName       zip file relative name.
         * @param extractedFile  extracted file.
         */
        void onExtractEnd(String fileName, File extractedFile);
        void onError(int errId, Throwable throwable);
    }

    /**
     * extracting a specially zip file.
     *
     * @param zFile      the zip file.
     * @param tarPath    the target path of the zip file.
     * @param observer   a callback of IZipExtracter.
     *
     * @return 0 on success, -10 on error.
     */
    public static int extract(String zFile, String tarPath, IZipExtracter observer) {
        if (TextUtils.isEmpty(zFile)
                || TextUtils.isEmpty(tarPath)
                || null == observer) {
            // Bad arguments throw before the zip is opened and are not reported through onError.
            throw new IllegalArgumentException("");
        }

        ZipFile zf = null;
        int ret = 0;
        try {
            zf = new ZipFile(new File(zFile));
            // One buffer is shared by every entry.
            byte[] buffer = new byte[4096];
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                // Directory entries are skipped; the parent directories of each file are created
                // below instead.
                if (null == ze || ze.isDirectory()) {
                    continue;
                }

                String name = ze.getName();
                // skip entries that could escape the target path
                if (TextUtils.isEmpty(name) || 0 <= name.indexOf("..")) {
                    continue;
                }

                if (null == (name = observer.onExtractStart(name))) {
                    // Stopping through null still returns 0, and files extracted so far remain.
                    break;
                }

                if (name.length() <= 0) {
                    continue;
                }
                File file = new File(tarPath + File.separator + name);
                File fileDir = file.getParentFile();
                // The result of mkdirs is ignored. If it fails, opening the output file throws and
                // the whole extraction reports -10.
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                s2f(zf.getInputStream(ze), file, buffer);
                observer.onExtractEnd(name, file);
            }
        } catch (Throwable t) {
            // Any failure, including one thrown by an observer callback, ends extraction at that
            // entry. Files already written stay in place.
            ret = -10;
            observer.onError(ret, t);
        } finally {
            if (null != zf) {
                try {
                    zf.close();
                } catch (Throwable t) {
                    // ignored.
                }
            }
        }
        return ret;
    }

    private static void s2f(InputStream is, File f, byte[] buffer) throws Exception {
        FileChannel fc = null;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(f);
            fc = os.getChannel();
            if (null == buffer) {
                buffer = new byte[4096];
            }

            int len;
            // Copying stops once read returns 0 or -1.
            while (0 < (len = is.read(buffer))) {
                fc.write(ByteBuffer.wrap(buffer, 0, len));
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        } finally {
            FileUtils.closeQuietly(fc);
            FileUtils.closeQuietly(os);
            // The entry's input stream is closed here, so each stream taken from the ZipFile is
            // consumed and closed once.
            FileUtils.closeQuietly(is);
        }
    }

    private static void close(Closeable c) {
        if (null != c) {
            try {
                c.close();
            } catch (Throwable t) {
                // ignored.
            }
        }
    }
}
