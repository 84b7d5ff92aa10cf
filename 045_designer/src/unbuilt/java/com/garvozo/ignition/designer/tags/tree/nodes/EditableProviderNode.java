/*
 * Provider tree node that routes tag editing and creation through the designer context. editTags
 * hands the paths to the context's tag editor. createTag builds a new configuration, saves folders
 * at once through the tag manager, and opens other tag types in the editor without saving them.
 * VisionProjectTagProviderNode, in the same package, overrides both methods and reads the context
 * field.
 */
package com.garvozo.ignition.designer.tags.tree.nodes;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.TagProviderNode;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.util.TagUtilities;

import java.util.Collections;
import java.util.List;

public class EditableProviderNode extends TagProviderNode {

    /**
     * Package-private so that subclasses in this package can reach the designer context.
     */
    DesignerContext context;

    protected EditableProviderNode(DesignerContext context, TagProviderProps props, BrowseTreeNode parent) {
        super(props, parent);
        this.context = context;
    }

    /**
     * Open the tag editor for the given tags.
     */
    public void editTags(List<TagPath> paths) {
        context.getTagEditor().editTags(paths);
    }

    /**
     * Create a new tag. Folders are saved directly; other tags are just opened in the editor.
     */
    public void createTag(TagPath folder, TagTypeDescriptor tagType) {
        TagConfiguration config = TagUtilities.createNewTag(null, folder, tagType, null);
        // A null config means no tag was produced, so nothing is saved or opened.
        if (config == null) {
            return;
        }

        if (tagType.getObjectType() == TagObjectType.Folder) {
            try {
                // The save runs asynchronously with the Rename collision policy and an empty
                // security context, and its outcome is handled in whenComplete.
                context.getTagManager()
                    .saveTagConfigsAsync(Collections.singletonList(config), CollisionPolicy.Rename,
                        SecurityContext.emptyContext())
                        .whenComplete((r, t) -> {
                            if (t != null) {
                                ErrorUtil.showError(t);
                            }
                            // The failure and the results are checked separately; every quality
                            // code that is not good goes on its own line, so one message lists all
                            // of them.
                            if (r != null) {
                                StringBuilder badCodes = new StringBuilder();
                                for (QualityCode qc : r) {
                                    if (qc.isNotGood()) {
                                        badCodes.append(qc);
                                        badCodes.append("\n");
                                    }
                                }
                                if (badCodes.length() > 0) {
                                    ErrorUtil.showError("Tag errors occurred during tag create\n" + badCodes);
                                }
                            }
                        });
            } catch (Exception e) {
                // Only catches exceptions thrown while starting the save; failures of the save
                // itself arrive in whenComplete.
                ErrorUtil.showError(e);
            }
        } else {
            context.getTagEditor().createTag(config);
        }
    }

}
