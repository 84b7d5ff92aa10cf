/*
 * Shows DecimalFormat patterns in a popup table, each row formatting four sample numbers, and
 * passes the chosen pattern to a FormatSetter. The constructor builds the panel in initComponents
 * before wrapping it in a JPopupMenu sized to it and bound to the given button through
 * JPopupMenuHelper. A double left-click on a selected row and the OK button both call doAccept,
 * which passes column 0 of the selected row to the setter and then hides the popup. setPopupNames
 * uses fields set during construction.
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

/** A panel which displays a bunch of examples of number format strings
 * in a popup, letting the user pick one of them.
 */
public class NumberFormatPopup extends JPanel
{
    /**
     * Each pattern is one row; the part after a semicolon is the negative subpattern, so
     * "#,##0.00;(#,##0.00)" shows -42.4 as (42.40).
     */
    private static final String[] FORMAT_STRINGS =
    {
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

    JTable table;
    JButton okButton;
    JPopupMenu popup;
    FormatSetter setter;

    public NumberFormatPopup(FormatSetter setter, JComponent button)
    {
        this.setter = setter;

        initComponents();

        popup = new JPopupMenu();
        popup.setLayout(new BorderLayout());
        popup.add(this, BorderLayout.CENTER);
        popup.setPreferredSize(getPreferredSize());

        JPopupMenuHelper.bind(button, popup);
    }


    protected void initComponents()
    {
        setLayout(new BorderLayout());

        table = new JTable(new DateFormatTableModel());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The viewport is wider than the date popup's because the model has five columns.
        table.setPreferredScrollableViewportSize(new Dimension(400, 100));
        table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && table.getSelectedRow() != -1)
                    doAccept();
            }
        });
        JScrollPane scroller = new JScrollPane(table);

        this.okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doAccept();
            }
        });
        okButton.setMargin(new Insets(0,2,0,2));

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        btnPanel.add(okButton);

        add(scroller, BorderLayout.CENTER);
        add(btnPanel, BorderLayout.SOUTH);
    }


    protected void doAccept()
    {
        if (table.getSelectedRow() != -1)
        {
            // The selected view row is read as a model row, valid since this table has no row
            // sorter.
            setter.setFormatString(table.getModel().getValueAt(table.getSelectedRow(),0).toString());
        }
        popup.setVisible(false);
    }

    // --------------------------------------------------

    static class DateFormatTableModel extends AbstractTableModel
    {
        /**
         * The sample values give one column each after the pattern column, so the model has 1 + 4
         * = 5 columns.
         */
        private static final double[] EXAMPLES = { 3602.0, 18.639, -42.4, 0.58 };
        
        DecimalFormat numFormat = new DecimalFormat();

        public int getRowCount()
        {
            return FORMAT_STRINGS.length;
        }

        public int getColumnCount()
        {
            return 1 + EXAMPLES.length;
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            if (columnIndex == 0)
                return FORMAT_STRINGS[rowIndex];
            else
            {
                // The shared formatter is repointed at this row's pattern before every cell, e.g.
                // row "#,##0%" turns 0.58 into 58%.
                numFormat.applyPattern(FORMAT_STRINGS[rowIndex]);
                // Column 0 holds the pattern, so column k shows EXAMPLES[k - 1]; column 4 gives
                // 0.58.
                double num = EXAMPLES[columnIndex-1];
                return numFormat.format(num);
            }
        }

        public Class<?> getColumnClass(int columnIndex)
        {
            return String.class;
        }

        public String getColumnName(int column)
        {
            // Headers use the default double text of each sample, e.g. "3602.0" and "-42.4".
            return column == 0 ? "Format String" : ""+EXAMPLES[column-1];
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }
    }

    /**
     * Names derive from prop, e.g. "scale" gives "scale-okbutton", "scale-popupmenu" and
     * "scale-table".
     */
    public void setPopupNames(String prop){
        okButton.setName(prop+"-okbutton");
        popup.setName(prop+"-popupmenu");
        table.setName(prop+"-table");
    }

}
