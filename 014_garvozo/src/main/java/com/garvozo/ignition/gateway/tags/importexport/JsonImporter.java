/*
 * Decodes JSON tag exports by passing the text and base path straight to
 * TagUtilities.toTagConfiguration, without using the progress listener.
 */
package com.garvozo.ignition.gateway.tags.importexport;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.List;

public class JsonImporter implements TagDecoder {
    @Override
    public List<TagConfiguration> decodeData(String data, TagPath basePath, TaskProgressListener progress) throws Exception {
        return TagUtilities.toTagConfiguration(data, basePath);
    }
}
