package com.garvozo.ignition.common.upgrader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Cleans up after an upgrade of the bundled Jython version.
 * For instance, when version X of Jython is bundled, some files from version X-1 need to be deleted by this code.
 */
class JythonUpgrader {
    /**
     * Paths are relative to user-lib/pylib; a trailing slash marks a directory entry, and resolve
     * ignores it, so the File may be a file or a directory.
     */
    private static final List<String> removedLibFiles271 = List.of(
            "EastAsianWidth.txt",
            "UnicodeData.txt",
            "collections/",
            "distutils/command/wininst-6.exe",
            "distutils/mwerkscompiler.py",
            "gopherlib.py",
            "unittest.py",
            "xml/dom/MessageSource.py"
    );

    private JythonUpgrader() {
    }

    static void upgradeToVersion13(String installDirPath) {
        // Due to the updated version of the jython bundled with Ignition, we need
        // to do a little work to clean up some of the pylib folder before we launch.
        Path pyLib = Path.of(installDirPath, "user-lib", "pylib");
        // A missing pylib is logged and skipped rather than thrown, so the upgrade step never
        // blocks startup.
        if (!pyLib.toFile().exists()) {
            System.err.println("Unable to find pylib/ for Jython upgrade");
            return;
        }

        removedLibFiles271.stream()
                .map(f -> pyLib.resolve(f).toFile())
                .forEach(file -> {
                    // Each entry is handled on its own; a failure is logged and the loop goes on
                    // to the remaining entries.
                    try {
                        if (file.isDirectory()) {
                            deleteDirectory(file);
                        } else {
                            // Entries already gone are not an error, so running this upgrade twice
                            // is harmless.
                            Files.deleteIfExists(file.toPath());
                        }
                    } catch (Exception e) {
                        System.err.printf("Error deleting %s on Jython upgrade: %s%n", file, e.getMessage());
                    }
                });
    }

    /**
     * Deletes children depth first, because Files.delete fails on a non-empty directory.
     */
    private static void deleteDirectory(File dir) throws Exception {
        // listFiles returns null for a plain file or an I/O error; the path is then deleted
        // directly.
        File[] contents = dir.listFiles();
        if (contents != null) {
            for (File file : contents) {
                deleteDirectory(file);
            }
        }

        Files.delete(dir.toPath());
    }
}
