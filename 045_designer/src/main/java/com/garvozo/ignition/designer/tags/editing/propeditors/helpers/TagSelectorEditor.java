/*
 * Provides an accessory property editor that lets the user choose a tag from a tabbed tag tree and
 * store that tag's path in the target property. When it can, the path is stored relative to the
 * controller's parent path. initialize records the controller and the property's current value,
 * resets the panel and its model, attaches the selection listener, and sets the tree root from the
 * model held in the controller's context properties. commit compares the selected path with the
 * recorded value and writes only when they differ, so initialize must run first.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.helpers;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.tags.UtilsKt;
import com.garvozo.ignition.designer.tags.editing.TagEditController;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.designer.tags.tree.selection.TagTreeReferenceSelectionListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.lang3.StringUtils;

public class TagSelectorEditor extends CustomPropertyEditor<TagEditController> {

    private final DesignerContext context;
    /**
     * The constructor casts this to Component and TSTabbedPanel, so it relies on tabbedPanel
     * returning a panel of that type.
     */
    protected TagSelectionComponent treePanel;
    /**
     * String form of the property value captured in initialize, used by commit to decide whether
     * anything changed.
     */
    private String initialPath = null;

    private TagEditController controller;

    private final TagTreeReferenceSelectionListener selectionListener;

    public TagSelectorEditor(DesignerContext context) {
        this.context = context;
        treePanel = TagSelectionTreePanel.tabbedPanel(context);
        ((Component) treePanel).setPreferredSize(new Dimension(275, 200));

        // The supplier yields the path of the tag being edited, the parent path's child named by
        // the target's Name, or null before initialize has set the controller.
        selectionListener = new TagTreeReferenceSelectionListener(
                () -> {
                    if (controller == null) {
                        return null;
                    }
                    return controller.getParentPath().getChildPath(
                            controller.getTarget().getOrDefault(WellKnownTagProps.Name)
                    );
                }
        );

        setLayout(new BorderLayout());
        add(((TagSelectionTreePanel.TSTabbedPanel) treePanel), BorderLayout.CENTER);
    }

    @Override
    public boolean isAccessoryEditor() {
        return true;
    }

    @Override
    public String getMenuTitleKey() {
        return "tags.editing.browsetags";
    }

    @Override
    public void initialize(TagEditController controller, Property targetProperty) {
        this.controller = controller;
        initialPath = TypeUtilities.toString(controller.getTarget().getOrDefault(targetProperty));

        // Clears the panel and its model before the listener is attached and the root is set from
        // this controller's model.
        treePanel.reset();
        UtilsKt.resetModel(treePanel);

        selectionListener.listenTo(treePanel);

        // The context value stored under this key must be a DefaultTreeModel.
        DefaultTreeModel model = controller.getContextProperties()
                .get(TagEditController.TAG_TREE_MODEL);
        CustomPropertyEditor.updateTagsPanelRoot(context, model, treePanel);
    }

    @Override
    public String getDisplayValue(TagEditController controller, Property targetProperty) {
        return null;
    }

    @Override
    public boolean commit(TagEditController controller, Property targetProperty) {
        TagPath path = treePanel.getSelectedTagPath();

        // The comparison uses the full string of the selection, before it is made relative. A null
        // selection gives null, which clears the property unless initialPath was also null.
        String newPath = path == null ? null : path.toStringFull();
        // We generally want to store these as relative paths, while the tag tree model works in absolutes.
        // First we detect if anything *actually* changed, then store it as a relative path if we're reasonably certain the input is valid
        if (!StringUtils.equals(initialPath, newPath)) {
            TagPath targetPath = controller.getParentPath();
            // If either the selection or the parent path is missing, the full string is stored
            // unchanged.
            if (path != null && targetPath != null) {
                newPath = TagPathParser.relativize(path, targetPath).toStringFull();
            }
            controller.getTarget().set(targetProperty, newPath);
            // Old and new values differ (-1 and 0), so Swing delivers the "selection" event
            // instead of skipping it as it does for equal values.
            if (treePanel instanceof Component) {
                ((Component) treePanel).firePropertyChange("selection", -1L, 0L);
            }
            // True reports that the target was modified.
            return true;
        }
        return false;
    }
}
