/*
 * Checks that renaming a wrapped property to the name it already has keeps the wrapper on the same
 * property instance and does not call onMetaChange. The anonymous subclass counts those calls in a
 * one-element array, because the inner class can change an array slot but not reassign a captured
 * local.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertyValue;

import org.junit.jupiter.api.Test;

class PropWrapperTest {

    @Test
    void committingTheNameUnchangedKeepsTheProperty() {
        BasicDescriptiveProperty<Integer> speed = new BasicDescriptiveProperty<>("Speed", "Speed.Name", "Speed.Category", Integer.class);
        BasicPropertySet config = new BasicPropertySet();
        config.set(new PropertyValue<>(speed, 5));
        int[] metaChanges = {0};
        PropWrapper<Integer> wrapper = new PropWrapper<>(speed, config, false, true, true) {
            @Override
            protected void onMetaChange() {
                metaChanges[0]++;
            }
        };

        // Speed is the property's current name, so the rename is a no-op.
        wrapper.changePropertyName("Speed");

        assertSame(speed, wrapper.getProperty());
        assertEquals(0, metaChanges[0]);
    }
}
