package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.wicket.Application;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

/**
 * <p>
 * Utility collection to just simplify things here and there.</p>
 */
public class GatewayUtils {

    /**
     * Simple utility method that sets the correct HTTP headers to prevent the client from
     * caching a response.
     */
    public static void noCache(HttpServletResponse res) {
        // A fixed date in the past makes the response count as already expired for any client that
        // reads the Expires header.
        res.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
        res.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        // addHeader, not setHeader, so this second Cache-Control value is sent alongside the first
        // instead of replacing it.
        res.addHeader("Cache-Control", "post-check=0, pre-check=0");
        res.setHeader("Pragma", "no-cache");
    }

    /**
     * Simple utility method that sets the correct HTTP headers to prevent the client from
     * caching a response.
     */
    public static void noCache_IE6(HttpServletResponse res) {
        res.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
        res.setHeader("Cache-Control", "must-revalidate");
        res.addHeader("Cache-Control", "post-check=0, pre-check=0");
    }

    /**
     * Creates a new, empty temporary directory.
     * @return the temp directory created
     * @throws IOException if the temp directory could not be created
     */
    public static File createTempDirectory() throws IOException {
        final File temp;
        File base = null;
        // Outside a running web application the base stays null, and File.createTempFile then uses
        // the JVM's default temp directory.
        if (Application.exists()) {
            base = ((IgnitionWebApp)Application.get()).getContext().getSystemManager().getTempDir();
        }

        // createTempFile reserves a unique name on disk; the file is then deleted and a directory
        // made under the same name. Another process could take the name in between, and then mkdir
        // fails below.
        temp = File.createTempFile("tempdir", Long.toString(System.nanoTime()), base);
        if(!(temp.delete())) {
            throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
        }
        if(!(temp.mkdir())) {
            throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
        }
        return temp;
    }

    /**
     * Copies the contents of a directory into a dated timestamp backup.
     * If necessary, the oldest existing backups will be removed to make room.
     */
    public static void autoBackupDirectory(File base, File sink, int count, String prefix) throws IOException {
        autoBackupDirectory(base, sink, count, prefix, _fileOnlyFilter);
    }

    public static void autoBackupDirectory(File base, File sink, int count, String prefix, FileFilter filter) throws IOException {
        // A negative count is treated like zero, which removes every existing backup and makes no
        // new one.
        if (count<0) {
           count = 0;
        }
        // listFiles returns null if base is not a readable directory, so the length check below
        // would throw a NullPointerException.
        File[] fileList = base.listFiles(filter);
        // At most one new backup is made per call, and only when there is something to copy and at
        // least one backup may be kept.
        int bCount = (fileList.length>0 && count>0) ? 1 : 0;

        LinkedList<File> existing = filterAutoBackups(sink.listFiles(), prefix);
        // Backups are removed oldest first until the one about to be made fits. For example, with
        // count 3, three existing backups and a new one pending, only the oldest is removed.
        while (existing.size()+bCount > count && existing.size() > 0) {
            File rem = existing.removeFirst();
            removeDirectory(rem);
        }

        if (bCount>0) {
            File newDir = getSubDir(sink, prefix+"_"+_autobackupDateFormat.format(new Date()));
            //the timestamp only has second resolution, so the directory may already exist
            if (newDir.exists()) {
                // This deletes only the plain files directly inside the directory; subdirectories
                // left from an earlier backup in the same second stay and are merged by the copy
                // below.
                clearDirectory(newDir); //replaces existing files!
            } else {
                newDir.mkdir();
            }

            for(File source: fileList) {
                if (source.isDirectory()) {
                    FileUtils.copyDirectoryToDirectory(source, newDir);
                } else  {
                    FileUtils.copyFileToDirectory(source, newDir);
                }
            }
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, and this shared instance is used without locking, so
     * concurrent backups could produce garbled names.
     */
    private static SimpleDateFormat _autobackupDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Returns the most recent autobackup subdirectory, or null if none is found.
     */
    public static File getMostRecentAutobackupDirectory(File base, String prefix) {
        // Returns null both when there are no matching backups and never for a missing directory:
        // a null listFiles result would throw inside filterAutoBackups.
        LinkedList<File> existing = filterAutoBackups(base.listFiles(), prefix);
        if (existing.size()<1) {
            return null;
        } else {
           return existing.getLast();
        }
    }
    private static LinkedList<File> filterAutoBackups(File[] files, String prefix) {
        LinkedList<File> list = new LinkedList<File>();
        // The prefix is put into the pattern unquoted, so regex metacharacters in it change what
        // matches.
        Pattern p = Pattern.compile(prefix+"_"+"\\d{8}_\\d{6}"); //prefix_yyyyMMdd_HHmmss
        for (File f: files) {
            // Only directories with exactly the prefix, an underscore, 8 digits, an underscore and
            // 6 digits are counted, e.g. "cfg_20240101_120000" for prefix "cfg"; other entries in
            // the folder are never touched by pruning.
            if (f.isDirectory() && p.matcher(f.getName()).matches()) {
                list.add(f);
            }
        }
        //sort by name - this puts them in timestamp order, oldest to newest
        Collections.sort(list, new Comparator<File>(){
            public int compare(File o1, File o2) {
                // The zero-padded yyyyMMdd_HHmmss suffix makes string order the same as time
                // order, since all names share one prefix.
                return o1.getName().compareTo(o2.getName());
            }
        });
        return list;
    }

    private static FileFilter _fileOnlyFilter = new FileFilter() {
        public boolean accept(File file) {
            return !file.isDirectory();
        }
    };

    /** Copies all files directly under the source folder into the dest folder. */
    public static void copyAll(File sourceFolder, File destFolder) throws IOException {
        // Subdirectories are skipped; a null result for a missing source folder makes the loop
        // throw a NullPointerException.
        File[] files = sourceFolder.listFiles(_fileOnlyFilter);
        for (File f: files) {
            File dest = new File(destFolder, f.getName());
            copyFile(f, dest);
        }
    }

    /**
     * Just copies a file from one location to another.
     */
    public static void copyFile(File source, File dest) throws IOException {
        FileInputStream fin = null;

        try {
            fin = new FileInputStream(source);

            copyFile(fin, dest);
        } finally {
            if(fin != null) {
                try { fin.close(); } catch(IOException ignored) { }
            }
        }
    }

    /**
     * Utility method to just copy data from the input stream into the
     * specified destination file.
     * @param fin the incoming source data
     * @param dest the destination file
     * @throws IOException if we couldn't copy the file
     */
    public static void copyFile(InputStream fin, File dest) throws IOException {
        // createNewFile's result is ignored; an existing file is truncated and overwritten by the
        // stream below.
        dest.createNewFile();

        FileOutputStream fout = new FileOutputStream(dest);
        int bytesRead;
        byte[] buf = new byte[4096];

        while((bytesRead = fin.read(buf)) != -1) {
            fout.write(buf, 0, bytesRead);
        }

        // The stream is closed only on success; if a read or write throws, fout is left open. The
        // input stream is not closed here and remains the caller's to close.
        fout.close();
    }

    /**
     * Utility method to append various directory names to a base directory.
     * @param base the base directory
     * @param subDirs the array of directories to append in order
     * @return a file pointing to the new directory
     */
    public static File getSubDir(File base, String... subDirs) {
        String sep = File.separator;
        String path = base.getPath();

        // A separator is added only when missing, so a base path that already ends in one does not
        // get a doubled separator.
        if(!(path.endsWith(sep))) {
            path += sep;
        }
        for (String dir : subDirs) {
            // Every name, including the last, gets a trailing separator; java.io.File drops it
            // when normalizing the path.
            path += dir + sep;
        }
        return new File(path);
    }

    /**
     * Utility method to append a file name to a base directory.
     * @param base the base directory
     * @param filePath base file relative to the base directory
     * @return a file pointing to the new file
     */
    public static File getSubFile(File base, String filePath) {
        String sep = File.separator;
        String path = base.getPath();

        if(!(path.endsWith(sep))) {
            path += sep;
        }
        return new File(path + filePath);
    }

    /**
     * Utility method to remove and clear a directory.
     * @param dir the directory to remove
     */
    public static void removeDirectory(File dir) {
        // Contents are removed first because File.delete fails on a non-empty directory. Failures
        // are silent: anything left behind also keeps the directory itself from being deleted.
        clearDirectoryDeep(dir);
        dir.delete();
    }

    /**
     * Utility method to clear a directory of all files, subdirectories, and their files
     * @param dir the directory to clear
     */
    public static void clearDirectoryDeep(File dir) {
        File[] files = dir.listFiles();

        if(files != null) {
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    // Recursion follows every subdirectory, so a very deep tree could exhaust the
                    // stack.
                    removeDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Utility method to clear a directory of all shallow files.
     * @param dir the directory to clear
     */
    public static void clearDirectory(File dir) {
        clearDirectory(dir, new FileFilter() {
            public boolean accept(File pathname) {
                return true;
            }
        });
    }

    public static void clearDirectory(File dir, FileFilter filter) {
        File[] files = dir.listFiles(filter);

        if(files != null) {
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    // The filter can select directories, but they are always skipped here; only
                    // plain files are deleted.
                    continue;
                }
                files[i].delete();
            }
        }
    }

    /**
     * Utility method to create a new file somewhere in Ignition.
     * @param filePath the path to the file relative to the base directory
     * @param fileData the data to store into that new file
     * @throws IOException if file creation failed.
     */
    public static void createFile(File contextFile, String filePath, byte[] fileData) throws IOException{
        File file = getSubFile(contextFile, filePath);

        //if the file path has directories we don't have on disk, create them for it.
        if(!(file.getParentFile().exists()) && !(file.getParentFile().mkdirs())) {
            throw new IOException("File creation failed. Parent folder '" + file.getParentFile().getPath() + "' could not be created.");
        }

        FileOutputStream outStream = new FileOutputStream(file);

        try {
            outStream.write(fileData);
        }
        finally {
            outStream.close();
        }
    }

    /**
     * Utility method to remove a file somewhere in Ignition. Doesn't delete directories,
     * just removes files with the specified file path.
     * @param filePath the path to the file relative to the base directory
     * @return true if the file was removed
     */
    public static boolean removeFile(File contextFile, String filePath) {
        File file = getSubFile(contextFile, filePath);

        return file.delete();
    }

    /**
     * Utility method to remove a directory somewhere in Ignition.
     * @param contextFile the context directory
     * @param dirPath the path to the file relative to the base directory
     */
    public static void removeDirectory(File contextFile, String dirPath) {
        String path = contextFile.getPath();

        if(!(path.endsWith(File.separator))) {
            path += File.separator;
        }

        // Same path building as getSubFile; a directory is removed only if the path exists and
        // really is a directory, so a plain file with that name is left alone.
        File file = new File(path + dirPath);

        if(file.exists() && file.isDirectory()) {
            removeDirectory(file);
        }
    }

    /**
     * Grabs an 'entryName' and returns the entry as a byte array.
     * @param zipFile the file data that contains the referenced entry
     * @param name the name of the entry inside the zip file
     * @return byte[]
     * @throws IOException if something went wrong
     */
    public static byte[] unzipFile(InputStream zipFile, String name) throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        unzipFile(zipFile, bOut, name);

        return bOut.toByteArray();
    }

    /**
     * Grabs an 'entryName' and returns the entry as a byte array.
     * @param zipFile the file data that contains the referenced entry
     * @param name the name of the entry inside the zip file
     * @return byte[]
     * @throws IOException if something went wrong
     */
    public static byte[] unzipFile(File zipFile, String name) throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        unzipFile(zipFile, bOut, name);

        return bOut.toByteArray();
    }

    /**
     * Grabs an 'entryName' and returns the entry as a byte array.
     * @param zipFile the file data that contains the referenced entry
     * @param name the name of the entry inside the zip file
     * @return byte[]
     * @throws IOException if something went wrong
     */
    public static byte[] unzipFile(ZipFile zipFile, String name) throws IOException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        unzipFile(zipFile, bOut, name);

        return bOut.toByteArray();
    }

    /**
     * Grabs an 'entryName' and writes the raw bytes out the output stream.
     * If the name ends with a "*", the first entry starting with 'name' up to
     * the '*" will be extracted.
     * @param zipFile the file data that contains the referenced entry
     * @param output the output stream that the raw bytes will be written to
     * @param name the name of the entry inside the zip file, can end with a "*".
     * @return the actual name of the extracted entry, if an asterisk is specified in the
     * 'name' parameter.
     * @throws IOException if something went wrong, or the file was not found.
     */
    public static String unzipFile(InputStream zipFile, OutputStream output, String name) throws IOException {
        ZipInputStream zipIn = null;

        try {
            zipIn = new ZipInputStream(zipFile);
            ZipEntry entry = null;
            String entryName;
            boolean wildcardName = name.endsWith("*");
            if (wildcardName) {
                // A trailing "*" turns the name into a prefix match; the remaining text is
                // lowercased so matching ignores case. For example "Mod*" matches "module.xml".
                name = name.substring(0, name.length()-1);
            }
            name = name.toLowerCase();

            while((entry = zipIn.getNextEntry()) != null) {
                entryName = entry.getName();
                // The first matching entry wins, following the order in which entries appear in
                // the stream.
                if (wildcardName && entryName.toLowerCase().startsWith(name) ||
                    !wildcardName && entryName.equalsIgnoreCase(name)) {

                    byte[] bytes = new byte[4096];
                    int bytesRead;

                    // ZipInputStream.read returns -1 at the end of the current entry, so this
                    // copies only the matched entry.
                    while((bytesRead = zipIn.read(bytes)) >= 0) {
                        output.write(bytes, 0, bytesRead);
                    }
                    return entryName;
                }
            }

            //at this point, we didn't find the file
            throw new IOException("Entry: \"" + name + "\" not found.");
        } finally {
            IOUtils.closeQuietly(zipIn);
            // The caller's output stream is closed too, whether or not the entry was found, so it
            // cannot be written to after this call.
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * Grabs an 'entryName' and writes the raw bytes out the output stream.
     * If the name ends with a "*", the first entry starting with 'name' up to
     * the '*" will be extracted.
     * @param zipFile the file data that contains the referenced entry
     * @param output the output stream that the raw bytes will be written to
     * @param name the name of the entry inside the zip file, can end with a "*".
     * @return the actual name of the extracted entry, if an asterisk is specified in the
     * 'name' parameter.
     * @throws IOException if something went wrong, or the file was not found.
     */
    public static String unzipFile(File zipFile, OutputStream output, String name) throws IOException {
        ZipFile zip = null;

        try {
            zip = new ZipFile(zipFile);
            // The ZipFile is opened and closed here; the overload below closes only the output
            // stream.
            return unzipFile(zip, output, name);
        } finally {
            IOUtils.closeQuietly(zip);
        }
    }

    /**
     * Grabs an 'entryName' and writes the raw bytes out the output stream.
     * If the name ends with a "*", the first entry starting with 'name' up to
     * the '*" will be extracted.
     * @param zipFile the file data that contains the referenced entry
     * @param output the output stream that the raw bytes will be written to
     * @param name the name of the entry inside the zip file, can end with a "*".
     * @throws IOException if something went wrong, or the file was not found.
     * @return the actual name of the extracted entry, if an asterisk is specified in the
     * 'name' parameter.
     */
    public static String unzipFile(ZipFile zipFile, OutputStream output, String name) throws IOException {
        try {
            ZipEntry entry = null;
            String entryName;
            boolean wildcardName = name.endsWith("*");
            if (wildcardName) {
                name = name.substring(0, name.length()-1);
            }
            name = name.toLowerCase();

            Enumeration e = zipFile.entries();

            while (e.hasMoreElements()) {
                entry = (ZipEntry) e.nextElement();
                entryName = entry.getName();
                if (wildcardName && entryName.toLowerCase().startsWith(name) ||
                    !wildcardName && entryName.equalsIgnoreCase(name)) {

                    // Entries are visited in the archive's central directory order, and the first
                    // match is used.
                    IOUtils.copy(zipFile.getInputStream(entry), output);
                    return entryName;
                }
            }

            //at this point, we didn't find the file
            throw new IOException("Entry: \"" + name + "\" not found.");
        } finally {
            // The output is closed even on failure, but the ZipFile itself is left for the caller
            // to close.
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * Checks to see if a given entry exists within a zip file.
     * @param zipFile the file to look in
     * @param name the name of the entry to look for
     * @return if the file exists
     * @throws IOException if something went wrong with the zip file.
     */
    public static boolean zipEntryExists(InputStream zipFile, String name) throws IOException {
        ZipInputStream zipIn = null;

        try {
            zipIn = new ZipInputStream(zipFile);
            ZipEntry entry = null;
            String entryName;

            while((entry = zipIn.getNextEntry()) != null) {
                entryName = entry.getName();

                // The match ignores case and does not accept wildcards, unlike unzipFile.
                if (entryName.equalsIgnoreCase(name)) {
                    return true;
                }
            }

            //at this point, we didn't find the file
            return false;
        } finally {
            if (zipIn != null) {
                try { zipIn.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Checks to see if a given entry exists within a zip file.
     * @param file the file to look in
     * @param name the name of the entry to look for
     * @return if the file exists
     */
    public static boolean zipEntryExists(ZipFile file, String name) {
        // Unlike the stream version, this lookup is exact and case-sensitive.
        return file.getEntry(name) != null;
    }

    /**
     * Computes the MD5 hash of a string, treating null as the empty string.
     * @param source the string to hash
     * @return the text of the MD5 hash
     */
    public static String md5(String source) {
        if (source == null) {
            source = "";
        }

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(source.getBytes(StandardCharsets.UTF_8));
            BigInteger hash = new BigInteger(1, md5.digest());
            // BigInteger drops leading zeros, so the hex text can be shorter than 32 characters
            // when the digest starts with a zero nibble.
            return hash.toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("MD5 algorithm not found.");
        }
    }



    public static String sha256(String source) {
        return SecurityUtils.sha256(source);
    }

    /**
     * Returns the common name of the certificate's subject, or of its issuer if useIssuer is set.
     * If the principal can't be read, the CN is parsed from the distinguished name string instead.
     *
     * @param certificate the certificate to read
     * @param useIssuer true to read the issuer's common name instead of the subject's
     * @return the common name
     */
    public static String getCertCommonName(X509Certificate certificate, boolean useIssuer) {
        String dn;
        if ( useIssuer ) {
            try {
                X509Principal principal = PrincipalUtil.getIssuerX509Principal(certificate);
                dn = (String) principal.getValues(X509Name.CN).get(0);
            } catch (Throwable t) {
                dn = certificate.getIssuerX500Principal().getName();
                // The split is on commas that are not preceded by a backslash, so escaped commas
                // stay inside a value. The last part containing "CN=" wins, and only the text
                // between its first and second "=" is kept.
                for (String s : dn.split("(?<!\\\\),")) {
                    if (s.contains("CN=")) {
                        dn = s.split("=")[1];
                    }
                }
            }
        } else {
            try {
                X509Principal principal = PrincipalUtil.getSubjectX509Principal(certificate);
                dn = (String) principal.getValues(X509Name.CN).get(0);
            } catch ( CertificateEncodingException | IndexOutOfBoundsException e ) {
                dn = certificate.getSubjectX500Principal().getName();
                for (String s : dn.split("(?<!\\\\),")) {
                    if (s.contains("CN=")) {
                        dn = s.split("=")[1];
                    }
                }
            }
        }

        // If no part contains "CN=", the full distinguished name string is returned unchanged.
        return dn;
    }
}
