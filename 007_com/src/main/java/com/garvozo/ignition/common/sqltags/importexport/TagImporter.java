package com.garvozo.ignition.common.sqltags.importexport;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.tags.config.TagConfiguration;

import java.util.List;

/**
 * Implementations read their source and return the tag configurations built from it.
 */
public interface TagImporter {
	/**
	 * @param progress tracker of work done and current task descriptions.
	 */
	List<TagConfiguration> runImport(TaskProgressListener progress) throws Exception;

}
