/*
 * Browses the OPC server nodes under a given element for use as tag data sources, off the calling
 * thread. The root element is converted to a server node id, browsed through the gateway's OPC
 * manager, and the returned nodes are converted back into browse elements wrapped in Results. Any
 * exception is logged and returned as an error-quality Results carrying the exception message.
 */
package com.garvozo.ignition.gateway.tags.model.impl;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class LocalGatewayTagDataBrowser {
    public static CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(
        GatewayContext context,
        BrowseElement root,
        BrowseFilter filter
    ) {
        // supplyAsync with no executor runs on ForkJoinPool.commonPool().
        return CompletableFuture.supplyAsync(() -> {
            try {
                List<BrowseElement> ret = BrowseElement.toBrowseElements(
                    context.getOpcManager().browse(BrowseElement.toServerNodeId(root))
                );
                return new Results<>(ret);
            } catch (Exception e) {
                LogUtil.getLogger("tags.browsing.data").error("Error browsing tag data sources.", e);
                return new Results<>(QualityCode.Error_Exception.derive(e.getMessage()));
            }
        });
    }
}
