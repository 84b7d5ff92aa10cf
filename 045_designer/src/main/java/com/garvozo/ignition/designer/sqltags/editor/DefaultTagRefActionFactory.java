/*
 * Supplies the default tag reference selector for tag editor pages: a tag tree panel built from
 * the designer context on first request.
 */
package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceSelectionFactory;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;

public class DefaultTagRefActionFactory implements TagReferenceSelectionFactory {
    TagSelectionComponent comp = null;
    DesignerContext context;

    public DefaultTagRefActionFactory(DesignerContext context) {
        this.context = context;
    }

    /**
     * Builds the panel only once and returns that same instance on every later call, so all
     * callers share one component and its selection. The border is removed so the panel sits flush
     * in its host.
     */
    public TagSelectionComponent createComponent() {
        if (comp == null) {
            TagSelectionTreePanel treePanel = new TagSelectionTreePanel(context);
            treePanel.setBorder(null);
            comp = treePanel;
        }
        return comp;
    }
}
