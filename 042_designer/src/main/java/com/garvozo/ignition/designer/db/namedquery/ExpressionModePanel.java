/*
 * Lets a named query path be given as an expression rather than picked from the project. An
 * expression editor sits above the parameter table, and each edit fires a queryPath property
 * change that calls updateDisplay. No query is resolved from the path, so the parameter table and
 * button bar are always shown. The table is filled only once, with a null query.
 */
package com.garvozo.ignition.designer.db.namedquery;

import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.designer.db.namedquery.components.AbstractQueryPathPanel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.SingleLineExpressionEditor;

import java.awt.EventQueue;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ExpressionModePanel extends AbstractModePanel {

    // The parameter table is only populated on the first display update.
    private boolean initialized = false;

    public ExpressionModePanel(
        DesignerContext context,
        JComponent[] paramActionButtons) {
        super(context, paramActionButtons);
        initComponents();
    }

    protected ExpressionQueryPathPanel createPathPanel() {
        return new ExpressionQueryPathPanel(context);
    }

    private void initComponents() {
        pathPanel = createPathPanel();
        pathPanel.addPropertyChangeListener("queryPath", evt -> updateDisplay(getPath()));

        final JPanel paramsPanel = createParamPanel();
        add(pathPanel, "growx, wrap");
        add(paramsPanel, "h 200, push, grow, wrap");
    }

    @Override
    protected ParameterChoiceTable createParameterTable() {
        return new ParameterChoiceTable(true);
    }

    @Override
    public void updateDisplay(String queryPath) {
        noParams.setVisible(false);
        paramScrollPane.setVisible(true);
        buttonBar.setVisible(true);

        // Only the first call passes the path to the table; later path edits leave the existing
        // rows as they are.
        if (!initialized) {
            paramTable.update(queryPath, null);
            initialized = true;
        }

        revalidate();
        repaint();
    }

    /**
     * Path panel where the query path is given as an expression.
     */
    protected static class ExpressionQueryPathPanel extends AbstractQueryPathPanel {
        /**
         * Set after super(context) returns, so createExpressionEditor can read context; an
         * override must not rely on fields of a further subclass, which are not yet set.
         */
        private final SingleLineExpressionEditor expressionEditor = createExpressionEditor();

        public ExpressionQueryPathPanel(DesignerContext context
        ) {
            super(context);

            // The event is queued with invokeLater, so it fires after the current document event
            // finishes. A null old value makes every edit fire.
            Listen.toDocumentChange(expressionEditor.getCodeEditor().getDocument(),
                s -> EventQueue.invokeLater(() -> firePropertyChange("queryPath", null, expressionEditor.getExpression())));

            add(expressionEditor, "gapleft 2px, push, growx");
        }

        @Override
        public String getPathText() {
            // The null check covers calls made before the field initializer runs, such as from the
            // superclass constructor.
            return expressionEditor != null ? expressionEditor.getExpression() : "";
        }

        @Override
        public void setPathText(String pathText) {
            if (expressionEditor != null) {
                expressionEditor.setExpression(pathText);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            if (expressionEditor != null) {
                expressionEditor.setEnabled(enabled);
            }
        }

        protected SingleLineExpressionEditor createExpressionEditor() {
            return new SingleLineExpressionEditor(context.getExpressionFunctionFactory());
        }
    }
}
