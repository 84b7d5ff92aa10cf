package com.garvozo.ignition.designer.sqltags.dialog;

import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.designer.util.TextlikeComponent;

import java.util.function.Supplier;

/**
 * A tag reference action for the supplied TextlikeComponent that lets a tag be chosen from a
 * TagSelectionComponent (by default the full tag browse tree).
 */
public class InsertTagAction extends TagReferenceAction {

    public InsertTagAction(DesignerContext context, TextlikeComponent comp, RelativePathProvider relativePathProv) {
        // Each use gets a fresh full browse tree from the supplier rather than a shared one.
        super(comp, relativePathProv, () -> TagSelectionTreePanel.fullBrowseTree(context));
    }

    public InsertTagAction(DesignerContext context, TextlikeComponent comp) {
        // A null relative path provider is passed on to TagReferenceAction as is.
        this(context, comp, null);
    }

    public InsertTagAction(TextlikeComponent comp,
                           RelativePathProvider relativePathProv,
                           Supplier<TagSelectionComponent> f) {
        super(comp, relativePathProv, f);
    }
}
