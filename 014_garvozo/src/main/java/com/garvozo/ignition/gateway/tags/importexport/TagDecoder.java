/*
 * Declares the single decoding step shared by the JSON and legacy importers, which turns text and
 * a base path into a list of tag configurations.
 */
package com.garvozo.ignition.gateway.tags.importexport;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.List;

/**
 * Takes our export format back into a {@link TagConfiguration}.
 */
public interface TagDecoder {

  List<TagConfiguration> decodeData(String data, TagPath basePath, TaskProgressListener progressListener) throws Exception;
}
