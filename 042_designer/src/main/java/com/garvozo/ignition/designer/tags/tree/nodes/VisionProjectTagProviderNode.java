/*
 * Provider node for project client tags that uses a legacy object editor in place of the
 * designer's tag editor. It limits new objects to folders and client atomic tags. Folders are
 * created from a name prompt as legacy client folder definitions and added through the editor's
 * target manager. Tags are added through the editor with a default client definition, and editing
 * goes through the same editor.
 */
package com.garvozo.ignition.designer.tags.tree.nodes;

import com.google.common.collect.Sets;
import com.garvozo.ignition.client.sqltags.ClientSubManager;
import com.garvozo.ignition.client.sqltags.util.LegacyTag;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.config.ui.TagObjectEditor;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class VisionProjectTagProviderNode extends EditableProviderNode {

    /**
     * Client atomic tag type, with a localized label key, offered as the only non-folder choice
     * under this provider.
     */
    public static final TagTypeDescriptor CLIENT_TAG_TYPE =
        new TagTypeDescriptor(
            TagObjectType.AtomicTag,
            "client",
            new LocalizedString("tags.tagtypes.atomic.client"));

    /**
     * Returned by getAllowedNewObjectTypes, so new objects here are limited to these two types.
     */
    public static final Set<TagTypeDescriptor> allowedTypes = Sets.newHashSet(
        TagTypeDescriptor.FOLDER, CLIENT_TAG_TYPE
    );

    TagObjectEditor classicEditor;

    public VisionProjectTagProviderNode(DesignerContext context, TagProviderProps props, BrowseTreeNode parent) {
        super(context, props, parent);

    }

    /**
     * Built on first use and then reused, so constructing the node does not create an editor.
     */
    private TagObjectEditor classicEditor() {
        if (classicEditor == null) {
            classicEditor = new TagObjectEditor(context);
        }
        return classicEditor;
    }

    @Override
    public @Nullable Set<TagTypeDescriptor> getAllowedNewObjectTypes() {
        return allowedTypes;
    }

    @Override
    public void createTag(TagPath folder, TagTypeDescriptor tagType) {
        try {
            // Folders skip the base class's configuration flow: a name prompt replaces it, and a
            // null result creates nothing.
            if (tagType.getObjectType() == TagObjectType.Folder) {
                String name = ErrorUtil.showInput(
                    null,
                    BundleUtil.get().getStringLenient("Actions.NewFolder.NamePrompt"),
                    BundleUtil.get().getStringLenient("Actions.NewFolder.Name"));

                if (name != null) {
                    TagDefinition def = LegacyTag.createDefaultClientFolderDef(name);
                    // When the editor has no target manager, no folder is added and no error is
                    // shown.
                    ClientSubManager clientTags = classicEditor().getTargetManager();
                    if (clientTags != null) {
                        // Adds the single new folder definition under the given folder with the
                        // Rename collision policy.
                        clientTags.addTags(folder, Arrays.<Tag>asList(def), CollisionPolicy.Rename);
                    }
                }
            } else {
                // Tags get a default definition named from the localized default-name key, and the
                // editor's addTag takes it from there.
                classicEditor().addTag(folder,
                                                       LegacyTag.createDefaultClientTagDef(BundleUtil.i18n("tags.NewTag.DefaultName")));
            }
        } catch (Exception e) {
            // Covers both branches, so a failure in the prompt, in building a definition or in
            // adding it is shown to the user rather than thrown.
            ErrorUtil.showError("Error creating tag", e);
        }
    }

    @Override
    public void editTags(List<TagPath> paths) {
        // Uses the legacy editor rather than context.getTagEditor, which the base class uses.
        classicEditor().editTags(paths);
    }

    @Override
    public String toString() {
        // Label text comes from a fixed resource key, not from the provider props passed to the
        // constructor.
        return BundleUtil.i18n("fpmi.ProjectTagManager.Name");
    }

}
