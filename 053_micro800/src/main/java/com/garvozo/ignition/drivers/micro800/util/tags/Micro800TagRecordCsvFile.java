/*
 * Returns the tags.csv file in a device's folder, creating the folder and a header-only CSV on
 * first use. An existing file is returned untouched, so stored tag records survive.
 */
package com.garvozo.ignition.drivers.micro800.util.tags;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

public class Micro800TagRecordCsvFile {
    private static final String FILE_NAME = "tags.csv";

    private Micro800TagRecordCsvFile() {
    }

    /**
     * Files.createDirectory creates only the last folder in the path, so the parent folder must
     * already exist or an IOException is thrown.
     */
    public static File getOrCreate(Path deviceFolderPath) throws IOException {
        File deviceDir = deviceFolderPath.toFile();

        if (!deviceDir.exists()) {
            Files.createDirectory(deviceDir.toPath());
        }

        File tagFile = deviceDir.toPath().resolve(FILE_NAME).toFile();

        if (!tagFile.exists()) {
            Files.createFile(tagFile.toPath());
            // The header row is the parser's header names joined by commas, with no trailing
            // newline.
            FileUtils.writeStringToFile(tagFile, String.join(",", Micro800TagRecordCsvParser.Headers.getHeaderNames()), StandardCharsets.UTF_8);
        }

        return tagFile;
    }
}
