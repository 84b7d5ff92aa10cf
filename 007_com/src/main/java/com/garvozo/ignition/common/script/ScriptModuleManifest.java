/*
 * Keeps a sorted set of relative file paths under a Python library directory, stored one per line
 * in a MANIFEST.MF file inside that directory. read loads the set, or an empty one with a warning
 * when the file is absent, and write joins it back with newlines. diff walks the directory on disk
 * and returns a new manifest holding only the files the set does not list. main builds a manifest
 * of every file under the directory given as its first argument and writes it there, sharing the
 * same directory walk and MANIFEST.MF filter as diff.
 */
package com.garvozo.ignition.common.script;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.LogManager;

public class ScriptModuleManifest {

    // ------------ Instance Members ------------

    Set<String> fileList;

    String pylibDirName;


    private ScriptModuleManifest(String dir, Collection<String> fileList) {
        // A TreeSet keeps entries sorted and drops duplicates, and it copies the given collection,
        // so later changes to that collection (such as the Sets.difference view built in diff) do
        // not reach this manifest.
        this.fileList = new TreeSet<>(fileList);
        this.pylibDirName = dir;
    }

    public static ScriptModuleManifest read(String dir) throws Exception {
        // Ensures the separator is present so the file name can be appended directly; "lib"
        // becomes "lib/" on a system whose separator is '/'.
        if (!dir.endsWith(File.separator)) {
            dir += File.separator;
        }

        File manFile = new File(dir + "MANIFEST.MF");
        List<String> files;
        if (manFile.exists()) {
            files = Files.readLines(manFile, Charset.defaultCharset());
        } else {
            files = Collections.emptyList();
            LogManager.getLogger(ScriptModuleManifest.class)
                .warn(String.format("Manifest file '%s' not found.", manFile.getAbsolutePath()));
        }

        return new ScriptModuleManifest(dir, files);
    }

    public void write(String dir) throws Exception {
        if (!dir.endsWith(File.separator)) {
            dir += File.separator;
        }

        File outFile = new File(dir + "MANIFEST.MF");
        // Entries are joined with no trailing newline, and read splits the file back into the same
        // entries.
        Files.write(Joiner.on("\n").join(fileList), outFile, Charset.defaultCharset());
    }

    public ScriptModuleManifest diff() {
        Set<String> libDirListing = new HashSet<>();
        File pylibDir = new File(this.pylibDirName);
        list(libDirListing, pylibDir, "");

        // The result holds files found on disk that are not in this manifest; entries listed but
        // missing on disk are not reported.
        return new ScriptModuleManifest(pylibDirName, Sets.difference(libDirListing, this.fileList));
    }

    public List<String> getFilesList() {
        return new ArrayList<>(this.fileList);
    }


    // ------------ Main Methods ------------

    public static void main(String[] args) {
        String pylib = args[0];
        createDefaultManifest(pylib);
    }

    private static void createDefaultManifest(String pylib) {
        File dir = new File(pylib);
        Set<String> fileList = new HashSet<>();
        list(fileList, dir, "");

        ScriptModuleManifest manifest = new ScriptModuleManifest(pylib, fileList);
        try {
            manifest.write(pylib);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void list(final Set<String> fileList, File file, String path) {
        if (file.isDirectory()) {
            for (File f : file.listFiles(noManifest)) {
                // Each level appends the parent directory's own name, so the root name ends up in
                // every entry. Walking root "pylib" that holds "a/b.py" passes "/pylib", then
                // "/pylib/a", and listFile produces "pylib/a/b.py".
                list(fileList, f, path + "/" + file.getName());
            }
        } else {
            listFile(fileList, file, path);
        }
    }

    /**
     * The filter is applied to every directory listing, so a MANIFEST.MF file is skipped at any
     * depth, not only at the root.
     */
    private static FileFilter noManifest = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName();
            return !"MANIFEST.MF".equals(name);
        }
    };

    private static void listFile(Set<String> fileList, File file, String path) {
        String s = path + "/" + file.getName();
        s = s.substring(1, s.length());     // Get rid of the leading '/'
        fileList.add(s);
    }

}
