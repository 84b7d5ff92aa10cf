package com.garvozo.ignition.gateway.modules;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.system.SystemManagerImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the optional libraries that modules can require (a module lists them by name in its
 * module.xml): each folder under lib/core/optional is one library, named after the folder, whose
 * jars are served to the client and designer of any module that requires it.
 */
public final class OptionalLibParser {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build(OptionalLibParser.class);

    /**
     * Scope mask of optional library jars: gateway, client and designer.
     */
    private static final int OPTIONAL_LIB_SCOPE = 7;

    private OptionalLibParser() {
    }

    /**
     * Reads the optional libraries under the gateway's lib/core/optional folder.
     *
     * @return library name to its jars; empty when there is no such folder
     */
    public static Map<String, List<JarFile>> loadOptionalLibs() {
        File libDir = SystemManagerImpl.get().getLibDir();
        return loadOptionalLibs(new File(new File(libDir, "core"), "optional"));
    }

    static Map<String, List<JarFile>> loadOptionalLibs(File optionalDir) {
        // listFiles returns null when the folder is missing, is not a directory or cannot be read.
        // All of these give an empty map.
        File[] libraryDirs = optionalDir.listFiles(File::isDirectory);
        if (libraryDirs == null) {
            return Collections.emptyMap();
        }

        Map<String, List<JarFile>> libraries = new HashMap<>();
        for (File libraryDir : libraryDirs) {
            // The suffix test ignores case, so ".JAR" files count too.
            File[] jars = libraryDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
            // A folder without jars is left out, so no library of that name is listed.
            if (jars == null || jars.length == 0) {
                continue;
            }
            // listFiles gives no set order; sorting by name makes the jar order the same on every
            // run.
            Arrays.sort(jars, Comparator.comparing(File::getName));

            List<JarFile> jarFiles = new ArrayList<>(jars.length);
            for (File jar : jars) {
                try {
                    jarFiles.add(new JarFile(jar, OPTIONAL_LIB_SCOPE, false, null, null));
                } catch (IOException e) {
                    // An unreadable jar is logged and skipped. Its library is still listed with
                    // the other jars, or with none.
                    LOG.errorf("Error reading optional library jar %s", jar.getPath(), e);
                }
            }
            libraries.put(libraryDir.getName(), Collections.unmodifiableList(jarFiles));
        }
        return Collections.unmodifiableMap(libraries);
    }
}
