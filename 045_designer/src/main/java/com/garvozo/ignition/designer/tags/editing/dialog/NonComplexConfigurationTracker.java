/*
 * Tracks edits to tags edited as flat models in a TagEditorDialog, built from paths to fetch or
 * from one new model. load fetches configs from the gateway tag manager asynchronously, or uses
 * the new model directly. finishLoading stores the models and hands them to the dialog.
 */
package com.garvozo.ignition.designer.tags.editing.dialog;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

class NonComplexConfigurationTracker extends ConfigurationTracker {
    private final TagEditorDialog tagEditorDialog;

    /**
     * Null until loading succeeds when built from paths; set at once when built from a new model.
     */
    List<TagConfigurationModel> targets;
    List<TagPath> paths;

    public NonComplexConfigurationTracker(TagEditorDialog tagEditorDialog, List<TagPath> paths) {
        this.tagEditorDialog = tagEditorDialog;
        this.paths = paths;
    }

    public NonComplexConfigurationTracker(TagEditorDialog tagEditorDialog, TagConfigurationModel newModel) {
        this.tagEditorDialog = tagEditorDialog;
        this.targets = Collections.singletonList(newModel);
    }

    @Override
    public List<TagPath> getPaths() {
        // A new-tag tracker has no paths, so its single model's path is reported; otherwise paths
        // is returned as given.
        if (paths == null && targets != null && targets.size() == 1) {
            return Collections.singletonList(targets.get(0).getPath());
        }

        return paths;
    }

    @Override
    void load() {
        if (targets == null) {
            tagEditorDialog.updateLoadingMessage("Loading edit models from gateway...");
            tagEditorDialog.context.getTagManager()
                .getTagConfigsAsync(paths, false, false)
                .whenComplete(this::finishLoading);
        }
        else {
            finishLoading(targets, null);
        }
    }

    protected void finishLoading(List<TagConfigurationModel> models, @Nullable Throwable ex) {
        // On failure, targets stay unchanged, so a path-based tracker that never loaded saves
        // nothing.
        if (ex != null) {
            ErrorUtil.showError(ex);
        }
        else {
            this.targets = models;
            tagEditorDialog.selectedModelsChanged(models, null);
        }
    }

    @Override
    List<TagConfiguration> getConfigToSave() {
        List<TagConfiguration> ret = new ArrayList<>();

        // Unmodified or unloaded trackers save nothing; once modified, every target is saved, not
        // only changed ones.
        if (isModified() && targets != null) {
            targets.stream().map(TagConfigurationModel::getLocalConfiguration).forEach(ret::add);
        }

        return ret;
    }
}
