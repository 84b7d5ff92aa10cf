/*
 * Edits a tag's SQL query text property in a SQL code editor with a header and a side toolbar. The
 * toolbar's tag reference action inserts expression-style references. This editor is that action's
 * relative path provider, deriving the edited tag's path from the controller stored by initialize.
 * initialize also loads the text and chooses the tag selection component, and commit writes the
 * text back, wrapped when the property type calls for it. The path supplier, the transfer handler
 * and getTagPath all read the controller field, so they follow the latest initialize.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.expression;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.ignition.designer.tags.UtilsKt;
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider;
import com.garvozo.ignition.designer.tags.editing.TagEditController;
import com.garvozo.ignition.designer.tags.editing.dialog.ExpressionEditorTransferHandler;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.designer.tags.tree.selection.TagTreeReferenceSelectionListener;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.editor.CodeEditor;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

public class TagQueryPropertyEditor extends CustomPropertyEditor<TagEditController> implements RelativePathProvider {

    private final TagTreeReferenceSelectionListener selectionListener;
    private final DesignerContext context;

    private final CodeEditor editor;
    private final VerticalToolbar toolbar;
    /**
     * Set by initialize; null before that or after an initialize without a controller, in which
     * case getTagPath returns null.
     */
    private TagEditController controller;
    private TagReferenceAction tagRef;

    public TagQueryPropertyEditor(DesignerContext context) {
        this.context = context;

        editor = CodeEditorFactory.newSQLEditor();

        toolbar = VerticalToolbar.fromActions();
        toolbar.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

        setLayout(new MigLayout("ins 0, fill"));
        add(new HeaderLabel(BundleUtil.i18n("TagEditor.QueryEditor.Header")), "wrap");

        JPanel content = new JPanel(new MigLayout("ins 0, fill"));
        content.add(editor, "wmin 275, hmin 200, w 750, h 350, grow, push");
        content.add(toolbar, "dock east");
        add(content, "push, grow");

        // The starting selection component comes from a lambda that creates a gateway tags tree;
        // initialize may replace it later.
        tagRef = new TagReferenceAction(
            TextlikeComponent.of(editor),
            this,
            () -> TagSelectionTreePanel.gatewayTagsTree(context)
        ).setStyle(TagReferenceAction.ReferenceStyle.Expression);

        toolbar.addAction(tagRef);

        // Resolves the edited tag's path lazily from the current controller: the parent path's
        // child named by the tag's Name, or null.
        selectionListener = new TagTreeReferenceSelectionListener(
            () -> controller != null && controller.getParentPath() != null ?
                controller.getParentPath().getChildPath(controller.getTarget().getOrDefault(WellKnownTagProps.Name)) : null
        );

        // The transfer handler gets a supplier rather than the controller, so drops use whichever
        // controller the latest initialize set.
        editor.setTransferHandler(new ExpressionEditorTransferHandler(context, editor, () -> controller));
    }

    @Override
    public void initialize(TagEditController controller, Property property) {
        // Stored before anything else so the suppliers built in the constructor see the new
        // controller.
        this.controller = controller;

        // A qualified value is unwrapped before the property value is cast to String.
        editor.setText(controller == null ? "" : textOf(controller.getTarget().getOrDefault(property)));
        DefaultTreeModel model = controller == null ?
            null : controller.getContextProperties().get(TagEditController.TAG_TREE_MODEL);


        TagSelectionComponent selectionComponent = tagRef.getSelectionComponent();
        // Tabbed panel when the controller supplies a tag tree model, gateway tags tree when it
        // does not; a component already of the right kind is kept and only reset.
        if (model != null && !(selectionComponent instanceof TagSelectionTreePanel.TSTabbedPanel)) {
            selectionComponent = TagSelectionTreePanel.tabbedPanel(context);
        } else if (model == null && selectionComponent instanceof TagSelectionTreePanel.TSTabbedPanel) {
            selectionComponent = TagSelectionTreePanel.gatewayTagsTree(context);
        }

        UtilsKt.resetModel(selectionComponent);

        selectionListener.listenTo(selectionComponent);
        updateTagsPanelRoot(context, model, selectionComponent);

        tagRef.setSelectionComponent(selectionComponent);

    }

    @Override
    public String getDisplayValue(TagEditController controller, Property targetProperty) {
        // Shows the raw query text, or an empty string without a controller.
        return controller == null ? "" : textOf(controller.getTarget().getOrDefault(targetProperty));
    }

    @Override
    public boolean commit(TagEditController controller, Property targetProperty) throws Exception {
        Object newVal = editor.getText();
        // A plain String for ordinary properties, wrapped in a BasicQualifiedValue when the
        // declared type is a QualifiedValue.
        if (QualifiedValue.class.isAssignableFrom(targetProperty.getType())) {
            newVal = new BasicQualifiedValue(editor.getText());
        }

        controller.getTarget().set(new PropertyValue(targetProperty, newVal));

        return true;
    }

    @Override
    public TagPath getTagPath() {
        return controller != null && controller.getParentPath() != null ?
            controller.getParentPath().getChildPath(controller.getTarget().getOrDefault(WellKnownTagProps.Name)) : null;
    }

    @Override
    public boolean restrictToSameSource() {
        return false;
    }

    private static String textOf(Object value) {
        if (value instanceof QualifiedValue) {
            value = ((QualifiedValue) value).getValue();
        }
        // Null stays null; a value that is neither a String nor a qualified String makes this cast
        // throw ClassCastException.
        return (String) value;
    }
}
