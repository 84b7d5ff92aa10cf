/*
 * Provider node for the Vision client provider that offers only folders and client tags as new
 * object types. It handles creation and editing through a lazily built TagObjectEditor instead of
 * the context's tag editor. Folders are named through an input dialog and added through the
 * editor's target manager, while other types add a default client tag.
 */
package com.garvozo.ignition.designer.tags.tree.nodes;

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

import javax.annotation.Nullable;

import org.python.google.common.collect.Sets;

public class VisionProjectTagProviderNode extends EditableProviderNode {

    /**
     * Atomic tag type with the id client, listed among the allowed new object types.
     */
    public static final TagTypeDescriptor CLIENT_TAG_TYPE =
        new TagTypeDescriptor(TagObjectType.AtomicTag, "client",
            new LocalizedString("tags.tagtypes.atomic.client"));

    public static final Set<TagTypeDescriptor> allowedTypes = Sets.newHashSet(
        TagTypeDescriptor.FOLDER,
        CLIENT_TAG_TYPE);

    /**
     * Created on first use by classicEditor and then reused for every create and edit on this
     * node.
     */
    TagObjectEditor classicEditor;

    public VisionProjectTagProviderNode(DesignerContext context, TagProviderProps props, BrowseTreeNode parent) {
        super(context, props, parent);
    }

    private TagObjectEditor classicEditor() {
        if (classicEditor ==  null) {
            classicEditor = new TagObjectEditor(context);
        }
        return classicEditor;
    }

    @Nullable
    @Override
    public Set<TagTypeDescriptor> getAllowedNewObjectTypes() {
        return allowedTypes;
    }

    @Override
    public void createTag(TagPath folder, TagTypeDescriptor tagType) {
        try {
            if (tagType.getObjectType() == TagObjectType.Folder) {
                String name = ErrorUtil.showInput(null,
                    BundleUtil.get().getStringLenient("Actions.NewFolder.NamePrompt"),
                    BundleUtil.get().getStringLenient("Actions.NewFolder.Name"));

                // A null name from the prompt creates nothing.
                if (name != null) {
                    TagDefinition def = LegacyTag.createDefaultClientFolderDef(name);
                    ClientSubManager clientTags = classicEditor().getTargetManager();
                    // Without a target manager the folder is skipped with no message; name
                    // collisions are resolved by renaming.
                    if (clientTags != null) {
                        clientTags.addTags(folder, Arrays.<Tag>asList(def), CollisionPolicy.Rename);
                    }
                }
            } else {
                // Every non-folder type adds the same default client tag, named with the localized
                // default tag name.
                classicEditor().addTag(folder, LegacyTag.createDefaultClientTagDef(BundleUtil.i18n("tags.NewTag.DefaultName")));
            }
        } catch (Exception e) {
            // Any exception from the prompt, the editor or the manager is shown in a single error
            // dialog.
            ErrorUtil.showError("Error creating tag", e);
        }
    }

    @Override
    public void editTags(List<TagPath> paths) {
        classicEditor().editTags(paths);
    }

    @Override
    public String toString() {
        // Returns a localized bundle string, not a value taken from the provider properties.
        return BundleUtil.i18n("fpmi.ProjectTagManager.Name");
    }
}
