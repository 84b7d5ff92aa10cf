/*
 * Shows a popup table of date format patterns, each next to the current time formatted with it,
 * and passes the chosen pattern to a FormatSetter. The constructor builds the panel, wraps it in a
 * JPopupMenu and hands that popup and the trigger component to JPopupMenuHelper.bind. Choosing a
 * row, by double-click or the OK button, goes through doAccept, which calls the setter and hides
 * the popup.
 */
package com.garvozo.ignition.designer.gui.table;

import com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

public class DateFormatPopup extends JPanel {
    JTable table;
    JButton okButton;

    JPopupMenu popup;

    FormatSetter setter;


    public DateFormatPopup(FormatSetter setter, JComponent button) {
        this.setter = setter;
        // Components are built first so that getPreferredSize can size the popup below.
        initComponents();

        popup = new JPopupMenu();
        popup.setLayout(new java.awt.BorderLayout());
        popup.add(this, java.awt.BorderLayout.CENTER);
        popup.setPreferredSize(getPreferredSize());

        JPopupMenuHelper.bind(button, popup);
    }


    protected void initComponents() {

        setLayout(new BorderLayout());

        table = new JTable(new DateFormatTableModel());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setPreferredScrollableViewportSize(new Dimension(300, 100));
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double-click only accepts when a row is selected, so a double-click that
                // leaves nothing selected does nothing.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    if (table.getSelectedRow() != -1)
                        doAccept();
                }
            }
        });

        JScrollPane scroller = new JScrollPane(table);

        okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doAccept();
            }
        });
        okButton.setMargin(new Insets(0, 2, 0, 2));

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        btnPanel.add(okButton);

        add(scroller, BorderLayout.CENTER);

        add(btnPanel, BorderLayout.SOUTH);
    }


    protected void doAccept() {
        // With no selection, the setter is not called, but the popup still closes, so OK with
        // nothing chosen simply dismisses it.
        if (table.getSelectedRow() != -1)
            setter.setFormatString(table.getModel().getValueAt(table.getSelectedRow(), 0).toString());
        popup.setVisible(false);
    }


    private static final String[] FORMAT_STRINGS = new String[]{
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "M/d/yyyy",
            "M/d/yy",
            "EEEE, MMMM d, yyyy",
            "MMMM d, yyyy",
            "MMM. d, yyyy",
            "d-MMM-yy",
            "MMM-yy",
            "M/d/yyyy h:mm a",
            "M/d/yyyy h:mm:ss a",
            "M/d/yy h:mm a",
            "M/d/yy h:mm:ss a",
            "h:mm:ss a",
            "h:mm a",
            "H:mm:ss",
            "H:mm"
    };

    /**
     * Column 0 holds the pattern and column 1 holds an example rendered at the time the cell is
     * asked for.
     */
    static class DateFormatTableModel extends AbstractTableModel {
        SimpleDateFormat dateFormat = new SimpleDateFormat();

        public int getRowCount() {
            return FORMAT_STRINGS.length;
        }

        public int getColumnCount() {
            return 2;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) return FORMAT_STRINGS[rowIndex];
            // One SimpleDateFormat is shared by all rows, so the pattern is reapplied on every
            // call before formatting a fresh new Date().
            dateFormat.applyPattern(FORMAT_STRINGS[rowIndex]);
            Date ts = new Date();
            return dateFormat.format(ts);

        }

        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        public String getColumnName(int column) {
            return (column == 0) ? "Format String" : "Example";
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }


}
