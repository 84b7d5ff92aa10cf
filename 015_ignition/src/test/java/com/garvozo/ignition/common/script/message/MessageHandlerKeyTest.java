/*
 * Checks that a message handler saved with an empty permission list still grants no one access
 * after it is encoded into a resource and decoded back.
 */
package com.garvozo.ignition.common.script.message;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class MessageHandlerKeyTest {

    @Test
    void savedHandlerWithNoPermissionsStillGrantsNobody() {
        // the designer's security table with every row removed gives an empty list
        MessageHandlerKey key = new MessageHandlerKey();
        // The case under test is an empty list, not null.
        key.setPermissions(new ArrayList<>());
        MessageHandlerKey.Serializer serializer = new MessageHandlerKey.Serializer();
        ResourceBuilder builder = Resource.newBuilder()
            .setResourceCollectionName("project")
            .setResourcePath(new ResourcePath(new ResourceType("ignition", "message-handler"), "refresh"));
        serializer.encodeToResource(key).accept(builder);

        MessageHandlerKey back = serializer.decodeFromResource(builder.build());

        // Even the Administrator entry with default must be refused, so the empty list must not
        // come back as open to everyone.
        assertFalse(back.hasPermissions(List.of("Administrator"), List.of("default")));
    }
}
