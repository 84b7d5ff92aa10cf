/*
 * Defines the reference table's columns, one enum constant per column, and each constant knows how
 * to read, lock or write one field of a ReferenceEntry. The table model looks a constant up by
 * column index in ENTRIES. It calls isEditable before an edit, getValueFor to show a cell and
 * setValueOn to store an edited value. Range edits never change a reference in place: they build a
 * new NumericRange or AlphabeticalRange from the old one with one component replaced, then set it
 * on the entry.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.references;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.Reference;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.ReferenceEntry;

import java.util.Arrays;
import java.util.List;

/**
 * Declaration order is the column order. ENTRIES and the model's ordinal checks both rely on it,
 * so reordering constants moves columns and changes which column gets the PatternType class and
 * the Format tooltip.
 */
enum ReferenceTableColumns {

    Reference("UDTInstanceWizard.Labels.Table.Reference") {
        @Override
        Object getValueFor(ReferenceEntry entry) {
            return entry.getName();
        }

        @Override
        boolean isEditable(ReferenceEntry entry) {
            // Names are the keys the model builds its rows from, so this cell is read-only.
            return false;
        }

        @Override
        void setValueOn(ReferenceEntry entry, Object value) {
            // Non-String values are ignored, and the name stays as it was.
            if (value instanceof String name) {
                entry.setName(name);
            }
        }
    },
    PatternType("UDTInstanceWizard.Labels.Table.PatternType") {
        @Override
        Object getValueFor(ReferenceEntry entry) {
            return entry.getPatternType();
        }

        @Override
        boolean isEditable(ReferenceEntry entry) {
            return true;
        }

        @Override
        void setValueOn(ReferenceEntry entry, Object value) {
            // Only a real change counts. Choosing the current type again keeps the existing range,
            // while a different type replaces the reference with that type's default, which
            // discards start, end, step and format.
            if (value instanceof ReferenceEntry.PatternType patternType &&
                !entry.getPatternType().equals(value)) {
                entry.setPatternType((ReferenceEntry.PatternType) value);
                entry.setReference(patternType.getDefaultValue());
            }
        }
    },
    Format("UDTInstanceWizard.Labels.Table.Format") {
        @Override
        Object getValueFor(ReferenceEntry entry) {
            if (entry.getReference() instanceof Reference.NumericRange numericRange) {
                return numericRange.format();
            }

            return null;
        }

        @Override
        boolean isEditable(ReferenceEntry entry) {
            // Format exists only on numeric ranges, so for alphabetical or null references the
            // cell shows nothing and is locked.
            return entry.getReference() instanceof Reference.NumericRange;
        }

        @Override
        void setValueOn(ReferenceEntry entry, Object value) {
            if (entry.getReference() instanceof Reference.NumericRange numeric) {
                // The new format is stored through String.valueOf, and start, end and step are
                // kept.
                entry.setReference(new Reference.NumericRange(numeric.start(), numeric.endInclusive(), numeric.step(), String.valueOf(value)));
            }
        }
    },
    StepCount("UDTInstanceWizard.Labels.Table.StepCount") {
        @Override
        Object getValueFor(ReferenceEntry entry) {
            if (entry.getReference() instanceof Reference.NumericRange numericRange) {
                return numericRange.step();
            }
            return null;
        }

        @Override
        boolean isEditable(ReferenceEntry entry) {
            return entry.getReference() instanceof Reference.NumericRange;
        }

        @Override
        void setValueOn(ReferenceEntry entry, Object value) {
            if (entry.getReference() instanceof Reference.NumericRange numericRange) {
                // Integer.parseInt throws NumberFormatException on text such as "2a" or "", which
                // the model turns into a localized ParsingException, leaving the row unchanged;
                // "5" gives step 5.
                entry.setReference(new Reference.NumericRange(numericRange.start(), numericRange.endInclusive(),
                    Integer.parseInt(String.valueOf(value)), numericRange.format()));
            }
        }
    },
    StartFrom("UDTInstanceWizard.Labels.Table.StartFrom") {
        @Override
        Object getValueFor(ReferenceEntry entry) {
            // Both range kinds have a start, so this column serves numeric and alphabetical
            // patterns, while any other reference shows an empty cell.
            if (entry.getReference() instanceof Reference.NumericRange numericRange) {
                return numericRange.start();
            }
            if (entry.getReference() instanceof Reference.AlphabeticalRange alphabeticalRange) {
                return alphabeticalRange.start();
            }

            return null;
        }

        @Override
        boolean isEditable(ReferenceEntry entry) {
            if (entry.getReference() instanceof Reference.NumericRange) {
                return true;
            }
            return entry.getReference() instanceof Reference.AlphabeticalRange;
        }

        @Override
        void setValueOn(ReferenceEntry entry, Object value) {
            if (entry.getReference() instanceof Reference.NumericRange numericRange) {
                // Parsed like the step count: with end 20, entering "10" gives a range from 10 to
                // 20 with the old step and format.
                entry.setReference(new Reference.NumericRange(
                    Integer.parseInt(String.valueOf(value)), numericRange.endInclusive(),
                    numericRange.step(), numericRange.format()
                ));

            } else if (entry.getReference() instanceof Reference.AlphabeticalRange alphabeticalRange) {
                // fully qualified because the enum constant "Reference" obscures the type in expressions
                Reference reference = switch (entry.getPatternType()) {
                    // The pattern type picks the lowercase or uppercase factory. An alphabetical
                    // range under any other type throws, and the model reports that as an invalid
                    // value.
                    case ALPHA_LOWER -> com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.Reference.AlphabeticalRange.lowercase(
                        String.valueOf(value),
                        alphabeticalRange.end()
                    );
                    case ALPHA_UPPER -> com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.Reference.AlphabeticalRange.uppercase(
                        String.valueOf(value),
                        alphabeticalRange.end()
                    );
                    default -> throw new IllegalArgumentException("Unexpected pattern type: " + entry.getPatternType());
                };

                entry.setReference(reference);
            }
        }

    },
    EndAt("UDTInstanceWizard.Labels.Table.EndAt") {
        @Override
        Object getValueFor(ReferenceEntry entry) {
            if (entry.getReference() instanceof Reference.NumericRange numericRange) {
                return numericRange.endInclusive();
            }
            if (entry.getReference() instanceof Reference.AlphabeticalRange alphabeticalRange) {
                return alphabeticalRange.end();
            }

            return null;
        }

        @Override
        boolean isEditable(ReferenceEntry entry) {
            return entry.getReference() instanceof Reference.NumericRange ||
                   entry.getReference() instanceof Reference.AlphabeticalRange;
        }

        @Override
        void setValueOn(ReferenceEntry entry, Object value) {
            // A null end clears the reference. After that every range column of the row shows
            // empty and is locked until a different pattern type is chosen.
            if (value == null) {
                entry.setReference(null);
            } else if (entry.getReference() instanceof Reference.NumericRange numericRange) {
                // Unlike StartFrom and StepCount, the end goes through TypeUtilities.toInteger
                // rather than Integer.parseInt.
                entry.setReference(new Reference.NumericRange(numericRange.start(), TypeUtilities.toInteger(value),
                    numericRange.step(), numericRange.format()
                ));
            } else if (entry.getReference() instanceof Reference.AlphabeticalRange alphabeticalRange) {
                Reference reference = switch (entry.getPatternType()) {
                    // Rebuilt through the same case-specific factories as StartFrom, keeping the
                    // current start.
                    case ALPHA_LOWER -> com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.Reference.AlphabeticalRange.lowercase(
                        alphabeticalRange.start(),
                        TypeUtilities.toString(value)
                    );
                    case ALPHA_UPPER -> com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.Reference.AlphabeticalRange.uppercase(
                        alphabeticalRange.start(),
                        TypeUtilities.toString(value)
                    );
                    default -> throw new IllegalArgumentException("Unexpected pattern type: " + entry.getPatternType());
                };

                entry.setReference(reference);
            }
        }
    };
    /**
     * Resource bundle key for the header label, resolved through BundleUtil.i18n on each toString
     * call.
     */
    private final String columnKey;
    /**
     * Fixed-size list view of values() in declaration order, indexed by table column number.
     */
    static final List<ReferenceTableColumns> ENTRIES = Arrays.asList(ReferenceTableColumns.values());

    ReferenceTableColumns(String columnKey) {
        this.columnKey = columnKey;
    }

    /**
     * Returns the cell content, or null where the column does not apply to the entry's current
     * reference.
     */
    abstract Object getValueFor(ReferenceEntry entry);

    /**
     * Callers check isEditable first. Values or references a column can't apply are mostly
     * ignored, but the alphabetical branches throw for an unexpected pattern type.
     */
    abstract void setValueOn(ReferenceEntry entry, Object value);

    abstract boolean isEditable(ReferenceEntry entry);

    @Override
    public String toString() {
        return BundleUtil.i18n(columnKey);
    }
}
