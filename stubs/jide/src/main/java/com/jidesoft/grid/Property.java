// Stand-in for com.jidesoft.grid.Property (JIDE Grids, commercial, no registry serves it): a named, typed value shown as a row of a property table.
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

import javax.swing.CellEditor;
import javax.swing.table.TableCellRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * A property: a row of a {@link PropertyTable} with a name (shown in the first column), a value of
 * some type (the second column), a description, and the category it is listed under. Subclasses
 * hold the value ({@link #getValue()}, {@link #setValue(Object)}). A property may have child
 * properties.
 */
public abstract class Property extends AbstractExpandableRow {

    private String name;
    private String displayName;
    private String description;
    private String category;
    private Class<?> type;
    private boolean editable = true;
    private EditorContext editorContext;
    private ConverterContext converterContext;
    private List<Property> children = new ArrayList<>();
    private CellEditor cellEditor;
    private TableCellRenderer tableCellRenderer;

    protected Property() {
    }

    protected Property(String name) {
        this.name = name;
    }

    protected Property(String name, String description) {
        this(name);
        this.description = description;
    }

    protected Property(String name, String description, Class<?> type) {
        this(name, description);
        this.type = type;
    }

    protected Property(String name, String description, Class<?> type, String category) {
        this(name, description, type);
        this.category = category;
    }

    public abstract Object getValue();

    public abstract void setValue(Object value);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name of the property and of those it hangs under, joined by dots
     */
    public String getFullName() {
        return getParent() instanceof Property p && !p.isCategoryRow() ? p.getFullName() + "." + name : name;
    }

    /**
     * @return the name shown; the name when none was set
     */
    public String getDisplayName() {
        return displayName == null ? name : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public EditorContext getEditorContext() {
        return editorContext;
    }

    public void setEditorContext(EditorContext editorContext) {
        this.editorContext = editorContext;
    }

    public ConverterContext getConverterContext() {
        return converterContext;
    }

    public void setConverterContext(ConverterContext converterContext) {
        this.converterContext = converterContext;
    }

    /**
     * @return the editor of this property's value, or null to use the one registered for its type
     */
    public CellEditor getCellEditor() {
        return cellEditor;
    }

    public void setCellEditor(CellEditor cellEditor) {
        this.cellEditor = cellEditor;
    }

    /**
     * @return the renderer of this property's value, or null to use the one registered for its type
     */
    public TableCellRenderer getTableCellRenderer() {
        return tableCellRenderer;
    }

    public void setTableCellRenderer(TableCellRenderer tableCellRenderer) {
        this.tableCellRenderer = tableCellRenderer;
    }

    /**
     * @return whether this row is the heading of a category rather than a property
     */
    public boolean isCategoryRow() {
        return false;
    }

    // ---- as a row: the property itself in the first column, its value in the second ----

    @Override
    public Object getValueAt(int columnIndex) {
        return columnIndex == 0 ? this : getValue();
    }

    @Override
    public void setValueAt(Object value, int columnIndex) {
        if (columnIndex == 1) {
            setValue(value);
        }
    }

    @Override
    public boolean isCellEditable(int columnIndex) {
        return columnIndex == 1 && isEditable() && !isCategoryRow();
    }

    @Override
    public Class<?> getCellClassAt(int columnIndex) {
        return columnIndex == 1 ? type : String.class;
    }

    @Override
    public EditorContext getEditorContextAt(int columnIndex) {
        return columnIndex == 1 ? editorContext : null;
    }

    @Override
    public List<?> getChildren() {
        return children;
    }

    @Override
    public void setChildren(List<?> children) {
        this.children = new ArrayList<>();
        if (children != null) {
            for (Object child : children) {
                addChild((Property) child);
            }
        }
    }

    public void addChild(Property child) {
        children.add(child);
        child.setParent(this);
    }

    public void removeChild(Property child) {
        if (children.remove(child)) {
            child.setParent(null);
        }
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
