/*
 * Checks that after addChild, a FolderTag's getChild returns the same child instance, by identity,
 * when asked for that name.
 */
package com.garvozo.ignition.common.sqltags.tags;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class FolderTagTest {

    @Test
    void getChildReturnsTheChildOfThatName() {
        FolderTag folder = new FolderTag("Parent");
        FolderTag child = new FolderTag("Child");
        folder.addChild(child);

        assertSame(child, folder.getChild("Child"));
    }
}
