/*
 * Hosts a TagExpressionEditor in a panel and edits one property's expression text on the
 * controller's target. initialize loads the property's value into the editor, and commit writes
 * the editor text back only when it differs from the stored value. The class is also the
 * RelativePathProvider for the editor's reference action, and subclasses supply getTagPath. The
 * controller field is set in initialize and read later by the transfer handler's supplier, so drag
 * and drop always sees the current controller.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.expression;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyConfigurationController;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.expressions.ContextDelegateFunctionFactory;
import com.garvozo.ignition.common.expressions.legacy.TagFunctionFactory;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor;
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider;
import com.garvozo.ignition.designer.tags.editing.TagEditController;
import com.garvozo.ignition.designer.tags.editing.dialog.ExpressionEditorTransferHandler;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/** Common scaffolding code for our various expression-editor custom property editors. */
public abstract class AbstractExpressionPropertyCustomEditor<T extends PropertyConfigurationController>
    extends CustomPropertyEditor<T> implements RelativePathProvider {

    DesignerContext context;
    TagExpressionEditor editor;
    /**
     * Null until initialize runs, or after initialize is given a null controller. Subclass
     * suppliers and the transfer handler read it at the moment they are used.
     */
    T controller;

    public AbstractExpressionPropertyCustomEditor(DesignerContext context) {
        this.context = context;
        // Runs inside the constructor because it builds the tree panel and the function factory
        // from context, so context must be assigned first. A subclass override runs before that
        // subclass's own field initializers.
        initComponents();
    }

    protected void initComponents() {
        setLayout(new MigLayout("ins 0, fill"));
        editor = new TagExpressionEditor(
            new TagSelectionTreePanel(context),
                new TagFunctionFactory(new ContextDelegateFunctionFactory(context), null),
                this
        );

        editor.getCodeEditor().setTransferHandler(
            new ExpressionEditorTransferHandler(context, editor.getCodeEditor(), () -> {
                // The supplier is evaluated on each transfer, not here. A controller that is not a
                // TagEditController yields null.
                return (controller instanceof TagEditController) ? ((TagEditController) controller) : null;
            })
        );

        add(editor, "wmin 275, hmin 200, grow, push");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initialize(T controller, Property property) {
        this.controller = controller;
        // A null controller clears the editor. Otherwise the stored value is cast to String, and
        // that value may itself be null.
        editor.setExpression(controller == null ? "" : ((String) controller.getTarget().getOrDefault(property)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public String getDisplayValue(T controller, Property property) {
        // defaultString turns a null stored value into "", so the display never shows null.
        return controller == null ? "" : StringUtils.defaultString(((String) controller.getTarget().getOrDefault(property)), "");
    }

    @Override
    public boolean commit(T controller, Property property) throws Exception {
        String newExpr = editor.getExpression();

        // If the stored value is "a+1" and the editor holds "a+1", nothing is set and false
        // reports no change. Any other text is written and returns true.
        if (!TypeUtilities.equals(newExpr, controller.getTarget().getOrDefault(property))) {
            controller.getTarget().set(new PropertyValue(property, newExpr));
            return true;
        }

        return false;
    }

    @Override
    public boolean restrictToSameSource() {
        return false;
    }
}
