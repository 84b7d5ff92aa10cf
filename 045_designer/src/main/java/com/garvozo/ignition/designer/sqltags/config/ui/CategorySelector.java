package com.garvozo.ignition.designer.sqltags.config.ui;

import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.sqltags.config.model.EditCategory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Single-selection list of edit categories that tells its listeners whenever the selection
 * changes.
 */
public class CategorySelector extends JPanel {
    public interface CategorySelectionListener
    {
        public void onCategorySelected(EditCategory category);
    }

    private JList list;
    private List<CategorySelectionListener> listeners;

    public CategorySelector() {
        setLayout(new BorderLayout());
        this.listeners = new ArrayList<CategorySelectionListener>();

        list = new JList();
        list.setCellRenderer(new Renderer());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Fires on every selection event, including intermediate adjusting ones and
                // selection cleared by a model swap.
                fireSelectionEvent();
            }
        });
        list.setName("TagEditor-CategoriesList");

        add(new JScrollPane(list), BorderLayout.CENTER);

        setMinimumSize(new Dimension(150, 100));
    }

    public void setCategories(List<EditCategory> categories) {
        DefaultListModel model = new DefaultListModel();

        if(categories != null) {
            for (EditCategory c : categories)
                model.addElement(c);
        }

        // Captured before the model swap so the same category can be reselected when it is still
        // present.
        Object prev = list.getSelectedValue();

        list.setModel(model);

        // A null list leaves an empty model with no selection; an empty list still calls
        // setSelectedIndex(0), which selects nothing.
        if(categories != null) {
            if(model.contains(prev))
                list.setSelectedValue(prev, true);
            else
                list.setSelectedIndex(0);
        }
    }

    public int getCategoryCount() {
        return list.getModel().getSize();
    }

    public EditCategory getEditCategory(int index) {
        return (EditCategory) list.getModel().getElementAt(index);
    }

    protected void fireSelectionEvent() {
        Object selected = list.getSelectedValue();
        for(CategorySelectionListener l : listeners) {
            // Selected may be null when the selection is cleared; listeners must handle a null
            // category.
            l.onCategorySelected((EditCategory) selected);
        }
    }

    public void addCategorySelectionListener(CategorySelectionListener listener) {
        listeners.add(listener);
    }

    public void removeCategorySelectionListener(CategorySelectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * One label reused for every cell, so every visual property is reset on each call to avoid
     * carrying state from the previous cell.
     */
    protected class Renderer extends JLabel implements ListCellRenderer {

        public Renderer() {
        }

        /**
         * Return a component that has been configured to display the specified
         * value. That component's <code>paint</code> method is then called to
         * "render" the cell.  If it is necessary to compute the dimensions
         * of a list because the list cells do not have a fixed size, this method
         * is called to generate a component on which <code>getPreferredSize</code>
         * can be invoked.
         *
         * @param list         The JList we're painting.
         * @param value        The value returned by list.getModel().getElementAt(index).
         * @param index        The cells index.
         * @param isSelected   True if the specified cell was selected.
         * @param cellHasFocus True if the specified cell has the focus.
         * @return A component whose paint() method will render the specified value.
         * @see javax.swing.JList
         * @see javax.swing.ListSelectionModel
         * @see javax.swing.ListModel
         */
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            if (isSelected) {
                setFont(list.getFont().deriveFont(Font.BOLD));
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else {
                setFont(list.getFont().deriveFont(Font.PLAIN));
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            setEnabled(list.isEnabled());

            // Needed for the background colour to be painted at all on a JLabel.
            setOpaque(true);

            if (value instanceof EditCategory) {
                EditCategory tv = (EditCategory) value;
                setText(tv.getTitle());
                setIcon(IconUtil.scaleIcon(tv.getIcon(), 16, 1.0f));
            }
            else  {
                setText("Unknown");
            }
            // Fixed row size keeps every category row the same height regardless of icon or text.
            setPreferredSize(new Dimension(100, 25));

            return this;
        }
    }
}
