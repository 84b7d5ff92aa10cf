/*
 * Holds the editable state of one wizard parameter row: its data type, chosen pattern type, linked
 * property, current Parameter, inherited value, member tag path and an editable flag, each changed
 * through a plain setter. PatternType maps each pattern choice to a factory that builds a fresh
 * default Parameter for the entry's current data type. The factory reuses the existing parameter's
 * name and, on request, its string base value. The result is not stored in the entry; the caller
 * installs it with setParameter. Because the factories read getParameter, an entry must already
 * hold a parameter before any factory runs.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Collections;

public class ParameterEntry {

    /**
     * A new entry is not editable, and memberId stays null until setMemberId is called.
     */
    private boolean isEditable = false;
    private DataTypeClass dataType;
    private PatternType patternType;
    private TagPath memberId = null;
    private Property<?> prop;
    private Object inheritedValue;
    protected Parameter<?> parameter;

    public ParameterEntry(
            DataTypeClass dataType,
            PatternType patternType,
            Property<?> prop,
            Parameter<?> parameter) {
        this.dataType = dataType;
        this.patternType = patternType;
        this.prop = prop;
        this.parameter = parameter;
        // String entries start with an empty inherited value, and every other data type starts
        // with null.
        this.inheritedValue = dataType == DataTypeClass.String ? "" : null;
    }


    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public DataTypeClass getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeClass dataType) {
        this.dataType = dataType;
    }

    public PatternType getPatternType() {
        return patternType;
    }

    public void setPatternType(PatternType patternType) {
        this.patternType = patternType;
    }

    public void setProp(Property<?> prop) {
        this.prop = prop;
    }

    public Object getInheritedValue() {
        return inheritedValue;
    }

    public TagPath getMemberId() {
        return memberId;
    }

    public void setMemberId(TagPath memberId) {
        this.memberId = memberId;
    }

    public Property<?> getProp() {
        return prop;
    }

    public void setInheritedValue(Object inheritedValue) {
        this.inheritedValue = inheritedValue;
    }

    public Parameter<?> getParameter() {
        return parameter;
    }

    public void setParameter(Parameter<?> parameter) {
        this.parameter = parameter;
    }

    /**
     * Each constant overrides createDefaultParameter, and its constructor argument is a bundle key
     * that toString resolves.
     */
    public enum PatternType {

        NONE("UDTInstanceWizard.Labels.PatternType.None") {
            @Override
            public Parameter<?> createDefaultParameter(ParameterEntry entry, boolean retainBaseValue) {
                // Only the name of the current parameter is reused here, so the current parameter
                // must not be null.
                Parameter<?> param = entry.getParameter();
                // Integer and Float get numeric lists. Every other data type, String included,
                // falls to the default branch and gets a string parameter.
                return switch (entry.getDataType()) {
                    case Integer -> new Parameter.IntParameter.ManualEntryList(param.name(), Collections.emptyList());
                    case Float -> new Parameter.FloatParameter.ManualEntryList(param.name(), Collections.emptyList());
                    default -> {
                        String defaultValue = getDefaultValue(entry, retainBaseValue);
                        // A one-element list makes getValues repeat the base value for every
                        // instance; for example, base "Pump" gives Pump, Pump and so on.
                        yield new Parameter.StringParameter.ManualEntryList(
                                param.name(),
                                defaultValue,
                                Collections.singletonList(defaultValue)
                        );
                    }
                };
            }
        },
        NUMERIC("UDTInstanceWizard.Labels.PatternType.Numeric") {
            @Override
            public Parameter<?> createDefaultParameter(ParameterEntry entry, boolean retainBaseValue) {
                Parameter<?> param = entry.getParameter();
                // Every branch counts from 1 in steps of 1: integers give 1, 2, 3, and strings
                // append the counter after the base, as in base1, base2.
                return switch (entry.getDataType()) {
                    case Integer -> new Parameter.IntParameter.Range(
                            param.name(),
                            1,
                            1
                    );
                    case Float -> new Parameter.FloatParameter.Range(
                            param.name(),
                            1f,
                            1f
                    );
                    default -> new Parameter.StringParameter.NumericRange(
                            param.name(),
                            getDefaultValue(entry, retainBaseValue),
                            1,
                            1,
                            Parameter.StringParameter.Placement.AFTER
                    );
                };
            }
        },
        /**
         * Ignores the data type and always builds an AlphabeticRange from "A" placed after the
         * base; for example, base "Tank" gives TankA, TankB and so on.
         */
        ALPHA_UPPER("UDTInstanceWizard.Labels.PatternType.AlphaUpper") {
            @Override
            public Parameter<?> createDefaultParameter(ParameterEntry entry, boolean retainBaseValue) {
                Parameter<?> param = entry.getParameter();
                return new Parameter.StringParameter.AlphabeticRange(
                        param.name(),
                        getDefaultValue(entry, retainBaseValue),
                        "A",
                        true,
                        Parameter.StringParameter.Placement.AFTER
                );
            }
        },
        /**
         * Lowercase counterpart of ALPHA_UPPER, starting from "a".
         */
        ALPHA_LOWER("UDTInstanceWizard.Labels.PatternType.AlphaLower") {
            @Override
            public Parameter<?> createDefaultParameter(ParameterEntry entry, boolean retainBaseValue) {
                Parameter<?> param = entry.getParameter();
                return new Parameter.StringParameter.AlphabeticRange(
                        param.name(),
                        getDefaultValue(entry, retainBaseValue),
                        "a",
                        false,
                        Parameter.StringParameter.Placement.AFTER
                );
            }
        },
        MANUAL_ENTRY("UDTInstanceWizard.Labels.PatternType.Manual") {
            @Override
            public Parameter<?> createDefaultParameter(ParameterEntry entry, boolean retainBaseValue) {
                Parameter<?> param = entry.getParameter();
                // Every branch starts with an empty value list, so getValues yields nothing until
                // values are entered through cloneWithUpdatedValue.
                return switch (entry.getDataType()) {
                    case Integer -> new Parameter.IntParameter.ManualEntryList(param.name(), Collections.emptyList());
                    case Float -> new Parameter.FloatParameter.ManualEntryList(param.name(), Collections.emptyList());
                    default -> new Parameter.StringParameter.ManualEntryList(
                            param.name(),
                            getDefaultValue(entry, retainBaseValue),
                            Collections.emptyList()
                    );
                };
            }
        };

        private final String patternKey;


        PatternType(String patternKey) {
            this.patternKey = patternKey;
        }


        /**
         * Builds and returns a new parameter without changing the entry.
         */
        public abstract Parameter<?> createDefaultParameter(ParameterEntry entry, boolean retainBaseValue);


        /**
         * Keeps the current base value only when the current parameter is a StringParameter and
         * retainBaseValue is true. A numeric parameter, or a false flag, gives the empty string.
         */
        private static String getDefaultValue(ParameterEntry parameterEntry, boolean retainBaseValue) {
            if (parameterEntry.getParameter() instanceof Parameter.StringParameter stringParameter && retainBaseValue) {
                return stringParameter.baseValue();
            }
            return "";
        }

        @Override
        public String toString() {
            // Resolves the label on every call, whereas Placement stores its label once.
            return BundleUtil.i18n(patternKey);
        }
    }
}
