/*
 * A popup panel that edits a node's dataset value in a table editor, with OK and Cancel buttons.
 * The constructor loads the node's current dataset into the editor. init must then be called to
 * put the panel into a popup and record the popup button, because both actions call hidePopup on
 * it. OK writes the edited dataset back to the node and closes the popup; Cancel only closes it.
 */
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.client.util.gui.DataSetEditorDialog;
import com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.jidesoft.popup.JidePopup;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class DatasetPopupEditor extends JPanel {

    private final DocumentNode node;
    private final DataSetEditorDialog.DatasetEditorPanel editor;
    private final JButton okButton;

    private AbstractJidePopupButton popupHelper;

    DatasetPopupEditor(DocumentNode node) {
        super(new MigLayout());
        this.node = node;

        editor = new DataSetEditorDialog.DatasetEditorPanel();
        // The cast requires the node's value to be a Dataset.
        editor.editModel((Dataset) node.getValue());
        okButton = new JButton(okAction);

        // The editor spans both columns and grows. OK is pushed to the right and shares its cell
        // with Cancel.
        add(editor, "push, grow, spanx 2, wrap");
        add(okButton, "pushx, ax 100%, split");
        add(new JButton(cancelAction));

        setPreferredSize(new Dimension(300, 300));
    }

    public void init(JidePopup popup, AbstractJidePopupButton popupHelper) {
        this.popupHelper = popupHelper;
        popup.setContentPane(this);
        popup.setDefaultFocusComponent(editor.getTable());
        // Making OK the default button lets Enter commit the edit.
        popup.getRootPane().setDefaultButton(okButton);
    }

    /**
     * Field initializers run before the constructor body, so this action already exists when the
     * OK button is built from it.
     */
    private final Action okAction = new AbstractAction(BundleUtil.i18n("words.ok")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            node.setValue(editor.getDataSet());
            popupHelper.hidePopup();
        }
    };

    private final Action cancelAction = new AbstractAction(BundleUtil.i18n("words.cancel")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            popupHelper.hidePopup();
        }
    };
}
