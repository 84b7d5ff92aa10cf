/*
 * Maps path components onto files under a "metro" folder in the JVM temp directory, refusing any
 * path that normalizes to somewhere outside that folder, and reports sizes of or deletes those
 * files. When the file itself is absent, its size is taken as the total of sibling chunk files.
 */
package com.garvozo.ignition.gateway.gan.services;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class FileServiceImpl
    implements FileService
{

    public FileServiceImpl() {

    }

    /**
     * Returns 0 when neither the file nor its parent folder exists; an existing whole file wins
     * over any chunks. Example: "a.csv" is absent, but "a.csv.part.0" (100 bytes) and
     * "a.csv.part.1" (50 bytes) exist, so the result is 150.
     */
    @Override
    public long getPartialFileSize(String[] filePathComponents) {
        File theFile = buildLocalFilePath(filePathComponents);

        long size = 0;

        if (theFile.exists()) {
            size = theFile.length();
        } else if (theFile.getParentFile().exists()) {
            // The filter matches only "<this file's name>.part.<digits>" files in the folder.
            File[] chunks = theFile.getParentFile().listFiles(
                fileName -> fileName.getName().matches(Pattern.quote(theFile.getName()) + "\\.part\\.\\d+$"));

            for (File chunk : chunks) {
                size += chunk.length();
            }
        }

        return size;
    }

    @Override
    public boolean deleteFile(String[] filePathComponents) {
        File localFile = buildLocalFilePath(filePathComponents);
        // Commons IO's deleteQuietly never throws: it returns false if nothing was deleted, and it
        // removes a directory together with its contents.
        return FileUtils.deleteQuietly(localFile);
    }

    private File buildLocalFilePath(String[] filePathComponents) {
        StringBuilder localPath = new StringBuilder();
        localPath.append(System.getProperty("java.io.tmpdir")).append(File.separator).append("metro");

        for (String element : filePathComponents) {
            localPath.append(File.separator).append(element);
        }

        // Both paths are made absolute and normalized so ".." steps are resolved before the check.
        // Path.startsWith compares whole name elements, so components {"..", "x"} resolve to
        // tmpdir/x and are rejected, and a sibling such as "metro2" is rejected too.
        Path basePath = Paths.get(System.getProperty("java.io.tmpdir"), "metro").toAbsolutePath().normalize();
        Path resolvedPath = Paths.get(localPath.toString()).toAbsolutePath().normalize();
        if (!resolvedPath.startsWith(basePath)) {
            throw new IllegalArgumentException("File path is outside of the file service directory");
        }

        return new File(localPath.toString());
    }
}
