/*
 * Base for the dialog's trackers. It keeps a modified flag and notifies an optional listener on
 * each markModified call, while subclasses supply loading, the configs to save and the edited
 * paths.
 */
package com.garvozo.ignition.designer.tags.editing.dialog;

import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.tags.editing.ConfigModificationListener;

import java.util.List;

abstract class ConfigurationTracker {
    boolean modified = false;
    ConfigModificationListener listener;

    public boolean isModified() {
        return modified;
    }

    public void markModified() {
        // The flag is never cleared here.
        modified = true;
        if (listener != null) {
            listener.onConfigModified();
        }
    }

    public void setModificationListener(ConfigModificationListener listener) {
        this.listener = listener;
    }

    abstract void load();

    abstract List<TagConfiguration> getConfigToSave();

    abstract List<TagPath> getPaths();
}
