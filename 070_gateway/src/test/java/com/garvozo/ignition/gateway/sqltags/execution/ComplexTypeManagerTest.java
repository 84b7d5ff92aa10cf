/*
 * Checks that for a path under _types_ whose deeper folders do not exist, a new ComplexTypeManager
 * returns _types_ itself as the closest existing folder.
 */
package com.garvozo.ignition.gateway.sqltags.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;

import java.util.List;

import org.junit.jupiter.api.Test;

class ComplexTypeManagerTest {

    @Test
    void closestExistingFolderOfAMissingPathIsTheTypesRoot() {
        ComplexTypeManager manager = new ComplexTypeManager();

        // Both paths have an empty first argument, so only their parts differ.
        assertEquals(new BasicTagPath("", List.of("_types_")),
            manager.findClosestExistingFolder(new BasicTagPath("", List.of("_types_", "A", "B"))));
    }
}
