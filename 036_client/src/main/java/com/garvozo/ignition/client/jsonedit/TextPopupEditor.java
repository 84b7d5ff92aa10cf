/*
 * A popup panel for editing a node's value as free text in a wrapping text area. init must be
 * called before either button is used, because popupButton stays null until then and both actions
 * call hidePopup on it. OK stores the text as the node's value and closes the popup, while Cancel
 * closes it without changing anything. OK is enabled only if the node's value was editable when
 * the panel was built.
 */
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton;
import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.popup.JidePopup;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

class TextPopupEditor extends JPanel {
    private AbstractJidePopupButton popupButton;

    private final DocumentNode node;
    private final JTextArea textArea;
    private final JButton okButton;

    TextPopupEditor(DocumentNode node) {
        this.node = node;

        setLayout(new MigLayout());
        textArea = new JTextArea();
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        JScrollPane scrollPane = new JScrollPane(textArea);

        JCheckBox wrap = new JCheckBox("wrap", true);
        // The checkbox starts checked to match the text area's initial line wrapping.
        Listen.toStateChange(wrap, textArea::setLineWrap);

        // okAction is a field initializer, so it has already run before this constructor body,
        // which makes it non-null here.
        okAction.setEnabled(node.isValueEditable());
        okButton = new JButton(okAction);

        // The scroll pane spans both columns and grows. On the next row the checkbox pushes OK and
        // Cancel into a single cell on the right.
        add(scrollPane, "push, grow, spanx 2, wrap");
        add(wrap, "pushx");
        add(okButton, "split");
        add(new JButton(cancelAction));

        setPreferredSize(new Dimension(300, 300));
    }

    /**
     * The text is loaded here rather than in the constructor, so each init shows the node's
     * current value. A null value appears as the text "null".
     */
    public void init(AbstractJidePopupButton popupButton, JidePopup popup) {
        this.popupButton = popupButton;

        popup.setContentPane(this);
        popup.setDefaultFocusComponent(textArea);
        // Because OK is the default button, Enter in the popup commits the text.
        popup.getRootPane().setDefaultButton(okButton);

        textArea.setText(String.valueOf(node.getValue()));
    }

    Action okAction = new AbstractAction(BundleUtil.i18n("words.ok")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The value is always stored as a String, whatever type it had before.
            node.setValue(textArea.getText());
            popupButton.hidePopup();
        }
    };

    Action cancelAction = new AbstractAction(BundleUtil.i18n("words.cancel")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            popupButton.hidePopup();
        }
    };
}
