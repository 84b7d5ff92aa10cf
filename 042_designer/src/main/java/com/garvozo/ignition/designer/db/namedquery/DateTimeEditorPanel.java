/*
 * Wraps an existing text field with a calendar button whose popup lets the user pick a date and
 * time and writes it back into the field as text. The popup editor seeds its chooser from the
 * field's current text. OK formats the chosen value with the same pattern used for parsing, so a
 * value survives a round trip, and Cancel closes the popup without touching the field.
 */
package com.garvozo.ignition.designer.db.namedquery;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton;
import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.popup.JidePopup;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class DateTimeEditorPanel extends JPanel {

    private static final int ICON_SIZE = 14;
    private static final Icon DATE_ICON = VectorIcons.get("calendar").scaleToSize(ICON_SIZE);

    /**
     * Shared with the inner popup editor, which reads it when seeding and writes it on OK.
     */
    JTextField editorTextField;

    public DateTimeEditorPanel(JTextField editorTextField) {
        this.editorTextField = editorTextField;

        AbstractJidePopupButton dateTimePickerButton = new AbstractJidePopupButton(DATE_ICON) {
            @Override
            protected void initPopup(JidePopup popup) {
                // A fresh editor is built each time initPopup runs, so no chooser state carries
                // over from an earlier popup.
                DateTimePopupEditor datePopupEditor = new DateTimePopupEditor();
                datePopupEditor.init(this, popup);
                datePopupEditor.setVisible(true);
            }
        };

        dateTimePickerButton.setMargin(new Insets(0, 2, 0, 0));
        dateTimePickerButton.setBorderPainted(false);

        setLayout(new BorderLayout());
        add(editorTextField, BorderLayout.CENTER);
        add(dateTimePickerButton, BorderLayout.EAST);
    }

    class DateTimePopupEditor extends JPanel {
        private final DateChooserPanel dateTimeChooser;
        private AbstractJidePopupButton popupHelper;
        private JButton okButton;

        DateTimePopupEditor() {
            super(new MigLayout());

            dateTimeChooser = new DateChooserPanel();
            // The chooser's own OK and None buttons are hidden, and the panel's OK and Cancel
            // below replace them; Today stays available.
            dateTimeChooser.setShowOKButton(false);
            dateTimeChooser.setShowNoneButton(false);
            dateTimeChooser.setShowTodayButton(true);
            dateTimeChooser.setTimeDisplayed(true);
            dateTimeChooser.setShowWeekNumbers(false);
            // okAction is declared further down, but field initializers run before this
            // constructor body, so the action is already set here.
            okButton = new JButton(okAction);

            add(dateTimeChooser, "push, grow, spanx 2, wrap");
            add(okButton, "pushx, ax 100%, split");
            add(new JButton(cancelAction));
        }

        /**
         * Must run before OK or Cancel is pressed, because both close the popup through
         * popupHelper.
         */
        public void init(AbstractJidePopupButton popupButton, JidePopup popup) {
            popupHelper = popupButton;
            popup.setContentPane(this);
            // Makes Enter in the popup trigger OK.
            popup.getRootPane().setDefaultButton(okButton);

            Date seedDate = new Date();

            // An empty field, or text that fails to parse such as "abc", falls back to the current
            // time. SimpleDateFormat is lenient by default, so an out-of-range part such as month
            // 13 rolls over instead of failing.
            if (!editorTextField.getText().equals("")) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    seedDate = dateFormat.parse(editorTextField.getText());
                }
                catch (ParseException pe) {
                    seedDate = new Date();
                }
            }

            dateTimeChooser.setSelectedDate(seedDate);
        }

        private final Action okAction = new AbstractAction(BundleUtil.i18n("words.ok")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Date selectedDate = dateTimeChooser.getSelectedDate();
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateString = dateFormat.format(selectedDate);
                editorTextField.setText(dateString);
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
}
