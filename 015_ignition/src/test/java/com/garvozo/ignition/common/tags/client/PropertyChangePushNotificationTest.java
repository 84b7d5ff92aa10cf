/*
 * Checks how a PropertyChangePushNotification combines two events for the same tag path. The first
 * carries a browse value with node info, the second a children config version.
 */
package com.garvozo.ignition.common.tags.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import org.junit.jupiter.api.Test;

class PropertyChangePushNotificationTest {

    @Test
    void keepsInfoWhenChildrenChangeFollows() throws Exception {
        TagPath path = TagPathParser.parse("[default]Folder");
        NodeDescription info = NodeDescription.newBuilder().name("Folder").build();
        PropertyChangePushNotification n = new PropertyChangePushNotification();
        n.addValue(new TagChangeEvent(path, new BasicQualifiedValue(new BrowseValue(info))));
        // Adding this second event for the same path must not discard the first. The assertions
        // expect the first event's info and the version 5 together in one BrowseValue.
        n.addValue(new TagChangeEvent(path, new BasicQualifiedValue(new BrowseValue(5L))));

        // Reads the first value in the notification and unwraps it from the qualified value to the
        // BrowseValue that should hold the merged data.
        BrowseValue merged = (BrowseValue) n.getValues().get(0).getValue().getValue();
        assertEquals(info, merged.getInfo());
        assertEquals(5L, merged.getChildrenConfigVersion());
    }
}
