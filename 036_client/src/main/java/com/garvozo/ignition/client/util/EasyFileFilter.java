package com.garvozo.ignition.client.util;

import javax.swing.filechooser.FileFilter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A file chooser filter for one or more file extensions (given without the dot, any case).
 * Directories always pass, so the user can navigate.
 */
public class EasyFileFilter extends FileFilter {

    private final List<String> extensions;
    private final String description;

    public EasyFileFilter(String extension, String description) {
        this(new String[]{extension}, description);
    }

    public EasyFileFilter(String[] extensions, String description) {
        List<String> list = new ArrayList<>();
        for (String ext : extensions) {
            // A null entry throws NullPointerException here.
            String e = ext.toLowerCase(Locale.ROOT);
            // Only one leading dot is removed: ".TXT" and "txt" both become "txt".
            list.add(e.startsWith(".") ? e.substring(1) : e);
        }
        this.extensions = Collections.unmodifiableList(list);
        this.description = description;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            // Matching includes the dot, so "txt" does not accept "mytxt". "archive.tar.gz" passes
            // for both "gz" and "tar.gz".
            if (name.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * @return the first extension, without the dot
     */
    public String getExtension() {
        // Throws IndexOutOfBoundsException if the filter was built from an empty array.
        return extensions.get(0);
    }

    public List<String> getExtensions() {
        return extensions;
    }
}
