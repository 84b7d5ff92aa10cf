/*
 * Shows a popup table of number format patterns, each rendering four fixed sample values, and
 * passes the chosen pattern to a FormatSetter. The constructor builds the panel, wraps it in a
 * JPopupMenu and hands that popup and the trigger component to JPopupMenuHelper.bind. A
 * double-click or the OK button goes through doAccept, which sends the column-0 pattern to the
 * setter and hides the popup.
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
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

public class NumberFormatPopup extends JPanel {
    JTable table;
    JButton okButton;

    JPopupMenu popup;

    FormatSetter setter;


    public NumberFormatPopup(FormatSetter setter, JComponent button) {
        this.setter = setter;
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
        // The width allows for five columns: the pattern plus one for each sample value.
        table.setPreferredScrollableViewportSize(new Dimension(400, 100));
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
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
        // With no selection, the setter is not called, but the popup still closes.
        if (table.getSelectedRow() != -1)
            setter.setFormatString(table.getModel().getValueAt(table.getSelectedRow(), 0).toString());
        popup.setVisible(false);
    }


    private static final String[] FORMAT_STRINGS = new String[]{
            "#,##0",
            "#,##0.#",
            "#,##0.00",
            "#,##0.0000",
            "#,##0.00;(#,##0.00)",
            "#,##0%",
            "0.###E0",
            "0",
            "0.#"
    };

    static class DateFormatTableModel extends AbstractTableModel {
        /**
         * Each value gets its own column, covering an integer, a fraction, a negative and a value
         * below one.
         */
        private static final double EXAMPLES[] = new double[]{3602, 18.639, -42.4, .58};
        DecimalFormat numFormat = new DecimalFormat();

        public int getRowCount() {
            return FORMAT_STRINGS.length;
        }

        public int getColumnCount() {
            // One column for the pattern plus one for each sample, which gives 5.
            return EXAMPLES.length + 1;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) return FORMAT_STRINGS[rowIndex];
            // The shared DecimalFormat is re-patterned on every call, e.g. row 2 with column 1
            // formats 3602 as "3,602.00", and row 4 with column 3 formats -42.4 as "(42.40)"
            // through its negative subpattern.
            numFormat.applyPattern(FORMAT_STRINGS[rowIndex]);
            double num = EXAMPLES[columnIndex - 1];
            return numFormat.format(num);

        }

        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        public String getColumnName(int column) {
            // Headers show each sample as Java prints a double, e.g. 3602 becomes "3602.0" and .58
            // becomes "0.58".
            return (column == 0) ? "Format String" : ("" + EXAMPLES[column - 1]);
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }


}
