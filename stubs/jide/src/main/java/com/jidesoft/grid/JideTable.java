// Stand-in for com.jidesoft.grid.JideTable (JIDE Grids, commercial, no registry serves it): a JTable with cell styles, context-sensitive renderers and editors and row mapping.
package com.jidesoft.grid;

import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * A JTable that
 * <ul>
 * <li>maps its rows to the rows of the model under its sorting or filtering models
 * ({@link #getActualRowAt(int)});</li>
 * <li>styles cells whose model is a {@link StyleModel};</li>
 * <li>renders and edits the cells of a {@link TreeTableModel} with the renderer and editor that
 * {@link CellRendererManager} and {@link CellEditorManager} keep for the cell's type and editor
 * context;</li>
 * <li>shows the column tooltips of a {@link ToolTipSupport} model on its header;</li>
 * <li>starts editing after {@link #setClickCountToStart(int) a number of clicks}, and can size its
 * columns to their contents.</li>
 * </ul>
 */
public class JideTable extends JTable {

    private int clickCountToStart;
    private boolean columnAutoResizable;
    private TableCellRenderer defaultCellRenderer;

    public JideTable() {
        super();
    }

    public JideTable(TableModel model) {
        super(model);
    }

    public JideTable(TableModel model, TableColumnModel columnModel) {
        super(model, columnModel);
    }

    public JideTable(Object[][] rowData, Object[] columnNames) {
        super(rowData, columnNames);
    }

    public JideTable(int numRows, int numColumns) {
        super(numRows, numColumns);
    }

    // ---- rows through wrapper models ----

    /**
     * @return the index, in the model under all sorting and filtering models, of the row shown at
     * the index; -1 if there is none
     */
    public int getActualRowAt(int row) {
        int r = row;
        for (TableModel m = getModel(); m instanceof TableModelWrapper w && r >= 0; m = w.getActualModel()) {
            r = w.getActualRowAt(r);
        }
        return r;
    }

    /**
     * @return the index at which the row of the model under all sorting and filtering models is
     * shown; -1 if it is not
     */
    public int getSortedRowAt(int actualRow) {
        return visualRow(getModel(), actualRow);
    }

    private static int visualRow(TableModel m, int actualRow) {
        if (m instanceof TableModelWrapper w) {
            int inner = visualRow(w.getActualModel(), actualRow);
            return inner < 0 ? -1 : w.getVisualRowAt(inner);
        }
        return actualRow;
    }

    /**
     * @return the first model of the type in the chain of wrapper models, starting with the
     * table's, or null
     */
    protected <M> M findModel(Class<M> type) {
        for (TableModel m = getModel(); m != null; m = m instanceof TableModelWrapper w ? w.getActualModel() : null) {
            if (type.isInstance(m)) {
                return type.cast(m);
            }
        }
        return null;
    }

    /**
     * @return the row of the model of the type that the table row shows
     */
    private int rowIn(TableModel target, int row) {
        int r = row;
        for (TableModel m = getModel(); m != target && m instanceof TableModelWrapper w && r >= 0; m = w.getActualModel()) {
            r = w.getActualRowAt(r);
        }
        return r;
    }

    /**
     * @return the cell (column as x, row as y) at the point; -1 where there is none
     */
    public Point getCellAt(Point p) {
        return new Point(columnAtPoint(p), rowAtPoint(p));
    }

    /**
     * @param fills whether the table stretches to the bottom of its viewport when its rows are
     * fewer than the viewport is high
     */
    public void setFillsBottom(boolean fills) {
        setFillsViewportHeight(fills);
    }

    /**
     * Scrolls the table so that the row (a view index) is shown; does nothing for a row it lacks.
     */
    public void scrollRowToVisible(int row) {
        if (row >= 0 && row < getRowCount()) {
            scrollRectToVisible(getCellRect(row, 0, true));
        }
    }

    // ---- renderers ----

    /**
     * @param renderer the renderer of every cell whose column has none; null for the usual ones
     */
    public void setDefaultCellRenderer(TableCellRenderer renderer) {
        this.defaultCellRenderer = renderer;
        repaint();
    }

    public TableCellRenderer getDefaultCellRenderer() {
        return defaultCellRenderer;
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        return getActualCellRenderer(row, column);
    }

    /**
     * @return the renderer of the cell: the column's, else the one registered for the cell's type
     * and editor context, else the table's default cell renderer, else the one for the column class
     */
    public TableCellRenderer getActualCellRenderer(int row, int column) {
        TableCellRenderer r = getColumnModel().getColumn(column).getCellRenderer();
        if (r != null) {
            return r;
        }
        TreeTableModel<?> tree = findModel(TreeTableModel.class);
        if (tree != null) {
            int actual = rowIn(tree, row);
            int modelColumn = convertColumnIndexToModel(column);
            EditorContext context = tree.getEditorContextAt(actual, modelColumn);
            if (context != null && !EditorContext.DEFAULT_CONTEXT.equals(context)) {
                TableCellRenderer registered = CellRendererManager.getRenderer(tree.getCellClassAt(actual, modelColumn), context);
                if (registered != null) {
                    return registered;
                }
            }
        }
        if (defaultCellRenderer != null) {
            return defaultCellRenderer;
        }
        return super.getCellRenderer(row, column);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        StyleModel styles = findModel(StyleModel.class);
        if (styles != null && styles.isCellStyleOn()) {
            CellStyle style = styles.getCellStyleAt(rowIn((TableModel) styles, row), convertColumnIndexToModel(column));
            if (style != null) {
                applyStyle(c, style, isCellSelected(row, column));
            }
        }
        return c;
    }

    private static void applyStyle(Component c, CellStyle style, boolean selected) {
        if (style.getForeground() != null && !selected) {
            c.setForeground(style.getForeground());
        }
        if (style.getBackground() != null && !selected) {
            c.setBackground(style.getBackground());
        }
        if (style.getFont() != null) {
            c.setFont(style.getFont());
        } else if (style.getFontStyle() >= 0 && c.getFont() != null) {
            c.setFont(c.getFont().deriveFont(style.getFontStyle()));
        }
        if (c instanceof JComponent jc) {
            if (style.getBorder() != null) {
                jc.setBorder(style.getBorder());
            }
            if (style.getToolTipText() != null) {
                jc.setToolTipText(style.getToolTipText());
            }
        }
        if (c instanceof javax.swing.JLabel label) {
            if (style.getIcon() != null) {
                label.setIcon(style.getIcon());
            }
            if (style.getHorizontalAlignment() >= 0) {
                label.setHorizontalAlignment(style.getHorizontalAlignment());
            }
        }
    }

    // ---- editors ----

    public int getClickCountToStart() {
        return clickCountToStart;
    }

    /**
     * @param count how many mouse clicks start editing a cell; 0 leaves it to each editor
     */
    public void setClickCountToStart(int count) {
        this.clickCountToStart = count;
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        TableCellEditor editor = getColumnModel().getColumn(column).getCellEditor();
        if (editor == null) {
            TreeTableModel<?> tree = findModel(TreeTableModel.class);
            if (tree != null) {
                int actual = rowIn(tree, row);
                int modelColumn = convertColumnIndexToModel(column);
                CellEditorManager.initDefaultEditor();
                CellEditor e = CellEditorManager.getEditor(tree.getCellClassAt(actual, modelColumn), tree.getEditorContextAt(actual, modelColumn));
                if (e instanceof TableCellEditor te) {
                    editor = te;
                }
            }
        }
        if (editor == null) {
            editor = super.getCellEditor(row, column);
        }
        if (clickCountToStart > 0 && editor instanceof DefaultCellEditor d) {
            d.setClickCountToStart(clickCountToStart);
        }
        return editor;
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        if (clickCountToStart > 0 && e instanceof MouseEvent me && me.getClickCount() < clickCountToStart) {
            return false;
        }
        return super.editCellAt(row, column, e);
    }

    // ---- columns ----

    public boolean isColumnAutoResizable() {
        return columnAutoResizable;
    }

    /**
     * @param resizable whether the columns are sized to their contents whenever the data changes
     */
    public void setColumnAutoResizable(boolean resizable) {
        this.columnAutoResizable = resizable;
        if (resizable) {
            TableUtils.autoResizeAllColumns(this);
        }
    }

    @Override
    public void tableChanged(javax.swing.event.TableModelEvent e) {
        super.tableChanged(e);
        if (columnAutoResizable && getColumnModel().getColumnCount() > 0) {
            javax.swing.SwingUtilities.invokeLater(() -> TableUtils.autoResizeAllColumns(this));
        }
    }

    @Override
    protected JTableHeader createDefaultTableHeader() {
        return new JTableHeader(columnModel) {
            @Override
            public String getToolTipText(MouseEvent event) {
                ToolTipSupport tips = findModel(ToolTipSupport.class);
                int column = columnAtPoint(event.getPoint());
                if (tips != null && column >= 0) {
                    String tip = tips.getToolTipText(convertColumnIndexToModel(column));
                    if (tip != null) {
                        return tip;
                    }
                }
                return super.getToolTipText(event);
            }
        };
    }

    /**
     * @return a bold version of the table's font
     */
    protected Font getBoldFont() {
        return getFont().deriveFont(Font.BOLD);
    }
}
