/*
 * Checks that setting a property on a config edit item, built over a set holding that property and
 * with null as its second argument, flags the item as modified.
 */
package com.garvozo.ignition.designer.propertyeditor.config;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigPropertySetEditItemTest {

    @Test
    void setWithoutApplicableListMarksModified() {
        Property<String> name = new BasicProperty<>("Name", String.class);
        BasicPropertySet props = new BasicPropertySet();
        props.set(name, "old");
        ConfigPropertySetEditItem item = new ConfigPropertySetEditItem(props, null) {
            @Override
            public String getName() {
                return "item";
            }
        };

        // The value moves from old to new, so the set is a real change and not a rewrite of the
        // same value.
        item.set(name, "new");

        assertTrue(item.isModified());
    }
}
