/*
 * Tag expression editor that wires the expression editor to the tag being edited. initialize first
 * passes the controller's bindable names to the editor. It then uses a tabbed tag selection panel
 * when the controller supplies a tag tree model, and a gateway tags tree otherwise. Finally it
 * attaches a reference selection listener that resolves the edited tag's path on demand.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.expression;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.tags.UtilsKt;
import com.garvozo.ignition.designer.tags.editing.TagEditController;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.designer.tags.tree.selection.TagTreeReferenceSelectionListener;

import javax.swing.tree.DefaultTreeModel;

public class TagExpressionPropertyEditor extends AbstractExpressionPropertyCustomEditor<TagEditController> {

    public TagExpressionPropertyEditor(DesignerContext context) {
        super(context);
    }

    /**
     * The supplier runs each time a path is needed, so it sees the controller current at that
     * moment; it gives the parent path's child named by the tag's Name, or null without a
     * controller or parent path.
     */
    private final TagTreeReferenceSelectionListener selectionListener = new TagTreeReferenceSelectionListener(
        () -> controller != null && controller.getParentPath() != null ?
            controller.getParentPath()
                .getChildPath(controller.getTarget().getOrDefault(WellKnownTagProps.Name)) : null
    );


    @Override
    public void initialize(TagEditController controller, Property property) {
        super.initialize(controller, property);

        // A null controller gives null parameters, which disables the parameter popup action in
        // the editor.
        String[] parameters = controller == null ? null : controller.getBindables();
        editor.setParameters(parameters);

        TagSelectionComponent selectionComponent = editor.getTagSelectionComponent();
        DefaultTreeModel model = controller == null ?
            null : controller.getContextProperties().get(TagEditController.TAG_TREE_MODEL);

        // The component is replaced only when its kind does not match whether a tree model is
        // present; otherwise the existing one is reused and just reset.
        if (model != null && !(selectionComponent instanceof TagSelectionTreePanel.TSTabbedPanel)) {
            selectionComponent = TagSelectionTreePanel.tabbedPanel(context);
        } else if (model == null && selectionComponent instanceof TagSelectionTreePanel.TSTabbedPanel) {
            selectionComponent = TagSelectionTreePanel.gatewayTagsTree(context);
        }

        UtilsKt.resetModel(selectionComponent);

        selectionListener.listenTo(selectionComponent);
        CustomPropertyEditor.updateTagsPanelRoot(context, model, selectionComponent);

        editor.setTagSelectionComponent(selectionComponent);
    }

    @Override
    public TagPath getTagPath() {
        return controller != null && controller.getParentPath() != null ?
            controller.getParentPath().getChildPath(controller.getTarget().getOrDefault(WellKnownTagProps.Name)) : null;
    }

    @Override
    public String getFrameTitleKey() {
        return "TagEditor.ExpressionEditor.FrameTitle";
    }

    @Override
    public boolean isSmallSize() {
        return false;
    }
}
