/*
 * Adds two actions to the expression editor. A tag reference action inserts references using a
 * swappable selection component and the given relative path provider. A parameter action pops up a
 * sorted menu of parameter names and passes the chosen name to a handler bound to the code editor.
 * The parameter action starts disabled, and setParameters enables it for any non-null array.
 * Property editors replace the selection component through setTagSelectionComponent whenever they
 * are re-initialized.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.expression;

import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.swing.JideMenu;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class TagExpressionEditor extends ExpressionEditor {
    Action udtRef;
    /**
     * Parameter names offered by the popup, or null for none. The array is stored as given, so the
     * in-place sort in the menu reorders the caller's array too.
     */
    String[] expandibles;
    TagReferenceAction refAction;

    public TagExpressionEditor(TagSelectionComponent selectionComponent, FunctionFactory functionFactory, RelativePathProvider relativeProv) {
        super(functionFactory);

    refAction = new TagReferenceAction(TextlikeComponent.of(getCodeEditor()), relativeProv, selectionComponent)
            .setStyle(TagReferenceAction.ReferenceStyle.Expression);

    addAction(refAction);

    udtRef = new BaseAction("TagEditor.Alarming.UDTPropReference", IconUtil.getRootIcon("tags/tree-udt-tag.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            JPopupMenu m = new JPopupMenu();
            // A fresh menu is built on every invocation, so it always reflects the current
            // parameters array.
            new TagExpressionEditor.UdtParamMenu(
                    new ExpressionEditorContextMenu.CodeEditorItemReferenceSelectionHandler(
                            TagExpressionEditor.this.getCodeEditor()
                    )
            ).customize(m);

            // The source must be a JComponent, or this cast fails.
            Component source = ((JComponent) e.getSource());
            int x = ((JComponent) source).getWidth();
            int y = ((JComponent) source).getHeight();

            // A button source puts the popup at the button's bottom-right corner, since x and y
            // are its width and height. Any other source anchors the popup on the code editor, 16
            // pixels below the caret.
            if (!(source instanceof JButton || source instanceof IconButton)) {
                source = TagExpressionEditor.this.getCodeEditor();
                x = TagExpressionEditor.this.getCodeEditor().getCaretLocation().x;
                y = TagExpressionEditor.this.getCodeEditor().getCaretLocation().y + 16;
            }

            m.show(source, x, y);
        }
    };

    // Stays disabled until setParameters supplies an array.
    udtRef.setEnabled(false);
    addAction(udtRef);
    }

    public TagSelectionComponent getTagSelectionComponent() {
        return refAction.getSelectionComponent();
    }

    public void setTagSelectionComponent(TagSelectionComponent newComponent) {
        refAction.setSelectionComponent(newComponent);
    }

    public String[] getParameters() {
        return expandibles;
    }

    public void setParameters(String[] parameters) {
        this.expandibles = parameters;
        // An empty array still enables the action, but its menu then opens with no items. Null
        // disables the action.
        udtRef.setEnabled(parameters != null);
    }

    /// Fills a popup menu with the UDT parameters; choosing one passes its name to the selection handler.
    protected class UdtParamMenu implements JideMenu.PopupMenuCustomizer, ActionListener {

        ExpressionEditorContextMenu.ItemSelectionHandler handler;

        public UdtParamMenu(ExpressionEditorContextMenu.ItemSelectionHandler handler) {
            this.handler = handler;
        }

        @Override
        public void customize(JPopupMenu menu) {
            String[] values = getParameters();

            // With null or no values the menu is left empty.
            if (values != null && values.length > 0) {
                // sort them
                Arrays.sort(values);
                for (String s : values) {
                    JMenuItem itm = new JMenuItem(s);
                    itm.addActionListener(this);
                    menu.add(itm);
                }
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The item's label is the parameter name, so it is passed to the handler unchanged.
            handler.itemSelected(((JMenuItem) e.getSource()).getText());
        }
    }
}
