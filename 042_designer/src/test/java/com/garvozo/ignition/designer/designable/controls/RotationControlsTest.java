/*
 * Checks that rotation controls initialized with an empty selection list yield no handles: their
 * iterator has nothing to return.
 */
package com.garvozo.ignition.designer.designable.controls;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.garvozo.ignition.designer.designable.standalone.StandaloneDelegate;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class RotationControlsTest {

    @Test
    void anEmptySelectionGetsNoHandles() {
        RotationControls controls = new RotationControls();
        controls.initialize(null, null, new StandaloneDelegate(), new ArrayList<>());

        assertFalse(controls.iterator().hasNext());
    }
}
