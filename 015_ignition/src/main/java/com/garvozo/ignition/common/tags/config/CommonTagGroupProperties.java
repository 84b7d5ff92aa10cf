/*
 * Defines the shared tag-group properties (name, rates, mode and driving settings), each keyed by
 * one name prefix with one category and its own description key. register adds them to a
 * configuration model as a dependency chain. Name, Mode and Rate always appear. LeasedRate appears
 * for the Driven or Leased mode, and Driven also reveals DrivingExpression and DrivingComparison.
 * Any comparison value chosen in DrivingComparison then reveals DrivingComparisonValue and
 * OneShot.
 */
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.config.BasicConfigurationProperty;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;

import java.util.Arrays;

public class CommonTagGroupProperties {

    /**
     * Each property key is this prefix plus the property name; for example, Rate's key is
     * "Tags.TagGroups.Common.rate".
     */
    private static final String PROP_NAME_BASE = "Tags.TagGroups.Common.";
    private static final String CATEGORY = PROP_NAME_BASE + "Category";

    public static final Property<String> Name =
        new BasicDescriptiveProperty<>(
            "name",
            PROP_NAME_BASE + "name",
            CATEGORY,
            description("name"),
            String.class,
            ""
        );

    /**
     * Defaults to 1000, the same default as LeasedRate below.
     */
    public static final Property<Integer> Rate =
        new BasicDescriptiveProperty<>(
            "rate",
            PROP_NAME_BASE + "rate",
            CATEGORY,
            description("rate"),
            Integer.class,
            1000
        );

    public static final Property<Integer> LeasedRate =
        new BasicDescriptiveProperty<>(
            "leasedRate",
            PROP_NAME_BASE + "leasedRate",
            CATEGORY,
            description("leasedRate"),
            Integer.class,
            1000
        );

    /**
     * Defaults to Direct, which is in none of the dependant value lists in register, so a new
     * group shows only Name, Mode and Rate.
     */
    public static final Property<TagGroupMode> Mode =
        new BasicDescriptiveProperty<>(
            "mode",
            PROP_NAME_BASE + "mode",
            CATEGORY,
            description("mode"),
            TagGroupMode.class,
            TagGroupMode.Direct
        );

    /**
     * Unlike the others, built as a BasicConfigurationProperty with a null default and an extra
     * argument naming an editor class as a string.
     */
    public static final Property<String> DrivingExpression =
        new BasicConfigurationProperty<>(
            "drivingExpression",
            PROP_NAME_BASE + "drivingExpression",
            CATEGORY,
            description("drivingExpression"),
            String.class,
            null,
            "com.garvozo.ignition.designer.tags.editing.propeditors.expression.DrivenExpressionPropertyEditor"
        );

    /**
     * Defaults to Equal; DrivingComparisonValue below defaults to 0.0 and OneShot to false.
     */
    public static final Property<ScanClassComparison> DrivingComparison =
        new BasicDescriptiveProperty<>(
            "drivingComparison",
            PROP_NAME_BASE + "drivingComparison",
            CATEGORY,
            description("drivingComparison"),
            ScanClassComparison.class,
            ScanClassComparison.Equal
        );

    public static final Property<Double> DrivingComparisonValue =
        new BasicDescriptiveProperty<>(
            "drivingComparisonValue",
            PROP_NAME_BASE + "drivingComparisonValue",
            CATEGORY,
            description("drivingComparisonValue"),
            Double.class,
            0.0
        );

    public static final Property<Boolean> OneShot =
        new BasicDescriptiveProperty<>(
            "oneShot",
            PROP_NAME_BASE + "oneShot",
            CATEGORY,
            description("oneShot"),
            Boolean.class,
            Boolean.FALSE
        );

    /**
     * Returns what PropertyUtils.values finds of type Property on this class, so adding a field
     * here adds it to the result.
     */
    public static Property<?>[] values() {
        return PropertyUtils.values(CommonTagGroupProperties.class, Property.class);
    }

    public static void register(MutableConfigurationPropertyModel model) {
        // These three are added unconditionally; every property below is attached to a controlling
        // property and its triggering values.
        model.addProperties(Name, Mode, Rate);

        // show LeasedRate property only when one of the two relevant modes is selected
        model.addDependantProperties(
            Mode,
            Arrays.asList(TagGroupMode.Driven, TagGroupMode.Leased),
            Arrays.asList(
                (Property<?>) LeasedRate
            )
        );

        // show DrivingExpression and related properties when Driven mode is selected
        model.addDependantProperties(
            Mode,
            TagGroupMode.Driven,
            Arrays.asList(
                (Property<?>) DrivingExpression,
                (Property<?>) DrivingComparison
            )
        );

        // show DrivingComparisonValue and OneShot following the selection of comparison type
        model.addDependantProperties(
            DrivingComparison,
            Arrays.asList(ScanClassComparison.comparisonValues()),
            Arrays.asList(
                (Property<?>) DrivingComparisonValue,
                (Property<?>) OneShot
            )
        );
    }

    /**
     * Appends the property name to a fixed prefix; for example, Rate gets
     * "tags.group.editing.description.rate".
     */
    private static String description(String prop) {
        return "tags.group.editing.description." + prop;
    }
}
