package com.garvozo.ignition.gateway.tags.evaluation.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;

import org.junit.jupiter.api.Test;

/**
 * The deadband that a tag's value passes before it is stored and reported.
 */
class DeadbandTest {

    @Test
    void scalarBecomingArrayIsAChange() {
        Deadband deadband = Deadband.createAbsolute(1.0, false);

        // Both hold 5.0, well inside the deadband of 1.0. The change is reported only because a
        // scalar became an array.
        assertTrue(deadband.hasChanged(new BasicQualifiedValue(5.0), new BasicQualifiedValue(new Double[] {5.0}))
            .isChanged());
    }
}
