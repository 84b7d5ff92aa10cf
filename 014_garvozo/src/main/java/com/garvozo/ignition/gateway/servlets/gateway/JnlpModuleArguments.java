/*
 * Builds JVM options for JNLP launches from two plain-text files in the gateway's data directory.
 * Each line of the exports file becomes an --add-exports option and each line of the opens file
 * becomes an --add-opens option, both ending in =ALL-UNNAMED. All options are joined by spaces
 * into one string.
 */
package com.garvozo.ignition.gateway.servlets.gateway;

import com.garvozo.ignition.gateway.IgnitionGateway;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class JnlpModuleArguments {
    private static final String EXPORT_PREFIX = "--add-exports=";
    private static final String OPEN_PREFIX = "--add-opens=";
    private static final String UNNAMED_POSTFIX = "=ALL-UNNAMED";
    private static final String EXPORT_FILE = "jnlp-exports.conf";
    private static final String OPEN_FILE = "jnlp-opens.conf";

    public static String read() {
        String args = read(EXPORT_FILE, EXPORT_PREFIX);
        // The separating space is added even when one list is empty. trimToEmpty below removes a
        // stray leading or trailing space, so two empty files give an empty string.
        args += " ";
        args += read(OPEN_FILE, OPEN_PREFIX);

        return StringUtils.trimToEmpty(args);
    }

    private static String read(String filename, String prefix) {
        List<String> modules;

        try {
            // A missing or unreadable file is caught below and treated as an empty list, so that
            // file simply contributes no options.
            modules = FileUtils.readLines(IgnitionGateway.get().getSystemManager()
                    .getDataDir()
                    .toPath()
                    .resolve(filename)
                    .toFile());
        } catch (IOException e) {
            e.printStackTrace();
            modules = Collections.emptyList();
        }

        // Each line is used verbatim: the line java.base/java.lang with the opens prefix gives
        // --add-opens=java.base/java.lang=ALL-UNNAMED. Blank lines are not skipped.
        return StringUtils.join(modules.stream()
                .map(m -> prefix + m + UNNAMED_POSTFIX)
                .toArray(), " ");
    }
}
