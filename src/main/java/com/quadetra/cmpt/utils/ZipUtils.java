/*
 * Packs folders and files into ZIP archives and extracts archives, either by running external 7z
 * and zip commands through ShellUtils or with java.util.zip. The zip methods open a
 * ZipOutputStream at best compression and pass each source to the recursive zipFile, which names
 * each entry by cutting a base path off its absolute path. The extract methods walk the entries of
 * a ZipFile, check each output path against the target folder with isInsideDir, create parent
 * folders, then copy the bytes through unzipStreamToFile. All public methods except the filtered
 * unzip log errors and return false; that one lets IOException reach the caller.
 */
package com.quadetra.cmpt.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    private static final String TAG = "ZipUtils";

    /**
     * Used both as the copy buffer length and as the size of the buffered streams.
     */
    public static final int BUFFER_SIZE = 1024 * 4;

    public static boolean un7zByCmd(String bin7z, String zipFile,
            String path) {

        File outFile = new File(path);
        // The target is cleared first, so the existence check at the end reflects what the command
        // produced.
        CmnUtils.safeRemove(outFile);
        // Standard 7-Zip switches: x extracts with full paths, -bd turns off the progress
        // indicator, -y answers yes to every prompt, and -o sets the output folder, written with
        // no space after it.
        String[] cmds = {bin7z, "x", "-bd", "-y", "-o" + path, zipFile};
        ShellUtils.ShellResult shsr = ShellUtils.execute(cmds);
        if (null == shsr) {
            return false;
        }
        if (shsr.hasOutput()) {
            Logger.d(TAG, "un7zByCmd", shsr.getOutput());
        }
        // The command's output is only logged; success is judged only by whether the output path
        // exists afterwards.
        return outFile.exists();
    }

    public static boolean zipByCmd(String zipFile, String path) {

        boolean ok = true;
        FileUtils.delete(new File(zipFile));
        // zip is given "*" after the cd, so entry names are relative to path; this relies on the
        // cd still applying when zip runs.
        ShellUtils.ShellResult shsr = ShellUtils.executes(String.format("cd \"%s\"",
                path), String.format("zip -qr \"%s\" *", zipFile));
        if (null == shsr) {
            return false;
        }
        // With -q, zip prints nothing on normal success, so any output at all is treated as
        // failure.
        if (shsr.hasOutput()) {
            Logger.d(TAG, "zipByCmd", shsr.getOutput());
            ok = false;
        }

        return ok;
    }

    public static boolean zip(String sourceDir, String zipFile) {

        boolean ok = true;
        ZipOutputStream os = null;
        try {
            os = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            // Deflater.BEST_COMPRESSION is level 9, which is slower but gives the smallest output.
            os.setLevel(Deflater.BEST_COMPRESSION);// 设置最高压缩级别
            File file = new File(sourceDir);
            // Using sourceDir itself as the base path gives entries relative to it, with no entry
            // for the folder itself: for sourceDir /data/a, the file /data/a/b/c.txt becomes the
            // entries "b/" and "b/c.txt".
            zipFile(file, file.getAbsolutePath(), os);

        } catch (Throwable e) {
            Logger.e(e);
            ok = false;
        } finally {
            FileUtils.closeQuietly(os);
        }
        return ok;
    }

    public static boolean zip(File[] sourceFiles, File zipFile) {

        boolean ok = true;
        ZipOutputStream os = null;
        try {
            os = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            os.setLevel(Deflater.BEST_COMPRESSION);// 设置最高压缩级别

            for (File sourceFile : sourceFiles) {
                // Each file is named relative to its own absolute parent, so it appears at the top
                // level of the archive. Two sources with the same name in different folders give
                // duplicate entry names, and zip fails.
                zipFile(sourceFile, sourceFile.getAbsoluteFile().getParentFile().getAbsolutePath(), os);
            }

        } catch (Throwable e) {
            Logger.e(e);
            ok = false;
        } finally {
            FileUtils.closeQuietly(os);
        }
        return ok;
    }

    /**
     * Writes one entry per file and folder under source, recursing into subfolders with the same
     * basePath. Each name is the absolute path with basePath and the following separator removed.
     * A folder entry ends in File.separator, which marks it as a directory.
     */
    private static void zipFile(File source, String basePath,
            ZipOutputStream zos) throws IOException {
        InputStream bis = null;
        File[] files = null;
        String pathName;
        byte[] buf = new byte[BUFFER_SIZE];
        int length;

        files = source.isDirectory() ? source.listFiles() : new File[]{source};
        for (File file : files) {
            try {
                if (file.isDirectory()) {
                    // bis lives across loop iterations; clearing it stops the finally block from
                    // closing the previous file's stream again.
                    bis = null;
                    pathName = file.getAbsolutePath().substring(basePath.length() + 1) + File.separator;
                    zos.putNextEntry(new ZipEntry(pathName));
                    // The folder entry is written before its children, so extractors see the
                    // parent first.
                    zipFile(file, basePath, zos);
                } else {
                    pathName = file.getAbsolutePath().substring(basePath.length() + 1);
                    bis = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
                    zos.putNextEntry(new ZipEntry(pathName));
                    while ((length = bis.read(buf)) != -1) {
                        zos.write(buf, 0, length);
                    }
                }
            } finally {
                // Runs for each file even when a read or write throws, so no input file stays
                // open; the exception still reaches the caller.
                FileUtils.closeQuietly(bis);
            }
        }
    }

    public static boolean unZip(String unZipfile, String destDir) {

        boolean ok = true;
        ZipFile zipFile = null;
        File file = null;
        File parent = null;
        InputStream is = null;
        ZipEntry entry = null;
        byte[] buffer = null;
        try {
            zipFile = new ZipFile(unZipfile);
            // One buffer is shared by every entry copied from this archive.
            buffer = new byte[BUFFER_SIZE];

            for (Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    entries.hasMoreElements();) {
                entry = entries.nextElement();
                file = new File(destDir + File.separator + entry.getName());
                // Rejects names that resolve outside destDir, such as "../x". The whole extraction
                // stops, and entries already written stay on disk.
                if (!isInsideDir(new File(destDir + File.separator), file)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    if (!file.isDirectory() && !file.mkdirs()) {
                        return false;
                    }
                } else {
                    // Archives often have no folder entries, so each file's parent folder is
                    // created when needed.
                    parent = file.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        return false;
                    }
                    is = zipFile.getInputStream(entry);
                    // unzipStreamToFile closes the entry stream as well as the output file.
                    if (!unzipStreamToFile(is, file, buffer)) {
                        return false;
                    }
                }
            }

        } catch (Throwable e) {
            Logger.e(e);
            ok = false;
        } finally {
            // Also runs after the early returns inside the loop, so the archive is always closed.
            if (null != zipFile) {
                try {
                    zipFile.close();
                } catch (Throwable ee) {
                }
            }
        }
        return ok;
    }

    public static void unzip(String zipFilePath, String targetPath,
            List<String> filterList) throws IOException {

        ZipFile zipFile = null;
        String name;
        File outFile;
        File pFile;
        boolean find;
        byte[] buffer;
        ZipEntry zipEntry = null;
        try {
            zipFile = new ZipFile(zipFilePath);
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    entries.hasMoreElements();) {
                zipEntry = entries.nextElement();
                if (zipEntry.isDirectory()) {
                    continue;
                }

                name = zipEntry.getName();
                find = false;
                // Names are matched ignoring case; an empty filterList extracts nothing.
                for (int i = 0; i < filterList.size(); i++) {
                    if (name.equalsIgnoreCase(filterList.get(i))) {
                        find = true;
                        break;
                    }
                }
                if (find) {
                    outFile = new File(targetPath + File.separator + zipEntry.getName());
                    if (!isInsideDir(new File(targetPath + File.separator), outFile)) {
                        // Unlike the boolean methods, an entry that escapes the target stops the
                        // whole call with an exception.
                        throw new IOException("Entry outside target directory: " + name);
                    }

                    pFile = outFile.getParentFile();
                    if (!pFile.exists()) {
                        pFile.mkdirs();
                    }

                    buffer = new byte[BUFFER_SIZE];
                    unzipStreamToFile(zipFile.getInputStream(zipEntry), outFile, buffer);

                }
            }
        } finally {
            if (null != zipFile) {

                try {
                    zipFile.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    public static boolean unzipFile(String inZipFile, String targetName,
            File outPath) {

        // stays false when no entry matches targetName
        boolean ok = false;
        ZipFile zipFile = null;
        ZipEntry zipEntry = null;
        String name;
        File outFile;
        byte[] buffer;
        try {
            zipFile = new ZipFile(inZipFile);
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    entries.hasMoreElements();) {
                zipEntry = entries.nextElement();
                if (zipEntry.isDirectory()) {
                    continue;
                }

                name = zipEntry.getName();
                // Only the exact name matches, including any folder prefix, such as "res/a.txt".
                if (!TextUtils.equals(name, targetName)) {
                    continue;
                }

                // targetName may contain folders; they are created under outPath.
                outFile = new File(outPath, zipEntry.getName());
                if (!isInsideDir(outPath, outFile)) {
                    ok = false;
                    break;
                }
                if (!outFile.getParentFile().exists()) {
                    outFile.getParentFile().mkdirs();
                }

                buffer = new byte[BUFFER_SIZE];
                ok = unzipStreamToFile(zipFile.getInputStream(zipEntry), outFile, buffer);
                // Only the first matching entry is extracted.
                break;

            }
        } catch (Throwable e) {
            Logger.e(e);
            ok = false;
        } finally {
            if (null != zipFile) {

                try {
                    zipFile.close();
                } catch (Throwable e) {
                }
            }
        }

        return ok;
    }

    public static boolean unzipFiles(String inZipFile, String[] targetNames,
            File outPath) {

        boolean ok = false;
        ZipFile zipFile = null;
        ZipEntry zipEntry = null;
        String name;
        File outFile;
        byte[] buffer = null;
        try {
            zipFile = new ZipFile(inZipFile);
            buffer = new byte[BUFFER_SIZE];

            for (Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    entries.hasMoreElements();) {
                zipEntry = entries.nextElement();
                if (zipEntry.isDirectory()) {
                    continue;
                }

                name = zipEntry.getName();
                for (int i = 0; i < targetNames.length; i++) {
                    // The inner loop does not stop at a match, so if a name appears twice in
                    // targetNames the same entry is written twice.
                    if (null != targetNames[i] && TextUtils.equals(name, targetNames[i])) {
                        // mark this target as handled
                        targetNames[i] = null;
                        outFile = new File(outPath, zipEntry.getName());
                        if (!isInsideDir(outPath, outFile)) {
                            return false;
                        }
                        if (!outFile.getParentFile().exists()) {
                            outFile.getParentFile().mkdirs();
                        }
                        if (!unzipStreamToFile(zipFile.getInputStream(zipEntry), outFile, buffer)) {
                            return false;
                        }
                    }
                }
            }
            // Reached after every entry is scanned, so true means nothing failed, not that every
            // target was found.
            ok = true;
        } catch (Throwable e) {
            Logger.e(e);
            ok = false;
        } finally {

            if (null != zipFile) {

                try {
                    zipFile.close();
                } catch (Throwable e) {
                }
            }
        }
        // Targets that are not found are ignored.
        return ok;
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. The added trailing
     * separator stops a sibling with the same prefix from passing: for base "/out/", "/outside/x"
     * fails and "/out/x" passes. A path that resolves to dir itself also fails, because it has no
     * trailing separator.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    public static boolean unzipStreamToFile(InputStream zipIS, File outFile,
            byte[] buffer) {
        boolean ok = false;
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new BufferedInputStream(zipIS);
            // The output buffer matches the caller's buffer length. FileOutputStream truncates any
            // existing file.
            os = new BufferedOutputStream(new FileOutputStream(outFile), buffer.length);

            int readLen;
            ok = true;
            // ok is always true at this point, so the loop ends when read returns -1. It also ends
            // at once if the buffer has length zero, because read then returns 0, leaving an empty
            // file.
            while ((ok && ((readLen = is.read(buffer)) > 0))) {
                os.write(buffer, 0, readLen);
            }
            os.flush();
            ok = true;

        } catch (Throwable e) {
            Logger.e(e);
            ok = false;
        } finally {
            // Closing the wrapper also closes the caller's zipIS.
            FileUtils.closeQuietly(is);
            FileUtils.closeQuietly(os);
        }
        return ok;
    }

}
