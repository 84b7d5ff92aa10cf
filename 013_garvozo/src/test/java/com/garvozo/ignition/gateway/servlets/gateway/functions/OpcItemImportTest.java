/*
 * Checks that an OPC item import counts only items that have a name. Of two complete browse
 * elements, one has an empty name, and the total count must be 1. The gateway context is a proxy
 * whose only answer is a progress manager, and that manager returns null from every method.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.gateway.clientcomm.progress.GatewayProgressManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import java.lang.reflect.Proxy;
import java.util.List;
import org.junit.jupiter.api.Test;

class OpcItemImportTest {

    @Test
    void itemWithAnEmptyNameIsSkippedAndTheOthersAreScanned() throws Exception {
        GatewayProgressManager progress = (GatewayProgressManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {GatewayProgressManager.class}, (p, m, a) -> null);
        GatewayContext context = (GatewayContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {GatewayContext.class},
            (p, m, a) -> m.getName().equals("getProgressManager") ? progress : null);

        // Imports under the root of the default provider with the Abort collision policy; the
        // count is asserted right after construction, with no other call made.
        OpcItemImport itemImport = new OpcItemImport(context, TagPathParser.parse("[default]"), CollisionPolicy.Abort,
            List.of(item(""), item("Level")));

        assertEquals(1, itemImport.getTotalCount());
    }

    /**
     * Builds a browse element marked complete, so the item name is the only difference between the
     * two items.
     */
    private static BrowseElement item(String name) {
        BrowseElement e = new BrowseElement(0);
        e.setItemName(name);
        e.setComplete(true);
        return e;
    }
}
