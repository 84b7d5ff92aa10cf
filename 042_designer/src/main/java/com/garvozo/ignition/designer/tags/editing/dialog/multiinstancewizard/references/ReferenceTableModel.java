/*
 * Backs the reference table with one row per parsed reference, kept in a ListOrderedMap keyed by
 * reference name so rows have both an order and lookup by name. update reconciles the map with a
 * freshly parsed set: it drops names that vanished, inserts new ones as default numeric rows and
 * reorders rows to the set's iteration order. Cell reads, edits and editability are delegated to
 * the ReferenceTableColumns constant at the column index, and edit failures are rethrown as
 * localized exceptions. The nested header adds a tooltip to the Format column.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.references;

import com.adbs.ast.ParsingException;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.ReferenceEntry;
import com.jidesoft.grid.JideTable;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.jspecify.annotations.NonNull;

class ReferenceTableModel extends AbstractTableModel {


    /**
     * get(int) returns the key at that position, not the entry, which is why the cell methods look
     * up twice.
     */
    ListOrderedMap<String, ReferenceEntry> data = new ListOrderedMap<>();

    public void update(Set<String> parsedReferences) {
        Iterator<String> referenceKeyIterator = parsedReferences.iterator();
        // An empty set clears all rows; the size check below then compares 0 with 0, and the
        // reorder loop runs zero times.
        if (parsedReferences.isEmpty()) {
            data = new ListOrderedMap<>();
        } else {
            // drop the entries whose references are no longer parsed
            int elementsToRemove = data.size() - parsedReferences.size();
            // Runs when the map has more rows than names or holds a name the set lacks. Keys are
            // collected first and removed afterwards, so the keySet loop never sees the map
            // change.
            if (elementsToRemove > 0 || !parsedReferences.containsAll(data.keySet())) {
                // remove elements with missing references
                List<String> keysToRemove = new ArrayList<>();
                for (String key : data.keySet()) {
                    if (!parsedReferences.contains(key))
                        keysToRemove.add(key);
                }

                for (int i = 0; i < keysToRemove.size(); i++) {
                    String keyToRemove = keysToRemove.get(keysToRemove.size() - 1 - i);
                    data.remove(keyToRemove);
                }
            }
        }

        // sizes differ: add the missing references; otherwise only reorder the rows
        if (data.size() != parsedReferences.size()) {
            // After removal the map's keys are a subset of the set, so unequal sizes mean names
            // are missing. Each missing name goes in at its position in set order: for set {A,B,C}
            // and rows {B}, A goes to index 0 giving {A,B}, then C goes to index 2 giving {A,B,C}.
            while (referenceKeyIterator.hasNext()) {
                String referenceKey = referenceKeyIterator.next();

                if (!data.containsKey(referenceKey)) {
                    // grab index of the new reference
                    int insertIndex = 0;
                    for (String key : parsedReferences) {
                        if (key.equals(referenceKey)) break;
                        insertIndex++;
                    }
                    // create new row and add it to data
                    ReferenceEntry newEntry = newDefaultRow(referenceKey);
                    data.put(insertIndex, referenceKey, newEntry);
                }
            }

        } else {
            // Equal sizes with a subset of keys means the same keys, so data.get(referenceKey)
            // always finds an entry. Each row is rebuilt as a new ReferenceEntry with the old
            // pattern type and reference and moved to index i.
            List<String> keyList = data.keyList();
            // same keys: bring the rows into the set order
            for (int i = 0; i < keyList.size() && referenceKeyIterator.hasNext(); i++) {
                String referenceKey = referenceKeyIterator.next();
                String key = keyList.get(i);
                ReferenceEntry existingEntry = data.get(referenceKey);

                // copy the kept data for this key
                ReferenceEntry modifiedEntry = new ReferenceEntry(
                    referenceKey,
                    existingEntry.getPatternType(),
                    existingEntry.getReference()
                );

                // replace old data row with modified rows
                data.remove(referenceKey);
                // The key is removed first so that put(index, …) inserts its row at that position.
                data.put(i, referenceKey, modifiedEntry);
            }
        }

        // Reported as a full refresh because rows may have been added, removed or moved.
        fireTableDataChanged();
    }


    /**
     * New names start with the NUMERIC pattern and NUMERIC's default reference, the same state
     * that switching a row to NUMERIC produces.
     */
    private static @NonNull ReferenceEntry newDefaultRow(String parsedReference) {
        return new ReferenceEntry(parsedReference, ReferenceEntry.PatternType.NUMERIC,
            ReferenceEntry.PatternType.NUMERIC.getDefaultValue());
    }

    public int getRowCount() {
        return data.size();
    }

    public int getColumnCount() {
        return ReferenceTableColumns.ENTRIES.size();
    }

    public String getColumnName(int column) {
        return ReferenceTableColumns.ENTRIES.get(column).toString();
    }

    public Class<?> getColumnClass(int columnIndex) {
        // Giving the PatternType column the enum class lets the table choose a renderer and editor
        // registered for that class; the other columns are plain Object.
        if (columnIndex == ReferenceTableColumns.PatternType.ordinal()) {
            return ReferenceEntry.PatternType.class;
        }
        return Object.class;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        ReferenceEntry row = data.get(data.get(rowIndex));
        ReferenceTableColumns column = ReferenceTableColumns.ENTRIES.get(columnIndex);
        // Non-numeric input in StepCount or StartFrom surfaces as a localized ParsingException.
        // Any other failure, such as an unexpected pattern type, becomes a localized
        // IllegalArgumentException. Either way the row update event below is skipped.
        try {
            column.setValueOn(row, aValue);
        } catch (NumberFormatException e) {
            throw new ParsingException(BundleUtil.i18n("UDTInstanceWizard.Errors.InvalidNumber", e.getMessage()));
        } catch (Exception e) {
            throw new IllegalArgumentException(BundleUtil.i18n("UDTInstanceWizard.Errors.InvalidValue", e.getMessage()));
        }
        // The whole row is reported because a pattern change also replaces the reference, which
        // alters the Format, StepCount, StartFrom and EndAt cells.
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        ReferenceEntry row = data.get(data.get(rowIndex));
        return ReferenceTableColumns.ENTRIES.get(columnIndex).getValueFor(row);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        ReferenceEntry row = data.get(data.get(rowIndex));
        return ReferenceTableColumns.ENTRIES.get(columnIndex).isEditable(row);
    }

    static class ReferenceTableHeader extends JTableHeader {

        public ReferenceTableHeader(JideTable table) {
            super(table.getColumnModel());
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            // columnAtPoint returns -1 outside any column, which matches no ordinal and falls
            // through to the default tooltip.
            final int colIndex = columnAtPoint(event.getPoint());

            if (colIndex == ReferenceTableColumns.Format.ordinal()) {
                return BundleUtil.i18n("UDTInstanceWizard.Labels.Table.Format.Tooltip");
            } else {
                return super.getToolTipText(event);
            }
        }
    }
}
