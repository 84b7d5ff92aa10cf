// Stand-in for com.jidesoft.grid.FilterableTableModel (JIDE Grids, commercial, no registry serves it): shows the rows of a table model that pass its filters.
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import javax.swing.table.TableModel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the rows of a table model that pass its filters, while filters are applied. A filter of a
 * column must let the row's cell of that column through; a filter for all columns must let through
 * the cell (as text) of at least one filterable column. Filters take effect on {@link #refresh()}.
 */
public class FilterableTableModel extends DefaultTableModelWrapper {

    /** the column index under which filters for all columns are kept */
    public static final int ALL_COLUMNS = -1;

    private final Map<Integer, List<Filter<?>>> filters = new HashMap<>();
    private boolean filtersApplied;

    public FilterableTableModel(TableModel model) {
        super(model);
    }

    public boolean isFiltersApplied() {
        return filtersApplied;
    }

    public void setFiltersApplied(boolean filtersApplied) {
        this.filtersApplied = filtersApplied;
        refresh();
    }

    /**
     * @return whether filters for all columns look at the column
     */
    public boolean isColumnFilterable(int column) {
        return true;
    }

    /**
     * Adds a filter for all columns.
     */
    public void addFilter(Filter<?> filter) {
        addFilter(ALL_COLUMNS, filter);
    }

    public void addFilter(int column, Filter<?> filter) {
        filters.computeIfAbsent(column, c -> new ArrayList<>()).add(filter);
    }

    public void removeFilter(int column, Filter<?> filter) {
        List<Filter<?>> list = filters.get(column);
        if (list != null) {
            list.remove(filter);
        }
    }

    public void clearFilters() {
        filters.clear();
    }

    @Override
    protected int[] computeIndexes() {
        if (!filtersApplied || filters.isEmpty()) {
            return null;
        }
        TableModel model = getActualModel();
        List<Integer> rows = new ArrayList<>();
        for (int r = 0; r < model.getRowCount(); r++) {
            if (passes(model, r)) {
                rows.add(r);
            }
        }
        return rows.stream().mapToInt(Integer::intValue).toArray();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean passes(TableModel model, int row) {
        for (Map.Entry<Integer, List<Filter<?>>> e : filters.entrySet()) {
            int column = e.getKey();
            for (Filter filter : e.getValue()) {
                if (column == ALL_COLUMNS) {
                    boolean any = false;
                    for (int c = 0; c < model.getColumnCount() && !any; c++) {
                        if (isColumnFilterable(c)) {
                            Object value = model.getValueAt(row, c);
                            any = !filter.isValueFiltered(value == null ? null : value.toString());
                        }
                    }
                    if (!any) {
                        return false;
                    }
                } else if (column < model.getColumnCount() && filter.isValueFiltered(model.getValueAt(row, column))) {
                    return false;
                }
            }
        }
        return true;
    }
}
