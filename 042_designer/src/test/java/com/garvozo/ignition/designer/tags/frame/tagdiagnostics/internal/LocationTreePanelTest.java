package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;

import org.junit.jupiter.api.Test;

class LocationTreePanelTest {

    /** The tag diagnostics' location tree loads its designer icon (and its selected form) as it opens. */
    @Test
    void designerIconLoads() {
        // The icon must come back 16 pixels wide.
        assertEquals(16, LocationTreePanel.Companion.getDESIGNER_ICON().getIconWidth());
    }

    /** A reference to a tag in folder "Motor10" is listed under that folder, not under its sibling "Motor1". */
    @Test
    void tagFolderListsOnlyTheTagsInsideIt() {
        TagReferenceLocation location = TagReferenceLocation.builder(
                new ResourceId("demo", ScriptConfig.TimerScript.RESOURCE_TYPE.childPath("Tick")))
            .setProvider("default")
            .setTag("Motor10/Speed")
            .build();

        // Motor1 is a prefix of Motor10, so a folder must match on a whole path segment, not on
        // the start of the string.
        assertTrue(new LocationTreeNode.TagFolderNode("default", "Motor10").filter(location));
        assertFalse(new LocationTreeNode.TagFolderNode("default", "Motor1").filter(location));
    }
}
