package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.references;

import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.ReferenceEntry;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

/**
 * Edits the pattern type of a reference row with a drop-down of every
 * {@link ReferenceEntry.PatternType}.
 */
class ReferencePatternTypeCellEditor extends DefaultCellEditor {

    ReferencePatternTypeCellEditor() {
        // values() lists the kinds in declaration order, and a new constant appears in the
        // drop-down without other changes.
        super(new JComboBox<>(ReferenceEntry.PatternType.values()));
        setClickCountToStart(1);
    }
}
