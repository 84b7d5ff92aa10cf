/*
 * Specialises the expression editor for tag properties. On each initialize it fills the parameter
 * menu from the controller's bindables and chooses a tag selection component. That choice depends
 * on whether the controller's context properties carry a tag tree model. The chosen component is
 * reset, listened to, rooted, then installed on the editor. Relative references resolve against
 * the tag's own path, built from the controller's parent path and the tag's Name property.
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

    /**
     * The supplier reads the controller field each time it is called, so it follows whichever tag
     * was last initialized. It returns null before that.
     */
    private final TagTreeReferenceSelectionListener selectionListener =
        new TagTreeReferenceSelectionListener(() -> controller == null
            ? null :
            controller.getParentPath().getChildPath(controller.getTarget().getOrDefault(WellKnownTagProps.Name))
        );

    public TagExpressionPropertyEditor(DesignerContext context) {
        super(context);
    }

    @Override
    public void initialize(TagEditController controller, Property property) {
        // Runs first so the controller field is set before the lookups below and before the
        // listener's supplier can fire.
        super.initialize(controller, property);
        // A null controller gives null parameters, which disables the parameter action.
        String[] parameters = (controller == null ? null : controller.getBindables());
        editor.setParameters(parameters);

        TagSelectionComponent selectionComponent = editor.getTagSelectionComponent();  // default
        DefaultTreeModel model = controller == null ? null : (DefaultTreeModel) controller.getContextProperties().get(TagEditController.TAG_TREE_MODEL);

        // A model present with a plain tree switches to a tabbed panel, and no model with a tabbed
        // panel switches back to the gateway tree. In both other cases the current component is
        // reused.
        if ((model != null) && !(selectionComponent instanceof TagSelectionTreePanel.TSTabbedPanel)) {
            selectionComponent = TagSelectionTreePanel.tabbedPanel(context);
        } else if ((model == null) && (selectionComponent instanceof TagSelectionTreePanel.TSTabbedPanel)) {
            selectionComponent = TagSelectionTreePanel.gatewayTagsTree(context);
        }

        // Runs on reused and new components alike, so a component kept from an earlier initialize
        // is reset too.
        UtilsKt.resetModel(selectionComponent);

        selectionListener.listenTo(selectionComponent);
        CustomPropertyEditor.updateTagsPanelRoot(context, model, selectionComponent);
        editor.setTagSelectionComponent(selectionComponent);
    }

    @Override
    public TagPath getTagPath() {
        // The same path the selection listener's supplier computes: for parent Folder and Name T1,
        // the child T1 under Folder.
        return controller == null ? null : controller.getParentPath().getChildPath(controller.getTarget().getOrDefault(WellKnownTagProps.Name));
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
