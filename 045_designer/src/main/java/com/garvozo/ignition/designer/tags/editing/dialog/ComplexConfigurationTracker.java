/*
 * Tracks edits to a tag tree held by a TagStructurePanel, which does the actual loading, change
 * marking and saving. It is built with a root path plus either a new tag or tags to select. load
 * chooses between reloading the panel's current root in place and loading the root afresh.
 */
package com.garvozo.ignition.designer.tags.editing.dialog;

import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Collections;
import java.util.List;

class ComplexConfigurationTracker extends ConfigurationTracker {
    private final TagStructurePanel tagStructurePanel;

    TagPath rootPath = null;
    List<TagPath> paths = null;
    TagConfiguration newTag = null;

    public ComplexConfigurationTracker(TagStructurePanel structurePanel,
                                       TagPath rootPath,
                                       TagConfiguration newTag) {
        this.tagStructurePanel = structurePanel;
        this.rootPath = rootPath;
        this.newTag = newTag;
    }

    public ComplexConfigurationTracker(TagStructurePanel structurePanel,
                                       TagPath rootPath,
                                       List<TagPath> paths) {
        this.tagStructurePanel = structurePanel;
        this.rootPath = rootPath;
        this.paths = paths;
    }

    @Override
    public List<TagPath> getPaths() {
        // Follows the panel's current root rather than rootPath; if the panel has no root, the
        // list is empty.
        TagPath root = tagStructurePanel.getRootPath();

        if (root == null) {
            return Collections.emptyList();
        }

        return Collections.singletonList(root);
    }

    @Override
    public void markModified() {
        super.markModified();
        tagStructurePanel.markNodesChanged();
    }

    @Override
    void load() {
        // Reload in place when the same, unrenamed root is opened again without a new tag
        boolean isReloading =
            newTag == null
            && rootPath != null
            && rootPath.equals(tagStructurePanel.getRootPath())
            && !tagStructurePanel.isRootRenamed()
            && (paths == null || !paths.isEmpty() && rootPath.equals(paths.get(0)))
        ;

        // Example: rootPath A with paths [A], while the panel shows A unrenamed, reloads in place;
        // paths [B] or an empty list loads A afresh.
        if (isReloading) {
            tagStructurePanel.reloadRootTag();
        }
        else {
            tagStructurePanel.loadRootTag(rootPath);
            // Given paths take precedence; newTag is only added when paths is null.
            if (paths != null) {
                tagStructurePanel.setSelectedTags(paths);
            }
            else if (newTag != null) {
                tagStructurePanel.newTag(newTag);
            }
        }
    }

    @Override
    List<TagConfiguration> getConfigToSave() {
        // Returns whatever the panel reports as modified, whatever the value of this tracker's
        // modified flag.
        return tagStructurePanel.getModifiedConfigurations();
    }

}
