/*
 * Edits a tag property's SQL query text in a code editor laid out with a header and a side
 * toolbar. The toolbar holds a tag reference action. initialize loads the text, unwrapping a
 * QualifiedValue if present, and picks the tag selection component the same way the expression
 * editors do. commit writes the text back, wrapped in a QualifiedValue when the property type
 * requires it. The controller field is shared by the transfer handler's supplier, the selection
 * listener and getTagPath, each reading it when used.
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

/**
 * Property editor for SQL query text on tags.
 * <p>
 * If the target property's type is a QualifiedValue, the committed text is wrapped in a QualifiedValue.
 */
public class TagQueryPropertyEditor extends CustomPropertyEditor<TagEditController> implements RelativePathProvider {

    /**
     * Built in the constructor because its supplier captures the controller field, which
     * initialize later fills in.
     */
    private final TagTreeReferenceSelectionListener selectionListener;

    private final CodeEditor editor;
    private final VerticalToolbar toolbar;
    private final DesignerContext context;
    /**
     * Null until initialize runs. The lambdas below see each later assignment because they read
     * the field rather than a copy.
     */
    private TagEditController controller;
    private TagReferenceAction tagRef;

    public TagQueryPropertyEditor(DesignerContext context) {
        this.context = context;
        this.editor = CodeEditorFactory.newSQLEditor();
        this.toolbar = VerticalToolbar.fromActions();
        toolbar.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        setLayout(new MigLayout("ins 0, fill"));
        add(new HeaderLabel(BundleUtil.i18n("TagEditor.QueryEditor.Header")), "wrap");
        JPanel content = new JPanel(new MigLayout("ins 0, fill"));
        content.add(editor, "wmin 275, hmin 200, w 750, h 350, grow, push");
        content.add(toolbar, "dock east");
        add(content, "push, grow");
        // Starts with the gateway tags tree as its selection source, and initialize replaces it
        // whenever the tree model calls for the tabbed panel. Passing this makes getTagPath the
        // base for relative references.
        tagRef = new TagReferenceAction(
            TextlikeComponent.of(editor),
            this,
            () -> TagSelectionTreePanel.gatewayTagsTree(context)
        ).setStyle(TagReferenceAction.ReferenceStyle.Expression);
        toolbar.addAction(tagRef);
        this.selectionListener = new TagTreeReferenceSelectionListener(() -> {
            return controller == null
                ? null
                : controller.getParentPath().getChildPath(controller.getTarget().getOrDefault(WellKnownTagProps.Name));
        });

        // The controller is already a TagEditController, so the supplier returns it with no type
        // check. It may still be null before initialize.
        editor.setTransferHandler(new ExpressionEditorTransferHandler(context, editor, () -> controller));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initialize(TagEditController controller, Property property) {
        this.controller = controller;
        // A qualified value is unwrapped before the property value is cast to String.
        editor.setText(controller == null ? "" : textOf(controller.getTarget().getOrDefault(property)));

        // The tag tree model comes from the controller's context properties. Its presence decides
        // which kind of selection component is used.
        DefaultTreeModel model = controller == null ? null : (DefaultTreeModel) controller.getContextProperties().get(TagEditController.TAG_TREE_MODEL);
        TagSelectionComponent selectionComponent = tagRef.getSelectionComponent();  // default

        // If the desired tree model is different than what the current one is..
        if ((model != null) && !(selectionComponent instanceof TagSelectionTreePanel.TSTabbedPanel)) {
            // For example, a controller carrying a model while the action holds the gateway tree
            // gets a new tabbed panel. A later controller without a model gets a gateway tree
            // back.
            selectionComponent = TagSelectionTreePanel.tabbedPanel(context);
        } else if ((model == null) && (selectionComponent instanceof TagSelectionTreePanel.TSTabbedPanel)) {
            selectionComponent = TagSelectionTreePanel.gatewayTagsTree(context);
        }

        // Applied to whichever component was chosen, reused or new, before it is listened to and
        // installed.
        UtilsKt.resetModel(selectionComponent);

        selectionListener.listenTo(selectionComponent);
        CustomPropertyEditor.updateTagsPanelRoot(context, model, selectionComponent);
        // The component is handed to the action last, after the listener and root are set up.
        tagRef.setSelectionComponent(selectionComponent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public String getDisplayValue(TagEditController controller, Property targetProperty) {
        // Unlike the expression editors there is no defaultString here, so a null stored value is
        // returned as null.
        return controller == null ? "" : textOf(controller.getTarget().getOrDefault(targetProperty));
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean commit(TagEditController controller, Property targetProperty) throws Exception {
        Object newVal = editor.getText();

        // isAssignableFrom also matches subtypes, so a property typed as any QualifiedValue type
        // gets the text wrapped, e.g. BasicQualifiedValue("SELECT 1"). Any other type gets the
        // plain String.
        if (QualifiedValue.class.isAssignableFrom(targetProperty.getType())) {
            newVal = new BasicQualifiedValue(editor.getText());
        }

        // Writes without comparing to the stored value, so commit always sets the property and
        // always returns true.
        controller.getTarget().set(new PropertyValue(targetProperty, newVal));
        return true;
    }

    @Override
    public TagPath getTagPath() {
        // Same parent-plus-Name path that the selection listener's supplier builds. It is null
        // when no controller is set.
        return controller == null ? null : controller.getParentPath().getChildPath(controller.getTarget().getOrDefault(WellKnownTagProps.Name));
    }

    @Override
    public boolean restrictToSameSource() {
        return false;
    }

    /**
     * Accepts null, a String, or a QualifiedValue whose value is a String. Any other type fails
     * the cast.
     */
    private static String textOf(Object value) {
        if (value instanceof QualifiedValue) {
            value = ((QualifiedValue) value).getValue();
        }
        return (String) value;
    }
}
