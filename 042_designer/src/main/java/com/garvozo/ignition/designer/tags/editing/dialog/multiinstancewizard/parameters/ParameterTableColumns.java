/*
 * Defines the parameter table's columns as enum constants. Each constant gives three things for a
 * ParameterEntry: how to read its cell, how to write an edited value back, and whether the cell
 * may be edited. The table model picks a constant by column index through ENTRIES and hands
 * getValueAt, setValueAt and isCellEditable to it, so the declaration order here is the on-screen
 * column order. Most writes replace the entry's Parameter with a newly built one that copies every
 * other field and swaps in the edited one. Headers come from toString, which looks up each
 * constant's key in the i18n bundle.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.parameters;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.Parameter;
import com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model.ParameterEntry;

import java.util.Arrays;
import java.util.List;

/**
 * Helper enum for creating and handling the parameter table columns in the same place.
 *
 */
enum ParameterTableColumns {
    /**
     * Shows the parameter's name. Whatever value this column's editor commits is thrown away, so
     * editing here never changes the entry.
     */
    Parameter("UDTInstanceWizard.Labels.Table.Parameter") {
        @Override
        Object getValueFor(ParameterEntry entry) {
            return entry.getParameter().name();
        }

        @Override
        void setValueOn(ParameterEntry entry, Object value) {
            // Nothing to store; the name itself is not changed here
        }

        // Editing is allowed so that the editor the panel installs on this column can open, even
        // though setValueOn stores nothing.
        @Override
        boolean isEditable(ParameterEntry entry) {
            return true;  // Always editable
        }
    },

    /**
     * Shows the entry's data type. The instanceof guard in setValueOn ignores any value that is
     * not a DataTypeClass, and isEditable keeps the table from opening an editor here at all.
     */
    Type("UDTInstanceWizard.Labels.Table.Type") {
        @Override
        Object getValueFor(ParameterEntry entry) {
            return entry.getDataType();
        }

        @Override
        void setValueOn(ParameterEntry entry, Object value) {
            if (value instanceof DataTypeClass dataType) {
                entry.setDataType(dataType);
            }
        }

        @Override
        boolean isEditable(ParameterEntry entry) {
            return false;  // Read-only column
        }
    },

    /**
     * Reads the parameter's presented value. A write goes through cloneWithUpdatedValue, and the
     * returned Parameter replaces the one on the entry.
     */
    Value("UDTInstanceWizard.Labels.Table.Value") {
        @Override
        Object getValueFor(ParameterEntry entry) {
            var param = entry.getParameter();
            return param.getPresentedValue();
        }

        @Override
        void setValueOn(ParameterEntry entry, Object value) {
            var param = entry.getParameter();
            entry.setParameter(param.cloneWithUpdatedValue(value));
        }

        @Override
        boolean isEditable(ParameterEntry entry) {
            return entry.isEditable();
        }
    },

    PatternType("UDTInstanceWizard.Labels.Table.PatternType") {
        @Override
        Object getValueFor(ParameterEntry entry) {
            return entry.getPatternType();
        }

        @Override
        void setValueOn(ParameterEntry entry, Object value) {
            // Nothing happens when the value is not a PatternType or equals the current one, so
            // picking the same type again keeps the existing range settings.
            if (value instanceof ParameterEntry.PatternType patternType &&
                !entry.getPatternType().equals(value)) {

                // The flag is true only when neither the old nor the new type is MANUAL_ENTRY. For
                // example, NONE to NUMERIC gives true, while NUMERIC to MANUAL_ENTRY gives false.
                // The flag is passed to createDefaultParameter.
                boolean retainBaseValue = entry.getPatternType() != ParameterEntry.PatternType.MANUAL_ENTRY &&
                                          patternType != ParameterEntry.PatternType.MANUAL_ENTRY;

                // The type is stored first and the parameter is then rebuilt from the new type's
                // default, so the entry's pattern type and its Parameter kind change together.
                entry.setPatternType(patternType);
                entry.setParameter(patternType.createDefaultParameter(entry, retainBaseValue));
            }
        }

        @Override
        boolean isEditable(ParameterEntry entry) {
            return entry.isEditable();
        }
    },

    /**
     * Only numeric string ranges, int ranges and float ranges carry a step. Every other parameter
     * kind returns null and shows a blank cell.
     */
    StepCount("UDTInstanceWizard.Labels.Table.StepCount") {
        @Override
        Object getValueFor(ParameterEntry entry) {
            var param = entry.getParameter();

            if (param instanceof Parameter.StringParameter.NumericRange numericRange) {
                return numericRange.step();
            } else if (param instanceof Parameter.IntParameter.Range intRange) {
                return intRange.step();
            } else if (param instanceof Parameter.FloatParameter.Range floatRange) {
                return floatRange.step();
            }

            return null;
        }

        @Override
        void setValueOn(ParameterEntry entry, Object value) {
            var param = entry.getParameter();
            // Each branch rebuilds the same record kind with only the step replaced.
            // String.valueOf accepts either a number or text from the editor. For the integer
            // kinds, "2.5" throws NumberFormatException, which the table model turns into a
            // ParsingException; the float range parses it as 2.5f.
            if (param instanceof Parameter.StringParameter.NumericRange numericRange) {
                entry.setParameter(new Parameter.StringParameter.NumericRange(
                    numericRange.name(),
                    numericRange.baseValue(),
                    numericRange.start(),
                    Integer.parseInt(String.valueOf(value)), // new step value,
                    numericRange.placement()));
            } else if (param instanceof Parameter.IntParameter.Range intRange) {
                entry.setParameter(new Parameter.IntParameter.Range(
                    intRange.name(),
                    intRange.start(),
                    Integer.parseInt(String.valueOf(value))));
            } else if (param instanceof Parameter.FloatParameter.Range floatRange) {
                entry.setParameter(new Parameter.FloatParameter.Range(
                    floatRange.name(),
                    floatRange.start(),
                    Float.parseFloat(String.valueOf(value))));
            }
        }

        @Override
        boolean isEditable(ParameterEntry entry) {
            var param = entry.getParameter();

            // Editable only for those three range kinds, only when the pattern type is neither
            // NONE nor MANUAL_ENTRY, and only when the entry itself allows edits.
            return (param instanceof Parameter.StringParameter.NumericRange ||
                param instanceof Parameter.IntParameter.Range ||
                param instanceof Parameter.FloatParameter.Range) &&
                entry.getPatternType() != ParameterEntry.PatternType.NONE &&
                entry.getPatternType() != ParameterEntry.PatternType.MANUAL_ENTRY &&
                entry.isEditable();
        }
    },

    /**
     * Unlike StepCount, this also covers alphabetic ranges, whose start is text rather than a
     * number.
     */
    StartFrom("UDTInstanceWizard.Labels.Table.StartFrom") {
        @Override
        Object getValueFor(ParameterEntry entry) {
            var param = entry.getParameter();

            if (param instanceof Parameter.StringParameter.NumericRange numericRange) {
                return numericRange.start();
            } else if (param instanceof Parameter.StringParameter.AlphabeticRange alphabeticRange) {
                return alphabeticRange.start();
            } else if (param instanceof Parameter.IntParameter.Range intRange) {
                return intRange.start();
            } else if (param instanceof Parameter.FloatParameter.Range floatRange) {
                return floatRange.start();
            }

            return null;
        }

        @Override
        void setValueOn(ParameterEntry entry, Object value) {
            var param = entry.getParameter();
            // String kinds are handled first. An alphabetic range takes the text as it is. A
            // manual-entry list receives the text as its value and keeps its list of values. Any
            // other string kind leaves the entry unchanged.
            if (param instanceof Parameter.StringParameter stringParameter) {
                if (stringParameter instanceof Parameter.StringParameter.NumericRange numericRange) {
                    entry.setParameter(new Parameter.StringParameter.NumericRange(
                        numericRange.name(),
                        numericRange.baseValue(),
                        Integer.parseInt(String.valueOf(value)), // new start value,
                        numericRange.step(),
                        numericRange.placement()));
                } else if (stringParameter instanceof Parameter.StringParameter.AlphabeticRange alphabeticRange) {
                    entry.setParameter(new Parameter.StringParameter.AlphabeticRange(
                        alphabeticRange.name(),
                        alphabeticRange.baseValue(),
                        String.valueOf(value), // new start value
                        alphabeticRange.isUppercase(),
                        alphabeticRange.placement()));
                } else if (stringParameter instanceof Parameter.StringParameter.ManualEntryList manualEntry) {
                    entry.setParameter(new Parameter.StringParameter.ManualEntryList(
                        manualEntry.name(),
                        String.valueOf(value), // new value
                        manualEntry.values()));
                }
            } else if (param instanceof Parameter.IntParameter.Range intRange) {
                // The start is parsed and the existing step is kept. Text that cannot be parsed
                // throws before setParameter runs, so the entry stays as it was.
                entry.setParameter(new Parameter.IntParameter.Range(
                    intRange.name(),
                    Integer.parseInt(String.valueOf(value)),
                    intRange.step()));
            } else if (param instanceof Parameter.FloatParameter.Range floatRange) {
                entry.setParameter(new Parameter.FloatParameter.Range(
                    floatRange.name(),
                    Float.parseFloat(String.valueOf(value)),
                    floatRange.step()));
            }
        }

        @Override
        boolean isEditable(ParameterEntry entry) {
            // Unlike StepCount, the parameter kind is not checked here. Kinds without a start show
            // null and ignore writes through the branches above.
            return entry.getPatternType() != ParameterEntry.PatternType.NONE &&
                entry.getPatternType() != ParameterEntry.PatternType.MANUAL_ENTRY &&
                entry.isEditable();
        }
    },

    /**
     * Only string-based ranges have a placement; for every other kind the cell is blank.
     */
    Placement("UDTInstanceWizard.Labels.Table.Placement") {
        @Override
        Object getValueFor(ParameterEntry entry) {
            if (entry.getParameter() instanceof Parameter.StringParameter.NumericRange numericRange) {
                return numericRange.placement();
            } else if (entry.getParameter() instanceof Parameter.StringParameter.AlphabeticRange alphabeticRange) {
                return alphabeticRange.placement();
            } else {
                return null;
            }
        }

        @Override
        void setValueOn(ParameterEntry entry, Object value) {
            // Values that are not Placement constants are ignored. The panel's combo box for this
            // column offers exactly the Placement values.
            if (value instanceof Parameter.StringParameter.Placement placement) {
                if (entry.getParameter() instanceof Parameter.StringParameter.NumericRange numericRange) {
                    entry.setParameter(new Parameter.StringParameter.NumericRange(
                        numericRange.name(),
                        numericRange.baseValue(),
                        numericRange.start(),
                        numericRange.step(),
                        placement));
                } else if (entry.getParameter() instanceof Parameter.StringParameter.AlphabeticRange alphabeticRange) {
                    entry.setParameter(new Parameter.StringParameter.AlphabeticRange(
                        alphabeticRange.name(),
                        alphabeticRange.baseValue(),
                        alphabeticRange.start(),
                        alphabeticRange.isUppercase(),
                        placement));
                }
            }
        }

        @Override
        boolean isEditable(ParameterEntry entry) {
            // Int and float ranges are excluded explicitly because they have no placement, on top
            // of the pattern-type and entry checks.
            return entry.getPatternType() != ParameterEntry.PatternType.NONE &&
                entry.getPatternType() != ParameterEntry.PatternType.MANUAL_ENTRY &&
                !(entry.getParameter() instanceof Parameter.IntParameter.Range) &&
                !(entry.getParameter() instanceof Parameter.FloatParameter.Range) &&
                entry.isEditable();
        }
    };

    /**
     * Resource bundle key for this column's header text.
     */
    private final String columnKey;

    /**
     * Fixed list in declaration order, so a column's index equals its ordinal. The table model and
     * the panel's editor setup both rely on that.
     */
    static final List<ParameterTableColumns> ENTRIES = Arrays.asList(ParameterTableColumns.values());

    ParameterTableColumns(String columnKey) {
        this.columnKey = columnKey;
    }

    // Abstract methods for handling each column's specific behavior
    abstract Object getValueFor(ParameterEntry entry);

    abstract void setValueOn(ParameterEntry entry, Object value);

    abstract boolean isEditable(ParameterEntry entry);

    @Override
    public String toString() {
        // getColumnName uses this to produce the translated header.
        return BundleUtil.i18n(columnKey);
    }
}
