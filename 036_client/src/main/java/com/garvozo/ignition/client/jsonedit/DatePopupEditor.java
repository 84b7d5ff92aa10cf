/*
 * A popup panel for picking a date and time for a node, with OK and Cancel buttons. The node's
 * current value is loaded in init rather than in the constructor, so each init call refreshes the
 * chooser from the node. init also records the popup button that both actions close, so it must
 * run before either button is used. OK writes the selected date to the node; Cancel leaves the
 * node unchanged.
 */
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton;
import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.popup.JidePopup;

import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class DatePopupEditor extends JPanel {
    private final DocumentNode node;
    private final DateChooserPanel chooser;
    private AbstractJidePopupButton popupHelper;
    private final JButton okButton;

    DatePopupEditor(DocumentNode node) {
        super(new MigLayout());
        this.node = node;

        chooser = new DateChooserPanel();
        // Hides the chooser's own OK, None and Today buttons so that this panel's buttons are the
        // only way to commit; the time is shown as well.
        chooser.setShowOKButton(false);
        chooser.setShowNoneButton(false);
        chooser.setShowTodayButton(false);
        chooser.setTimeDisplayed(true);
        chooser.setShowWeekNumbers(false);

        okButton = new JButton(okAction);

        add(chooser, "push, grow, spanx 2, wrap");
        add(okButton, "pushx, ax 100%, split");
        add(new JButton(cancelAction));
    }

    public void init(AbstractJidePopupButton popupButton, JidePopup popup) {
        popupHelper = popupButton;
        popup.setContentPane(this);

        popup.getRootPane().setDefaultButton(okButton);

        // The cast requires the node's value to be a Date.
        chooser.setSelectedDate((Date) node.getValue());
    }

    private final Action okAction = new AbstractAction(BundleUtil.i18n("words.ok")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            node.setValue(chooser.getSelectedDate());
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
