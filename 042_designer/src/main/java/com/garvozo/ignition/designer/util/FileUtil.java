/*
 * Wraps file choosers for opening and saving files. Saving runs in a fixed order: show a save
 * dialog, optionally append a default extension, ask the factory for a writing task, confirm
 * overwrite or create the file, check it is writable, then write. Each failure either shows an
 * error or returns false. The simpler saveToFile overloads all funnel into the six-argument
 * version.
 */
package com.garvozo.ignition.designer.util;

import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FileUtil {

    /**
     * Returns the chosen path, or null when the dialog is cancelled or closed; the filter
     * description is the upper-cased extension plus " Files", so "csv" gives "CSV Files".
     */
    public static String openFile(Component parent, String extension) {
        JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.OPEN_DIALOG, extension != null ? extension.toUpperCase() + " Files" : null, new String[]{extension});
        int ret = chooser.showOpenDialog(parent);
        if (ret == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile().getPath();
        }

        return null;
    }

    /**
     * Save something to a file.
     *
     * @param parent the parent component for proper dialog placement.
     * @param filename the default filename to provide.
     * @param extension the file extension.
     * @param fileTypeDescription a description for what the file should contain.
     * @param writer the object that actually handles writing the data.
     */
    public static void saveToFile(Component parent, String filename, String extension, String fileTypeDescription, final ClientFileUtilities.FileWritingTask writer) {
         // The factory ignores the chosen file and hands back the same writer every time.
         saveToFile(parent, filename, extension, fileTypeDescription, (ClientFileUtilities.FileWritingTaskFactory) file -> writer);
    }


    public static void saveToFile(Component parent, String filename, String extensionList, String fileTypeDescriptionList, ClientFileUtilities.FileWritingTaskFactory factory) {
        // No forced extension is applied here, and the success flag is dropped.
        saveToFile(parent, filename, extensionList, null, fileTypeDescriptionList, factory);
    }

    public static boolean saveToFile(Component parent, String filename, String extensionList, String forcedDefaultExtension, String fileTypeDescriptionList, ClientFileUtilities.FileWritingTaskFactory factory) {
        // The list is comma separated, so "json,xml" becomes two filter extensions.
        String[] extArgs = extensionList.split(",");

        JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.SAVE_DIALOG, fileTypeDescriptionList, extArgs);

        chooser.setSelectedFile(new File(filename));
        int ret = chooser.showSaveDialog(parent);
        if (ret == JFileChooser.APPROVE_OPTION) {
            File file = applyForcedDefaultExtension(forcedDefaultExtension, extArgs, chooser);

            // The writing task is requested before any prompt or file creation, so a null task
            // leaves the disk untouched and returns false.
            ClientFileUtilities.FileWritingTask writer = factory.createWritingTask(file);
            if (writer == null) {
                return false;
            }

            if (file.exists()) {
                Boolean overwrite = ErrorUtil.showConfirm(
                        BundleUtil.get().getStringLenient("FileUtil.OverwritePrompt.Message", new Object[]{file.getPath()}),
                        BundleUtil.get().getStringLenient("FileUtil.OverwritePrompt.Title"));

                if (!Boolean.TRUE.equals(overwrite)) {
                    return false;
                }
            }
            else {
                try {
                    // Creating the empty file first matters because File.canWrite() returns false
                    // for a path that does not exist, which would otherwise block the write below.
                    file.createNewFile();
                } catch (IOException e) {
                    ErrorUtil.showError(BundleUtil.get().getStringLenient("FileUtil.Errors.ErrorCreating"), e);
                    return false;
                }
            }

            if (file.canWrite()) {
                try {
                    writer.writeToFile(file);
                    return true;
                } catch (IOException e) {
                    ErrorUtil.showError(BundleUtil.get().getStringLenient("FileUtil.Errors.ErrorWriting"), e);
                    return false;
                }
            }
            else {
                ErrorUtil.showError(BundleUtil.get().getStringLenient("FileUtil.Errors.UnableToWrite"));
            }
        }

        return false;
    }

    /**
     * With a forced extension, the selection keeps its name only if its extension matches one of
     * extArgs ignoring case; otherwise the forced one is appended. With extArgs {"json","xml"} and
     * forced "json": "report" becomes "report.json", "report.XML" stays, and "report.txt" becomes
     * "report.txt.json".
     */
    private static File applyForcedDefaultExtension(String forcedDefaultExtension, String[] extArgs, JFileChooser chooser) {
        File selectedFile = chooser.getSelectedFile();
        if (forcedDefaultExtension != null) {
            String chosenExt = FilenameUtils.getExtension(selectedFile.getAbsolutePath());
            boolean hasAcceptableExt = false;

            if (extArgs != null) {
                for (String ext : extArgs) {
                    if (StringUtils.equalsIgnoreCase(chosenExt, ext)) {
                        hasAcceptableExt = true;
                        break;
                    }
                }
            }

            if (!hasAcceptableExt) {
                selectedFile = new File(new StringBuilder(selectedFile.getPath()).append(".").append(forcedDefaultExtension).toString());
            }
        }
        return selectedFile;
    }
}
