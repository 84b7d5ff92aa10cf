/*
 * Declares the shared property definitions for tag groups and registers them into a configuration
 * property model. Each definition has a short key, a long key under one common prefix, and one
 * shared category. register adds name, mode and rate directly. It attaches the other properties as
 * dependants of a controlling property's values: LeasedRate under Driven or Leased mode, and the
 * driving expression and comparison under Driven mode. The comparison value and one-shot depend on
 * the values returned by ScanClassComparison.comparisonValues().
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
     * The prefix for each property's second key. For example, Rate takes rate and
     * Tags.TagGroups.Common.rate.
     */
    private static final String PROP_NAME_BASE = "Tags.TagGroups.Common.";
    private static final String CATEGORY = PROP_NAME_BASE + "Category";

    public static final Property<String> Name = new BasicDescriptiveProperty<>(
            "name",
            PROP_NAME_BASE + "name",
            CATEGORY,
            String.class,
            ""
    );

    /**
     * Rate and LeasedRate share the default 1000.
     */
    public static final Property<Integer> Rate = new BasicDescriptiveProperty<>(
            "rate",
            PROP_NAME_BASE + "rate",
            CATEGORY,
            Integer.class,
            1000
    );

    public static final Property<Integer> LeasedRate = new BasicDescriptiveProperty<>(
            "leasedRate",
            PROP_NAME_BASE + "leasedRate",
            CATEGORY,
            Integer.class,
            1000
    );

    /**
     * The default is Direct, which none of the dependant links below lists.
     */
    public static final Property<TagGroupMode> Mode = new BasicDescriptiveProperty<>(
            "mode",
            PROP_NAME_BASE + "mode",
            CATEGORY,
            TagGroupMode.class,
            TagGroupMode.Direct
    );

    /**
     * Built as BasicConfigurationProperty rather than the descriptive kind, so it can carry an
     * editor class name. Its default is null.
     */
    public static final Property<String> DrivingExpression = new BasicConfigurationProperty<>(
            "drivingExpression",
            PROP_NAME_BASE + "drivingExpression",
            CATEGORY,
            null,
            String.class,
            null,
            "com.garvozo.ignition.designer.tags.editing.propeditors.expression.DrivenExpressionPropertyEditor"
    );

    public static final Property<ScanClassComparison> DrivingComparison = new BasicDescriptiveProperty<>(
            "drivingComparison",
            PROP_NAME_BASE + "drivingComparison",
            CATEGORY,
            ScanClassComparison.class,
            ScanClassComparison.Equal
    );

    public static final Property<Double> DrivingComparisonValue = new BasicDescriptiveProperty<>(
            "drivingComparisonValue",
            PROP_NAME_BASE + "drivingComparisonValue",
            CATEGORY,
            Double.class,
            0.0
    );

    public static final Property<Boolean> OneShot = new BasicDescriptiveProperty<>(
            "oneShot",
            PROP_NAME_BASE + "oneShot",
            CATEGORY,
            Boolean.class,
            Boolean.FALSE
    );

    public static Property<?>[] values() {
        return PropertyUtils.values(CommonTagGroupProperties.class, Property.class);
    }

    public static void register(MutableConfigurationPropertyModel model) {
        // Only three of the eight properties are added directly. The other five appear only in the
        // dependant links below.
        model.addProperties(Name, Mode, Rate);

        // LeasedRate depends on Mode being Driven or Leased, so the default Direct mode is not
        // among its trigger values.
        model.addDependantProperties(
                Mode,
                Arrays.asList(TagGroupMode.Driven, TagGroupMode.Leased),
                Arrays.asList((Property<?>)LeasedRate));

        // This single-value form ties the expression and comparison to Mode equal to Driven only.
        model.addDependantProperties(
                Mode,
                TagGroupMode.Driven,
                Arrays.asList((Property<?>)DrivingExpression, DrivingComparison));

        // A second level of dependence. DrivingComparisonValue and OneShot hang off
        // DrivingComparison, which itself depends on Driven mode.
        model.addDependantProperties(
                DrivingComparison,
                Arrays.asList(ScanClassComparison.comparisonValues()),
                Arrays.asList((Property<?>)DrivingComparisonValue, OneShot));
    }
}
