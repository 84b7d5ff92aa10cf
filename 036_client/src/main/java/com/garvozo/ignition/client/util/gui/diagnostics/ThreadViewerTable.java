/*
 * Table of all live JVM threads, sorted by name. Each row has an expand toggle, a cell with the
 * thread name followed by its stack frames, and the thread state. The model builds rows from
 * Thread.getAllStackTraces and keeps one expansion flag per row. A mouse press in column 0 flips
 * that flag and resizes the row to fit its lines. Rows are collapsed to 18 px by default, and
 * refresh rebuilds the snapshot and notifies the table.
 */
package com.garvozo.ignition.client.util.gui.diagnostics;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class ThreadViewerTable extends PrettyTable implements MouseListener {

    /**
     * Width of the expand-toggle column; its min, preferred and max are all set to this value, so
     * it never resizes.
     */
    private final int iconColumnWidth = 40;
    private final Icon collapsedIcon = VectorIcons.get("carat-right");
    private final Icon expandedIcon = VectorIcons.get("expand");

    private ThreadViewerTableModel tableModel;

    public ThreadViewerTable() {
        super();
        tableModel = new ThreadViewerTableModel();
        setModel(tableModel);
        setDefaultRenderer(Object.class, new TextAreaRenderer());

        TableColumn column = getColumnModel().getColumn(0);
        column.setMinWidth(iconColumnWidth);
        column.setPreferredWidth(iconColumnWidth);
        column.setMaxWidth(iconColumnWidth);
        column.setCellRenderer(new IconCellRenderer());

        column = getColumnModel().getColumn(2);
        column.setMinWidth(120);
        column.setPreferredWidth(120);
        column.setMaxWidth(120);

        // Gives each text column its own TextAreaRenderer, so multi-line stack text wraps inside
        // the cell.
        for(int i = 1; i < getColumnCount(); i++) {
            getColumnModel().getColumn(i).setCellRenderer(new TextAreaRenderer());
        }

        getTableHeader().setReorderingAllowed(false);

        addMouseListener(this);
    }

    @Override
    protected void paintEmptyRows(Graphics g) {
        int rowCount = getRowCount();
        Rectangle clip = g.getClipBounds();

        int paintStartHeight = 0;
        for(int i = 0; i < rowCount; i++){
            paintStartHeight += getRowHeight(i);
        }

        // Stripe colours continue from rowCount, so the alternating pattern carries on past the
        // real rows.
        if (paintStartHeight < clip.height) {
            for (int i = paintStartHeight, row = 0; i <= 1024; i += 18, row++) {
                g.setColor(colorForRow(row + rowCount));
                g.fillRect(clip.x, paintStartHeight + 18 * row, clip.width, 18);
            }
        }

        g.setColor(getGridColor());
        for (int i = paintStartHeight - 1; i < clip.height; i += 18){
            g.drawLine(0, i, clip.width, i);
        }

        // Vertical lines span at least the visible clip, even when rows end higher.
        int totalHeight = 0;
        for(int i = 0; i < getRowCount(); i++)
            totalHeight += getRowHeight(i);

        if(totalHeight < clip.height) {
            totalHeight = clip.height;
        }

        // With three columns, only the boundary between the thread and state columns is drawn, at
        // x = w0 + w1 - 1. For widths 40 and 500, that is x = 539. The icon column boundary is
        // skipped by the i != 1 check.
        int offset = -1;
        for (int i = 1; i < getColumnCount(); i++) {
            int x = getColumnModel().getColumn(i - 1).getWidth() + offset;
            if (i != 1) {
                g.drawLine(x, 0, x, totalHeight);
            }
            offset += (x + 1);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        Point p = e.getPoint();
        int row = rowAtPoint(p);
        int col = columnAtPoint(p);
        // rowAtPoint returns -1 below the last row, so presses in the empty area are ignored.
        if(col == 0 && row >= 0) {
            tableModel.toggleRowExpansion(row, col);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    @Override
    public void mouseReleased(MouseEvent e) {

    }

    public void refresh(){
        tableModel.refresh();
        // Fired after the model swap so the table picks up the new row count and values.
        tableModel.fireTableDataChanged();
    }

    private class ThreadViewerTableModel extends AbstractTableModel {

        private ArrayList<String> columnNames;
        private ArrayList<ArrayList<String>> rowData;
        /**
         * One flag per row, parallel to rowData. It is reallocated on every refresh, so row
         * indices stay aligned with the current snapshot.
         */
        private boolean[] rowExpansionFlags;

        public ThreadViewerTableModel() {
            super();
            columnNames = new ArrayList<>();
            columnNames.add("");
            columnNames.add(BundleUtil.get().getStringLenient("Diagnostics.ThreadView.ThreadColumnTitle"));
            columnNames.add(BundleUtil.get().getStringLenient("Diagnostics.ThreadView.StateColumnTitle"));

            rowData = new ArrayList<>();
            refresh();
        }

        @Override
        public int getColumnCount() {
            return columnNames.size();
        }

        @Override
        public int getRowCount() {
            return rowData.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if(columnIndex == 0) {
                // Column 0 is synthetic: it returns an icon for the row's flag. Other columns are
                // shifted by one into rowData.
                return rowExpansionFlags[rowIndex] ? expandedIcon : collapsedIcon;
            }
            return rowData.get(rowIndex).get(columnIndex - 1);
        }

        @Override
        public String getColumnName(int col) {
            return columnNames.get(col);
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Only the icon column is excluded from editing.
            return col == 0 ? false : true;
        }

        public void toggleRowExpansion(int row, int col) {
            rowExpansionFlags[row] = !rowExpansionFlags[row];
            // Height is 18 px per text line, counted as newlines plus one across both text
            // columns. A name cell "main\nf1\nf2\n" with a state "RUNNABLE" has 3 newlines, giving
            // 4 lines and 72 px.
            int newlineCount = 1;
            if(rowExpansionFlags[row]) {
                for(int i = 1; i < getColumnCount(); i++) {
                    String text = (String)getValueAt(row, i);
                    for(int j = 0; j < text.length(); j++) {
                        if(text.charAt(j) == '\n') {
                            newlineCount++;
                        }
                    }
                }
                // setRowHeight and repaint here act on the enclosing table, because this model is
                // an inner class.
                setRowHeight(row, 18 * newlineCount);
            } else {
                setRowHeight(row, 18);
            }
            repaint();
        }

        /**
         * Rebuilds the snapshot and resets every row to collapsed. No change event is fired here;
         * the table's refresh fires it, which also drops row heights set earlier.
         */
        public void refresh() {
            // Snapshot of every live thread with its stack at this moment.
            Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();

            rowData = new ArrayList<>();
            List<Thread> sorted = new ArrayList<>(map.size());
            for(Thread t : map.keySet()) {
                sorted.add(t);
            }

            // Sorting by name, ignoring case, gives a stable display order regardless of the map's
            // iteration order.
            Collections.sort(sorted, new Comparator<Thread>(){
                @Override
                public int compare(Thread o1, Thread o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });

            for(Thread t : sorted) {
                ArrayList<String> row = new ArrayList<>();

                StringBuilder sb = new StringBuilder();
                // The first line is the thread name and each following line is one stack frame.
                // Every line ends in a newline, which feeds the row-height count.
                sb.append(t.getName());
                sb.append("\n");
                StackTraceElement[] stack = map.get(t);
                if(stack != null && stack.length > 0) {
                    for(StackTraceElement elm : stack) {
                        sb.append(elm.toString()).append("\n");
                    }
                }
                row.add(sb.toString());
                row.add(t.getState().toString());
                rowData.add(row);
            }
            rowExpansionFlags = new boolean[rowData.size()];
            for(int i = 0; i < rowExpansionFlags.length; i++) {
                rowExpansionFlags[i] = false;
            }
        }
    }

    private class IconCellRenderer extends DefaultTableCellRenderer {

        @Override
        public void setValue(Object value) {
            // Top alignment keeps the toggle icon beside the thread name when an expanded row is
            // tall. A non-Icon value renders as "X".
            if(value != null && value instanceof Icon) {
                setIcon((Icon)value);
                setVerticalAlignment(TOP);
            } else {
                super.setValue("X");
            }
        }
    }

    /**
     * One instance is reused for every cell in its column: each call resets the text and returns
     * the same component. A non-String value renders as "X".
     */
    private class TextAreaRenderer extends JTextArea implements TableCellRenderer {
        public TextAreaRenderer() {
            super();
            setLineWrap(true);
            setWrapStyleWord(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if(value instanceof String) {
                setText((String)value);
            } else {
                setText("X");
            }
            return this;
        }
    }
}
