/*
 * Builds Swing file choosers and defines small file-writing task types for client script
 * utilities. All choosers share one static folder: each chooser opens in the last folder a user
 * approved a file in, and approving a file in any of them updates that folder. A
 * FileWritingTaskFactory makes a FileWritingTask for a target file. The binary and character base
 * classes open and close the file, and subclasses write its contents.
 */
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.util.EasyFileFilter;
import com.garvozo.ignition.common.script.hints.NoHint;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.swing.JFileChooser;

import org.apache.commons.io.IOUtils;

public class ClientFileUtilities {

    /**
     * Parent folder of the last approved file, shared by all choosers. While it is still null, the
     * chooser opens in Swing's default directory.
     */
    private static File _lastKnownFolder;

    @NoHint
    public static JFileChooser getChooser(int dialogType, String desc, String... ext) {

        final JFileChooser chooser = new JFileChooser(_lastKnownFolder);
        chooser.setDialogType(dialogType);
        chooser.setMultiSelectionEnabled(false);
        if (ext != null && ext.length>0 && ext[0] != null) {
            EasyFileFilter extFilter = new EasyFileFilter(ext, desc);
            chooser.addChoosableFileFilter(extFilter);
            chooser.setFileFilter(extFilter);
        }
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.addActionListener(e->{
            if (e.getActionCommand().equals("ApproveSelection")) {
                File file = chooser.getSelectedFile();

                if (file != null) {
                    try {
                        // A file with no parent makes getParentFile return null. The
                        // NullPointerException that follows is caught below, and the folder is
                        // then left unchanged.
                        File parent = file.getParentFile();
                        if (parent.exists() && parent.isDirectory()) {
                            _lastKnownFolder = parent;
                        }
                    } catch (Exception e1) {
                        // dont remember folder
                    }
                }
            }
        });

        return chooser;
    }


    public abstract static class BinaryFileWritingTask implements FileWritingTask {
        /**
         * Opens the file, which is created or truncated, and passes the stream to the subclass.
         * The stream is closed quietly even if the subclass throws.
         */
        public void writeToFile(File file) throws IOException {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                writeToFile(out);
            } finally {
                IOUtils.closeQuietly(out);
            }
        }


        public abstract void writeToFile( FileOutputStream stream ) throws IOException;
    }


    public abstract static class CharFileWritingTask implements FileWritingTask {
        public void writeToFile(File file) throws IOException {
            OutputStreamWriter fw = null;
            try {
                // Always writes UTF-8 through a buffer. The buffer is flushed when the writer is
                // closed after the write; the finally block only closes it on failure.
                fw = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8);
                writeToFile(fw);
                fw.close();
            } finally {
                IOUtils.closeQuietly(fw);
            }
        }

        public abstract void writeToFile( Writer writer ) throws IOException;
    }


    @FunctionalInterface
    public interface FileWritingTaskFactory {

        /**
         * Makes the task that writes a given file, so callers can pick the target file before
         * creating the writer.
         */
        FileWritingTask createWritingTask(File f);
    }


    @FunctionalInterface
    public interface FileWritingTask {

        void writeToFile(File f) throws IOException;
    }

}
