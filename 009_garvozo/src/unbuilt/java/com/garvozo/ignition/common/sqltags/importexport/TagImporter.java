/*
 * Reads tags from some source into folder-grouped TagImportData, reporting progress to a listener.
 */
package com.garvozo.ignition.common.sqltags.importexport;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;

public interface TagImporter {
    public TagImportData runImport(TaskProgressListener listener) throws Exception;
}
