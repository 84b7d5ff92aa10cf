/*
 * Shows date patterns in a two-column table, each beside the current time formatted with it,
 * inside a popup menu, and passes the chosen pattern to a FormatSetter. The constructor runs
 * initComponents first, so that getPreferredSize already covers the table and button row when the
 * popup is sized. It then wraps this panel in a JPopupMenu and binds it to the given button
 * through JPopupMenuHelper. A double left-click on a selected row and the OK button both lead to
 * doAccept, which hands over the row's pattern and hides the popup.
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

/** A panel which displays a bunch of examples of date format strings
 * in a popup, letting the user pick one of them.
 */
public class DateFormatPopup extends JPanel
{
    /**
     * Each SimpleDateFormat pattern is one table row, in this order, so adding an entry adds a row
     * with its own live example.
     */
    private static final String[] FORMAT_STRINGS =
    {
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
     * The table and okButton are set in initComponents and the popup in the constructor;
     * setPopupNames needs all three, so call it only after construction.
     */
    JTable table;
    JButton okButton;
    JPopupMenu popup;
    FormatSetter setter;

    public DateFormatPopup(FormatSetter setter, JComponent button)
    {
        this.setter = setter;

        initComponents();

        popup = new JPopupMenu();
        popup.setLayout(new BorderLayout());
        popup.add(this, BorderLayout.CENTER);
        // The popup takes the panel's size once, here: a 300 by 100 viewport plus the button row.
        popup.setPreferredSize(getPreferredSize());

        JPopupMenuHelper.bind(button, popup);
    }


    protected void initComponents()
    {
        setLayout(new BorderLayout());

        table = new JTable(new DateFormatTableModel());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setPreferredScrollableViewportSize(new Dimension(300, 100));
        table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // The double-click needs the left button and a selected row; doAccept checks the
                // selection again.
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
            // The view row is used directly as a model row, which holds because no row sorter is
            // set on this table.
            setter.setFormatString(table.getModel().getValueAt(table.getSelectedRow(),0).toString());
        }
        // The popup closes even with no selection, so OK then just dismisses it.
        popup.setVisible(false);
    }

    // --------------------------------------------------

    static class DateFormatTableModel extends AbstractTableModel
    {
        /**
         * One formatter serves every row; each example cell reapplies its row's pattern before
         * formatting.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat();

        public int getRowCount()
        {
            return FORMAT_STRINGS.length;
        }

        public int getColumnCount()
        {
            return 2;
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            if (columnIndex == 0)
                return FORMAT_STRINGS[rowIndex];
            else
            {
                dateFormat.applyPattern(FORMAT_STRINGS[rowIndex]);
                // A new Date on each call makes the example show the time the cell is rendered.
                Date ts = new Date();
                return dateFormat.format(ts);
            }
        }

        public Class<?> getColumnClass(int columnIndex)
        {
            return String.class;
        }

        public String getColumnName(int column)
        {
            return column == 0 ? "Format String" : "Example";
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }
    }

    /**
     * Names derive from prop, e.g. "start" gives "start-okbutton", "start-popupmenu" and
     * "start-table".
     */
    public void setPopupNames(String prop){
        okButton.setName(prop+"-okbutton");
        popup.setName(prop+"-popupmenu");
        table.setName(prop+"-table");
    }

}
