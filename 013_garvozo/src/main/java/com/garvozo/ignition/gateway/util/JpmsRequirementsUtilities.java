/*
 * Produces an <unnamed> XML fragment listing module/package entries to open and to export, each
 * list read from two conf files: one under the gateway's lib/runtime directory and one of the same
 * name in its data directory. The files are read fresh on every call, lines not of the form
 * module/package are dropped, and the rest are joined with commas, lib/runtime entries first. A
 * missing file adds nothing silently; one that is not a plain file, can't be read or fails to read
 * is logged and adds nothing.
 */
package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class JpmsRequirementsUtilities {
    private static final LoggerEx LOGGER = LogUtil.getLogger( JpmsRequirementsUtilities.class.getSimpleName());

    /**
     * Expected "module/package" format of a conf file line.
     */
    static final Pattern MODULE_PACKAGE_PATTERN = Pattern.compile("^[\\w._]+/[\\w._]+$");

    /**
     * Names of the files read from the "lib/runtime" and data directories.
     */
    private static final String EXPORT_UNNAMED_FILE = "client-exports.conf";
    private static final String OPEN_UNNAMED_FILE = "client-opens.conf";

    /**
     * Writes the current version of the unnamed module description.
     */
    public static void writeCurrentXml( PrintWriter out )
    {
        // Currently the version-4 layout.
        writeVersion4Xml(out);
    }

    /**
     * Writes the unnamed opens and exports, read from the conf files.
     *
     * <pre>{@code
     * <unnamed>
     *     <add-opens></add-opens>
     *     <add-exports></add-exports>
     * </unnamed>
     * }</pre>
     * @param out the stream to which the xml description will be written.
     */
    public static void writeVersion4Xml( PrintWriter out ) {
        // After filtering, entries hold only word characters, dots and one slash, so they are
        // printed between the tags as they are.
        out.print("<unnamed>");

        out.print("<add-opens>");
        out.print(allUnnamedOpens());
        out.print("</add-opens>");

        out.print("<add-exports>");
        out.print(allUnnamedExports());
        out.print("</add-exports>");

        out.print("</unnamed>");
    }

    private static String allUnnamedOpens() {
        return String.join(",",
            readJvmArs(libRuntimeFile(OPEN_UNNAMED_FILE), ","),
            readJvmArs(dataDirFile(OPEN_UNNAMED_FILE), ",")
        );
    }

    private static String allUnnamedExports() {
        return String.join(",",
            readJvmArs(libRuntimeFile(EXPORT_UNNAMED_FILE), ","),
            readJvmArs(dataDirFile(EXPORT_UNNAMED_FILE), ",")
        );
    }

    /**
     * Each failed check returns an empty string, as does a read error. Example: a line
     * "java.base/sun.nio.ch" is kept, while a blank line, a '#' comment or a line with trailing
     * spaces is dropped.
     */
    private static String readJvmArs(File file, String separator) {
        if (!file.exists()) {
            return "";
        }

        if (!file.isFile()) {
            LOGGER.warnf("jpms conf file %s is is not a plain file and will not be read.", file);
            return "";
        }

        if (!file.canRead()) {
            LOGGER.warnf("jpms conf file %s is missing read permission and will not be read.", file);
            return "";
        }
        List<String> modules;
        try {
            modules = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warnf("Error reading jpms conf file %s", file, e);
            modules = Collections.emptyList();
        }
        // Filter out lines that don't meet the expected module/package pattern.
        return StringUtils.join(modules.stream()
                .filter( (line) -> MODULE_PACKAGE_PATTERN.matcher(line).matches())
                .toArray(),
            separator);
    }

    /**
     * Resolved on each call through the running gateway, so IgnitionGateway must already be
     * initialized.
     */
    private static File libRuntimeFile(String fileName) {
        return IgnitionGateway.get().getSystemManager().getLibDir().toPath().resolve("runtime/"+ fileName).toFile();
    }

    private static File dataDirFile(String fileName) {
        return IgnitionGateway.get().getSystemManager().getDataDir().toPath().resolve(fileName).toFile();
    }

    /**
     * Throws so that even reflective construction fails.
     */
    private JpmsRequirementsUtilities() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
}
