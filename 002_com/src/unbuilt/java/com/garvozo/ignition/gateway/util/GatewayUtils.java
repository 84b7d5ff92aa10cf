package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.wicket.Application;

/**
 * Just a utility class for some static methods that need to be run in various contexts.
 */
public class GatewayUtils {

    /**
     * Sets the headers on a {@link HttpServletResponse}
     * instance in order to disable any caching of this
     * response.
     *
     * @param res the servlet response instance
     */
    public static void noCache(HttpServletResponse res) {
        // A date in the past makes the response already expired.
        res.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
        res.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        // addHeader appends a second Cache-Control header instead of replacing the one set above.
        res.addHeader("Cache-Control", "post-check=0, pre-check=0");
        res.setHeader("Pragma", "no-cache"); //HTTP 1.0
    }

    /**
     * Sets the headers on a {@link HttpServletResponse}
     * instance in order to disable any caching of this
     * response for IE6 ONLY.
     *
     * @param res the servlet response instance
     */
    public static void noCache_IE6(HttpServletResponse res) {
        res.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
        res.setHeader("Cache-Control", "must-revalidate");
        res.addHeader("Cache-Control", "post-check=0, pre-check=0");
    }

    /**
     * Create a temporary directory, in the gateway's temp directory when an application is running.
     *
     * @return a reference to the created directory.
     * @throws IOException if the directory could not be created.
     */
    public static File createTempDirectory()
            throws IOException {
        File base = null;
        // Outside a running Wicket application base stays null, and createTempFile then uses the
        // system temp directory.
        if (Application.exists()) {
            // The running Wicket application is the gateway context here.
            GatewayContext gwCon = (GatewayContext) Application.get();
            base = gwCon.getTempDir();
        }

        // createTempFile reserves a unique name; the file is deleted and recreated as a directory
        // under that same name.
        final File temp = File.createTempFile("tempdir", Long.toString(System.nanoTime()), base);

        if (!(temp.delete())) {
            throw new IOException("Could not delete temp file: "
                    + temp.getAbsolutePath());
        }

        if (!(temp.mkdir())) {
            throw new IOException("Could not create temp directory: "
                    + temp.getAbsolutePath());
        }

        return temp;
    }

    /**
     * Auto backup the files of a directory into a name prefixed folder.
     *
     * @param src    the source directory to backup
     * @param dest   the destination
     * @param count  the number of backups to keep, after which the oldest will be deleted
     * @param prefix the prefix to use
     */
    public static void autoBackupDirectory(File src, File dest, int count, String prefix) throws IOException {
        autoBackupDirectory(src, dest, count, prefix, _fileOnlyFilter);
    }

    /**
     * Auto backup a directory into a name prefixed folder.
     *
     * @param src    the source directory to backup
     * @param dest   the destination parent folder
     * @param count  the number of backups to keep, after which the oldest will be deleted
     * @param prefix the prefix to use
     * @param filter           the filters to apply to the backed up files
     */
    public static void autoBackupDirectory(File src, File dest, int count, String prefix, FileFilter filter) throws IOException {
        // A negative count acts like zero: every matching backup is removed and no new one is
        // made.
        if (count < 0)
            count = 0;


        // src and dest must be existing directories, since listFiles returns null otherwise.
        File[] srcFiles = src.listFiles(filter);

        // bCount reserves a slot for the backup about to be made. Example: count 3 with 3 existing
        // backups removes the oldest, leaving 2 plus the new one.
        boolean makeNewDir = srcFiles.length > 0 && count > 0;
        int bCount = makeNewDir ? 1 : 0;   // new file to put at end


        // Sorted oldest first, so removeFirst drops the oldest backup.
        LinkedList<File> existing = filterAutoBackups(dest.listFiles(), prefix);

        while ((existing.size() + bCount > count) && existing.size() > 0) {
            // remove the oldest until we get below our count
            File rem = existing.removeFirst();
            removeDirectory(rem);
        }

        if (bCount > 0) {
            // make new backup
            File newDir = getSubDir(dest, prefix + "_" + _autobackupDateFormat.format(new Date()));
            // A second backup within the same second gets the same name; its top-level files are
            // cleared and its subdirectories kept.
            if (newDir.exists())
                clearDirectory(newDir);
            else
                newDir.mkdir();

            // copy appropriate files
            for (File source : srcFiles) {
                if (source.isDirectory())
                    FileUtils.copyDirectoryToDirectory(source, newDir);
                else
                    FileUtils.copyFileToDirectory(source, newDir);
            }
        }
    }

    /**
     * Get the most recent auto backup folder for the passed prefix.  This is determined by searching for all folders
     * in the passed parent directory and sorted using a string compare.
     *
     * @param dir    the parent folder for auto backups
     * @param prefix the prefix to use
     * @return the most recent backup folder
     */
    public static File getMostRecentAutobackupDirectory(File dir, String prefix) {
        // Null when no backup exists; otherwise the last name in sorted order, which is the
        // newest.
        LinkedList<File> existing = filterAutoBackups(dir.listFiles(), prefix);
        if (existing.size() < 1)
            return null;
        else
            return existing.getLast();
    }

    /**
     * Zero-padded fields, so string order of the names equals time order.
     */
    private static SimpleDateFormat _autobackupDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    private static FileFilter _fileOnlyFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return !file.isDirectory();
        }
    };

    private static LinkedList<File> filterAutoBackups(File[] in, String prefix) {
        LinkedList<File> list = new LinkedList<File>();

        // prefix becomes part of the regular expression, so its characters keep their regex
        // meaning. Matches prefix, underscore, 8 digits, underscore, 6 digits.
        Pattern p = Pattern.compile(prefix + "_\\d{8}_\\d{6}");

        for (File f : in) {
            if (f.isDirectory() && p.matcher(f.getName()).matches())
                list.add(f);
        }

        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        return list;
    }

    /**
     * Copies top-level files only; subdirectories are skipped. destDir must already exist.
     */
    public static void copyAll(File srcDir, File destDir) throws IOException {
        File[] srcFiles = srcDir.listFiles(_fileOnlyFilter);
        for (File f : srcFiles) {
            File dest = new File(destDir, f.getName());
            copyFile(f, dest);
        }
    }

    /**
     * Closes the stream it opened, ignoring close failures.
     */
    public static void copyFile(File src, File dest) throws IOException {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(src);
            copyFile(fin, dest);
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignored) {

                }
            }
        }
    }

    /**
     * in is read to its end but not closed; the caller owns it. An existing dest is overwritten.
     */
    public static void copyFile(InputStream in, File dest) throws IOException {
        dest.createNewFile();
        FileOutputStream fout = new FileOutputStream(dest);

        byte[] buf = new byte[4096];
        int bytesread;
        while ((bytesread = in.read(buf)) != -1) {
            fout.write(buf, 0, bytesread);
        }
        fout.close();
    }

    /**
     * Generates a new File object pointing to a sub-directory of the provided base. Slashes are handled for you.
     *
     * @param baseDir a File object that points to a directory.
     * @param dirs    an array of strings specifying the directories between the base and the specified directory.
     * @return a File object pointing to the specified directory
     */
    public static File getSubDir(File baseDir, String... dirs) {
        // Each part gets a trailing separator, e.g. base /data with a and b gives /data/a/b/,
        // which File reduces to /data/a/b. With no dirs the base itself is returned.
        final String sep = File.separator;
        String base = baseDir.getPath();

        if (!base.endsWith(sep))
            base += sep;

        for (String dir : dirs) {
            base += dir + sep;
        }

        return new File(base);
    }

    /**
     * Provides a file object with the given path, with slashes appended to the context where necessary.
     *
     * @param contextFile the context directory.
     * @param path        the path of the file in question
     * @return the file object
     */
    public static File getSubFile(File contextFile, String path) {
        // path is appended as is, so it may hold further separators.
        final String sep = File.separator;
        String base = contextFile.getPath();
        if (!base.endsWith(sep))
            base += sep;

        return new File(base + path);
    }

    /**
     * Recursively deletes all files in the given directory, then deletes the directory itself.
     *
     * @param dir a File object that is a directory
     */
    public static void removeDirectory(File dir) {
        // Delete results are not checked, so a file that cannot be removed leaves the directory in
        // place without notice.
        clearDirectoryDeep(dir);
        dir.delete();
    }

    /**
     * Recursively clears out a directory and all of its contents.
     *
     * @param dir the directory to clear out.
     */
    public static void clearDirectoryDeep(File dir) {
        // Null when dir is not a directory, and then nothing happens. Subdirectories recurse
        // through removeDirectory.
        File[] files = dir.listFiles();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory())
                    removeDirectory(files[i]);
                else
                    files[i].delete();
            }
        }
    }

    /**
     * Clears out all files from a given directory, but does not descend to subdirectories.
     *
     * @param dir the directory to be cleared out
     */
    public static void clearDirectory(File dir) {
        clearDirectory(dir, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return true;
            }
        });
    }

    /**
     * Clears out the files accepted by the provided file filter from a given directory,
     * but does not descend to subdirectories.
     *
     * @param dir    the directory to be cleared out
     * @param filter the filter selecting the files to delete
     */
    public static void clearDirectory(File dir, FileFilter filter) {
        File[] files = dir.listFiles(filter);

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Directories are skipped even when the filter accepts them.
                if (!files[i].isDirectory())
                    files[i].delete();
            }
        }
    }

    /**
     * Create a new file on disk.
     *
     * @param context the root, context directory.
     * @param path    the path to the file, relative to contextDir.
     * @param data    the data that will be written to the new file.
     * @throws java.io.IOException
     */
    public static void createFile(File context, String path, byte[] data) throws IOException {
        File f = GatewayUtils.getSubFile(context, path);
        // Missing parent directories are created; an existing file is overwritten.
        if (!f.getParentFile().exists())
            if (!f.getParentFile().mkdirs())
                throw new IOException("File creation failed. Parent folder '" + f.getParentFile().getPath() + "' could not be created.");
        FileOutputStream outStream = new FileOutputStream(f);
        try {
            outStream.write(data);
        } finally {
            outStream.close();
        }
    }

    /**
     * Remove a file on disk.
     *
     * @param context the root, context directory.
     * @param path    the path to the file, relative to contextDir.
     * @return if the file was successfully deleted, false otherwise
     */
    public static boolean removeFile(File context, String path) {
        File f = GatewayUtils.getSubFile(context, path);
        return f.delete();
    }

    /**
     * Remove a directory on disk.
     *
     * @param context the root, context directory.
     * @param path    the path to the directory, relative to contextDir.
     */
    public static void removeDirectory(File context, String path) {
        String base = context.getPath();
        if (!base.endsWith(File.separator))
            base += File.separator;

        File dir = new File(base + path);
        // Returns silently when the path is missing or names a file.
        if (!dir.exists() || !dir.isDirectory())
            return;

        removeDirectory(dir);
    }

    /**
     * Unzips a file sought by name
     * and returns the data as a byte
     * array
     *
     * @param in     the zip data
     * @param sought the entry name, compared ignoring case
     * @return the entry's data
     * @throws IOException if the entry is not found or reading fails
     */
    public static byte[] unzipFile(InputStream in, String sought) throws IOException {

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        unzipFile(in, bOut, sought);

        // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable after
        // unzipFile closed it.
        return bOut.toByteArray();
    }

    /**
     * Unzips a file sought by name
     * and writes the data out using the provided OutputStream.
     * Both streams are closed afterwards.
     *
     * @param in     the zip data
     * @param out    the stream the entry's data is written to
     * @param sought the entry name, compared ignoring case
     * @throws IOException if the entry is not found or reading fails
     */
    public static void unzipFile(InputStream in, OutputStream out, String sought) throws IOException {

        ZipInputStream zipStream = null;
        try {
            zipStream = new ZipInputStream(in);
            ZipEntry entry = null;
            String name;

            while (true) {
                entry = zipStream.getNextEntry();

                // End of the archive without a match: no entry has that name.
                if (entry == null)
                    throw new IOException("Entry: \"" + sought + "\" not found.");

                name = entry.getName();

                // The first entry whose name matches ignoring case is used.
                if (name.equalsIgnoreCase(sought))
                    break;
            }

            byte[] bytes = new byte[4096];
            int bytesRead;

            // Reads stop at the end of the current entry, so only that entry is copied.
            while ((bytesRead = zipStream.read(bytes)) >= 0)
                out.write(bytes, 0, bytesRead);
        } finally {
            // Both streams are closed on every path; closing zipStream also closes in.
            IOUtils.closeQuietly(zipStream);
            IOUtils.closeQuietly(out);
        }
    }


    /**
     * Scans a given zip file for an entry
     *
     * @param in     the zip data
     * @param sought the path+filename of the expected entry
     * @return true if the entry is in the zip file
     */
    public static boolean zipEntryExists(InputStream in, String sought) throws IOException {

        ZipInputStream zipStream = null;
        try {
            zipStream = new ZipInputStream(in);
            ZipEntry entry = null;
            String name;

            while (true) {
                entry = zipStream.getNextEntry();

                if (entry == null)
                    return false;

                name = entry.getName();

                // Stops at the first match ignoring case; in is closed either way.
                if (name.equalsIgnoreCase(sought))
                    return true;
            }
        } finally {
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    /**
     * Returns the hexadecimal MD5 digest of the given string; null is treated as an empty string.
     */
    public static String md5(String string) {

        if (string == null)
            string = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of non-ASCII text depends
            // on it.
            md.update(string.getBytes());

            BigInteger hash = new BigInteger(1, md.digest());
            // Signum 1 keeps the value positive; toString(16) drops leading zeros, so the text can
            // be shorter than 32 characters.
            return hash.toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 algorithm not found.");
        }
    }
}
