/*
 * Offers a list of choices with one selection at a time, plus a filter field and OK/Cancel
 * buttons, built to be the content pane of a JidePopup. Each edit of the filter hands the shared
 * filterRunnable to EDTUtil.coalescingInvokeLater. That runnable rebuilds the list model from the
 * matching choices and reselects the prior value. A selection listener keeps selectedChoice and
 * the OK button's enabled state in step with the list. OK fires a "selectedChoice" property change
 * and hides the popup; Cancel only hides it. init must run before either button is used, since it
 * supplies the popup button they hide.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton;
import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.popup.JidePopup;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * A popup picker, that takes a list of objects, and an optional {@link ListCellRenderer} that can represent those
 * objects in a meaningful user-facing manner.
 *
 * @param <E> the type of the choices
 */
public class SearchableChoicePicker<E> extends JPanel {

    public SearchableChoicePicker() {
        // Begins with an empty list; choices can be supplied later through setChoices.
        this(new ArrayList<>());
    }

    public SearchableChoicePicker(List<E> choices) {
        this.choices = choices;
        selectedChoice = null;
        // okAction is a field initializer, and those run before this constructor body, so it is
        // already built. okButton must be set before createList, which enables or disables it.
        okButton = new JButton(okAction);
        field = new JTextField(15);
        list = createList();
        // Built once so the same instance is handed to EDTUtil on every edit.
        filterRunnable = () -> {
            // Captured before filterList swaps the model, because JList.setModel clears the
            // selection.
            E selectedValue = list.getSelectedValue();
            filterList(field.getText());
            if (selectedValue != null) {
                list.setSelectedValue(selectedValue, true);
            }
        };

        setLayout(new MigLayout());

        JScrollPane scrollPane = new JScrollPane(list);
        add(scrollPane, "push, grow, wrap 10px");

        add(HeaderLabel.forKey("JsonEditor.FilterText"), "wrap");
        add(createFilterField(), "grow, wrap 20px");
        add(new JSeparator(SwingConstants.HORIZONTAL), "growx, spanx, wrap 8px, pad 0 -12 0 12");
        add(okButton, "split, align right");
        add(new JButton(cancelAction));

        setPreferredSize(new Dimension(300, 600));
    }

    public Action getOkAction() {
        return okAction;
    }

    public void init(AbstractJidePopupButton popupButton, JidePopup popup) {
        this.popupButton = popupButton;
        popup.setContentPane(this);
        // The list gets focus when the popup opens, and Enter presses OK only while OK is enabled.
        popup.setDefaultFocusComponent(list);
        popup.getRootPane().setDefaultButton(okButton);
    }

    /**
     * Each call copies the given choices, in their given order, into a new model.
     */
    private ListModel<E> createDefaultListModel(List<E> choices) {
        DefaultListModel<E> model = new DefaultListModel<>();
        choices.forEach(model::addElement);
        return model;
    }

    public void setListCellRenderer(ListCellRenderer<? super E> renderer) {
        list.setCellRenderer(renderer);
    }

    public void setValue(E object) {
        list.setSelectedValue(object, true);
    }

    public void clearFilter() {
        // Removing non-empty text fires removeUpdate, which schedules a refilter that shows every
        // choice again.
        field.setText("");
    }

    /**
     * The new choices appear unsorted and unfiltered until the filter text is next edited, and
     * later filtering reads from this list.
     */
    public void setChoices(List<E> choices) {
        this.choices = choices;
        list.setModel(createDefaultListModel(choices));
    }

    private JList<E> createList() {
        JList<E> selectionList = new JList<>(createDefaultListModel(choices));
        selectionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // A newly built JList has no selection, so OK starts disabled until the user picks an
        // item.
        int selectedIndex = selectionList.getSelectedIndex();
        if (selectedIndex != -1) {
            okButton.setEnabled(true);
            selectedChoice = selectionList.getModel().getElementAt(selectedIndex);
        } else {
            okButton.setEnabled(false);
        }

        selectionList.addListSelectionListener(e -> {
            // Reads the list field, not selectionList; both are the same object once the
            // constructor has assigned it.
            int index = list.getSelectedIndex();
            if (index != -1) {
                selectedChoice = list.getModel().getElementAt(index);
                okButton.setEnabled(true);
            } else {
                selectedChoice = null;
                okButton.setEnabled(false);
            }
        });

        return selectionList;
    }

    private JTextField createFilterField() {
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                filter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                filter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // ignore
            }

            private void filter() {
                // Runs for both insertions and removals; attribute-only changes are ignored above.
                EDTUtil.coalescingInvokeLater(filterRunnable, 150);
            }
        });

        return field;
    }

    /**
     * The match is case-insensitive on toString, and the result is sorted ignoring case. For
     * example, with choices Beta, alpha and Gamma, the text "A" keeps all three as alpha, Beta,
     * Gamma, while "et" keeps only Beta.
     */
    private void filterList(String filterText) {
        List<E> sorted = new ArrayList<>();
        String filterStr = filterText.toLowerCase();
        choices.forEach(listItem -> {
            String listStr = listItem.toString().toLowerCase();
            if (listStr.contains(filterStr)) {
                sorted.add(listItem);
            }
        });
        sorted.sort((a, b) -> a.toString().compareToIgnoreCase(b.toString()));
        list.setModel(createDefaultListModel(sorted));
    }

    private AbstractJidePopupButton popupButton;
    private final JList<E> list;
    private final JButton okButton;
    private final JTextField field;

    private final Runnable filterRunnable;
    private List<E> choices;
    private E selectedChoice;

    private transient Action okAction =
        new AbstractAction(BundleUtil.i18n("words.ok")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The old value is always null, so listeners are told on every OK press, even when
                // the same choice is confirmed twice.
                SearchableChoicePicker.this.firePropertyChange("selectedChoice", null, selectedChoice);
                // popupButton is set only in init; it is null until then.
                popupButton.hidePopup();
            }
        };

    private transient Action cancelAction =
        new AbstractAction(BundleUtil.i18n("words.cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                popupButton.hidePopup();
            }
        };
}
