/*
 * Extends the expression editor with two actions. The first inserts tag references into the code
 * editor in expression style through a tag selection component. The second shows a popup of
 * parameter names. setParameters stores the names and enables that popup action only when they are
 * non-null. The popup reads them through getParameters each time it opens and passes the chosen
 * name to a handler built on the code editor.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.expression;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.swing.JideMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class TagExpressionEditor extends ExpressionEditor {

    /**
     * Popup action for parameter names; disabled until setParameters receives a non-null array.
     */
    Action udtRef;
    /**
     * Parameter names from setParameters; the popup menu sorts this same array in place.
     */
    String[] expandibles;
    TagReferenceAction refAction;


    /**
     * @param functionFactory the factory that supplies function & keyword meta & docs for this editor.
     */
    public TagExpressionEditor(TagSelectionComponent selectionComponent,
                               FunctionFactory functionFactory,
                               RelativePathProvider relativeProv) {
        super(functionFactory);

        // The reference action writes into this editor's code editor and is given relativeProv and
        // the selection component passed in.
        refAction = new TagReferenceAction(
            TextlikeComponent.of(getCodeEditor()),
            relativeProv,
            selectionComponent
        ).setStyle(TagReferenceAction.ReferenceStyle.Expression);

        addAction(refAction);

        udtRef = new BaseAction("TagEditor.Alarming.UDTPropReference", VectorIcons.get("tree-udt-tag")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                JPopupMenu m = new JPopupMenu();
                new UdtParamMenu(new ExpressionEditorContextMenu.CodeEditorItemReferenceSelectionHandler(getCodeEditor()))
                    .customize(m);

                // From a toolbar button the popup opens at the button's lower right corner. From
                // any other source it opens at the caret, 16 pixels lower; e.g. a caret at (120,
                // 40) places it at (120, 56).
                JComponent source = (JComponent) e.getSource();
                int x = source.getWidth();
                int y = source.getHeight();

                if (!(source instanceof JButton) && !(source instanceof IconButton)) {
                    source = getCodeEditor();
                    x = getCodeEditor().getCaretLocation().x;
                    y = getCodeEditor().getCaretLocation().y + 16;
                }

                m.show(source, x, y);
            }
        };
        udtRef.setEnabled(false);
        addAction(udtRef);
    }

    /**
     * The selection component lives on the reference action, so setting it here changes what that
     * action uses.
     */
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
        expandibles = parameters;
        udtRef.setEnabled(parameters != null);
    }

    protected class UdtParamMenu implements JideMenu.PopupMenuCustomizer, ActionListener {
        ExpressionEditorContextMenu.ItemSelectionHandler handler;

        public UdtParamMenu(ExpressionEditorContextMenu.ItemSelectionHandler handler) {
            this.handler = handler;
        }

        @Override
        public void customize(JPopupMenu menu) {
            String[] values = getParameters();
            // Null or empty parameters leave the menu empty. Sorting reorders the stored array
            // itself, so later getParameters calls return it sorted.
            if (values != null && values.length > 0) {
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
            // The clicked item's text is the parameter name handed to the handler.
            handler.itemSelected(((JMenuItem) e.getSource()).getText());
        }
    }
}
