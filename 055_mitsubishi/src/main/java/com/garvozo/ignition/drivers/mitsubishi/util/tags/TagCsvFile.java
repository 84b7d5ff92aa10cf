/*
 * Returns the tags.csv file inside a device folder, creating the folder and an empty file first
 * when either is missing.
 */
package com.garvozo.ignition.drivers.mitsubishi.util.tags;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class TagCsvFile {

    private static final String FILE_NAME = "tags.csv";

    public static File getOrCreate(Path deviceFolderPath) throws IOException {
        File deviceDir = deviceFolderPath.toFile();
        if (!deviceDir.exists()) {
            // Creates only the last folder of the path, so a missing parent makes this throw an
            // IOException.
            Files.createDirectory(deviceDir.toPath());
        }

        File tagFile = deviceDir.toPath().resolve(FILE_NAME).toFile();
        if (!tagFile.exists()) {
            Files.createFile(tagFile.toPath());
        }

        return tagFile;
    }

}
