// Stand-in for com.jidesoft.grid.PropertyTable (JIDE Grids, commercial, no registry serves it): a two-column table of named, typed values.
package com.jidesoft.grid;

import com.jidesoft.converter.ObjectConverterManager;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

/**
 * The table of a {@link PropertyTableModel}: each row shows a property's name and its value, under
 * category headings when the model is categorized. A property's value is rendered and edited by
 * the property's own renderer and editor, else by those registered for its type and editor context
 * (values without a renderer show as the text jide-oss's ObjectConverterManager gives them).
 */
public class PropertyTable extends TreeTable {

    public PropertyTable() {
        this(new PropertyTableModel<>());
    }

    public PropertyTable(PropertyTableModel<?> model) {
        super(model);
        setRowHeight(Math.max(getRowHeight(), 20));
        setShowTreeLines(false);
    }

    /**
     * @return the property model of the table, or null
     */
    public PropertyTableModel<?> getPropertyTableModel() {
        return findModel(PropertyTableModel.class);
    }

    @Override
    public void setModel(TableModel model) {
        super.setModel(model);
        if (model instanceof PropertyTableModel<?> p && p.getOrder() == PropertyTableModel.CATEGORIZED) {
            p.expandAll();
        }
    }

    private Property propertyAt(int row) {
        return getRowAt(row) instanceof Property p ? p : null;
    }

    public Icon getCategoryExpandedIcon() {
        return UIManager.getIcon("Tree.expandedIcon");
    }

    public Icon getCategoryCollapsedIcon() {
        return UIManager.getIcon("Tree.collapsedIcon");
    }

    @Override
    protected TableCellRenderer createCellRenderer() {
        return new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
                Property p = propertyAt(row);
                super.getTableCellRendererComponent(table, p == null ? value : p.getDisplayName(), selected, focus, row, column);
                setToolTipText(p == null ? null : p.getDescription());
                if (p != null && p.isCategoryRow()) {
                    setFont(getFont().deriveFont(Font.BOLD));
                    if (!selected) {
                        Color shade = UIManager.getColor("Panel.background");
                        setBackground(shade == null ? Color.LIGHT_GRAY : shade);
                    }
                }
                return this;
            }
        };
    }

    @Override
    public TableCellRenderer getActualCellRenderer(int row, int column) {
        Property p = propertyAt(row);
        if (p != null && convertColumnIndexToModel(column) == 1 && getColumnModel().getColumn(column).getCellRenderer() == null) {
            if (p.getTableCellRenderer() != null) {
                return p.getTableCellRenderer();
            }
            if (!p.isCategoryRow()) {
                TableCellRenderer registered = CellRendererManager.getRenderer(p.getType(), p.getEditorContext());
                if (registered != null) {
                    return registered;
                }
                return valueRenderer;
            }
        }
        return super.getActualCellRenderer(row, column);
    }

    private final DefaultTableCellRenderer valueRenderer = new DefaultTableCellRenderer() {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
            Property p = propertyAt(row);
            Object shown = value;
            if (p != null && value != null) {
                Class<?> type = p.getType() != null ? p.getType() : value.getClass();
                String text = ObjectConverterManager.toString(value, type, p.getConverterContext());
                shown = text != null ? text : value;
            }
            return super.getTableCellRendererComponent(table, shown, selected, focus, row, column);
        }
    };

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        Property p = propertyAt(row);
        if (p != null && convertColumnIndexToModel(column) == 1 && p.getCellEditor() instanceof TableCellEditor editor
            && getColumnModel().getColumn(column).getCellEditor() == null) {
            return editor;
        }
        return super.getCellEditor(row, column);
    }
}
