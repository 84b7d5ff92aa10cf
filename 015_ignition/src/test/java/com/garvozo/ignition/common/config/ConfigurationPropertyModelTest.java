/*
 * Checks that a property that applies only under a condition on another property becomes
 * unconditional once that other property is removed from the model.
 */
package com.garvozo.ignition.common.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class ConfigurationPropertyModelTest {

    @Test
    void dependantOfRemovedPropertyBecomesTopLevel() {
        Property<Boolean> enabled = new BasicProperty<>("enabled", Boolean.class);
        Property<String> mode = new BasicProperty<>("mode", String.class);
        BasicMutableConfigurationPropertyModel model = BasicMutableConfigurationPropertyModel.of();
        model.addDependantProperties(enabled, List.of(true), List.of(mode));

        model.removeProperties(List.of(enabled));

        // With an empty property set, mode must still be among the applicable properties.
        assertTrue(model.getApplicableProperties(new BasicPropertySet(), false).contains(mode));
    }
}
