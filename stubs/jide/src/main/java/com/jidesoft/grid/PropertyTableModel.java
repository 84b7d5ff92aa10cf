// Stand-in for com.jidesoft.grid.PropertyTableModel (JIDE Grids, commercial, no registry serves it): the rows of a property table.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The model of a {@link PropertyTable}: two columns, the property (shown by its name) and its
 * value. The properties are listed in one of three orders: under a heading row for each category,
 * in the order the categories first appear ({@link #CATEGORIZED}); by display name
 * ({@link #SORTED}); or as given ({@link #UNSORTED}).
 *
 * @param <T> the type of the properties
 */
public class PropertyTableModel<T extends Property> extends TreeTableModel<T> {

    public static final int CATEGORIZED = 0;
    public static final int SORTED = 1;
    public static final int UNSORTED = 2;

    private final List<T> properties = new ArrayList<>();
    private int order = CATEGORIZED;
    private final Map<String, CategoryRow> categories = new LinkedHashMap<>();

    public PropertyTableModel() {
    }

    public PropertyTableModel(List<T> properties) {
        setOriginalProperties(properties);
    }

    /**
     * Replaces the properties.
     */
    public void setOriginalProperties(List<T> properties) {
        this.properties.clear();
        if (properties != null) {
            this.properties.addAll(properties);
        }
        rebuildRows();
    }

    public List<T> getOriginalProperties() {
        return new ArrayList<>(properties);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        if (this.order != order) {
            this.order = order;
            rebuildRows();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void rebuildRows() {
        List<Property> top = new ArrayList<>();
        if (order == CATEGORIZED) {
            Map<String, CategoryRow> previous = new LinkedHashMap<>(categories);
            categories.clear();
            for (T p : properties) {
                String name = p.getCategory() == null ? "" : p.getCategory();
                CategoryRow row = categories.computeIfAbsent(name, n -> {
                    CategoryRow c = new CategoryRow(n);
                    CategoryRow old = previous.get(n);
                    c.setExpanded(old == null || old.isExpanded());
                    return c;
                });
                row.members.add(p);
                p.setParent(row);
            }
            top.addAll(categories.values());
        } else {
            categories.clear();
            for (T p : properties) {
                p.setParent(null);
                top.add(p);
            }
            if (order == SORTED) {
                top.sort(Comparator.comparing(p -> String.valueOf(p.getDisplayName()), String.CASE_INSENSITIVE_ORDER));
            }
        }
        setOriginalRows((List) top);
    }

    /**
     * @return the property (or category heading) the table shows at the row, or null
     */
    @SuppressWarnings("unchecked")
    public T getPropertyAt(int rowIndex) {
        return (T) getRowAt(rowIndex);
    }

    /**
     * @return the property of that (full) name, or null
     */
    public T getProperty(String name) {
        for (T p : properties) {
            T found = find(p, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private T find(Property p, String name) {
        if (name != null && (name.equals(p.getFullName()) || name.equals(p.getName()))) {
            return (T) p;
        }
        for (Object child : p.getChildren()) {
            T found = find((Property) child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @return the row at which the table shows the property, or -1
     */
    public int getPropertyIndex(Property property) {
        return property == null ? -1 : getRowIndex(property);
    }

    public boolean isCategoryRow(int rowIndex) {
        Row row = getRowAt(rowIndex);
        return row instanceof Property p && p.isCategoryRow();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? "Name" : "Value";
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnIndex == 0 ? Property.class : Object.class;
    }

    /**
     * The heading row of a category; its children are the category's properties.
     */
    private static final class CategoryRow extends Property {
        private final List<Property> members = new ArrayList<>();

        CategoryRow(String name) {
            super(name);
            setEditable(false);
        }

        @Override
        public boolean isCategoryRow() {
            return true;
        }

        @Override
        public Object getValue() {
            return null;
        }

        /**
         * A category has no value to set.
         */
        @Override
        public void setValue(Object value) {
            // headings hold no value
        }

        @Override
        public List<?> getChildren() {
            return members;
        }
    }
}
