/*
 * Tag-provider tree node that sends editing and creation to the designer's tag tools. Editing
 * passes the paths to the tag editor. Creation first builds a configuration through
 * TagUtilities.createNewTag. It then saves folders straight to the tag manager asynchronously and
 * hands every other tag type to the tag editor.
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

    DesignerContext context;

    protected EditableProviderNode(DesignerContext context, TagProviderProps props, BrowseTreeNode parent) {
        super(props, parent);
        this.context = context;
    }

    public void editTags(List<TagPath> paths) {
        context.getTagEditor()
            .editTags(paths);
    }

    public void createTag(TagPath folder, TagTypeDescriptor tagType) {

        TagConfiguration config = TagUtilities.createNewTag(null, folder, tagType, null);

        // if canceled dialog
        if (config == null) {
            return;
        }

        // Folders need no further editing, so they are saved here directly, with the Rename
        // collision policy and an empty security context.
        if (tagType.getObjectType() == TagObjectType.Folder) {
            try {
                // The catch below only sees exceptions thrown while starting the save; failures of
                // the save itself arrive as t in the callback.
                context
                    .getTagManager()
                    .saveTagConfigsAsync(Collections.singletonList(config), CollisionPolicy.Rename, SecurityContext.emptyContext())
                    .whenComplete((r, t) -> {
                        if (t != null) {
                            ErrorUtil.showError(t);
                        }
                        // Holds one QualityCode per saved config; each not-good code is put on its
                        // own line and all are shown together in one error message.
                        if (r != null) {
                            StringBuilder badCodes = new StringBuilder();
                            for (QualityCode qc : r) {
                                if (qc.isNotGood()) {
                                    badCodes.append(qc).append("\n");
                                }
                            }

                            if (!badCodes.isEmpty()) {
                                ErrorUtil.showError("Tag errors occurred during tag create\n" + badCodes);
                            }
                        }
                    });
            } catch (Exception e) {
                ErrorUtil.showError(e);
            }
        } else {
            // Non-folder types open in the tag editor with the new configuration instead of being
            // saved here.
            context.getTagEditor()
                .createTag(config);
        }

    }

}
