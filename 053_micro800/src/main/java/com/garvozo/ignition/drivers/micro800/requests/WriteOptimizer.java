/*
 * Maps each write item to its own request, in input order, with no grouping. Items that carry a
 * bit index become WriteBitRequest, which changes only that bit, and all other items become
 * WriteTagRequest, which writes the full value. The build time and the counts are logged at debug
 * level.
 */
package com.garvozo.ignition.drivers.micro800.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;

import java.util.ArrayList;
import java.util.List;

public class WriteOptimizer {

    private final CipClient client;
    private final CipConnectionPool connectionPool;
    private final String deviceName;
    private final LoggerEx logger;

    public WriteOptimizer(
        CipClient client,
        CipConnectionPool connectionPool,
        String deviceName
    ) {
        this.client = client;
        this.connectionPool = connectionPool;
        this.deviceName = deviceName;

        logger = LoggerEx.newBuilder()
            .mdcContext("device-name", deviceName)
            .build(WriteOptimizer.class);
    }

    /**
     * The result always has exactly one request per input item; an empty list gives an empty
     * result.
     */
    public List<AsyncRequest> optimize(List<? extends Micro800WriteItem> writeItems) {
        long startMillis = System.currentTimeMillis();

        // TODO optimize - group requests? this is barebones atm
        List<AsyncRequest> optimized = new ArrayList<>(writeItems.size());
        writeItems.forEach(i -> {
            // Bit writes go through read-modify-write, so writing one bit does not overwrite the
            // rest of the tag.
            if (i.getBitIndex().isPresent()) {
                optimized.add(new WriteBitRequest(client, connectionPool, i, deviceName));
            } else {
                optimized.add(new WriteTagRequest(client, connectionPool, i, deviceName));
            }
        });

        logger.debugf("Optimized %s items into %s write requests in %d ms",
            writeItems.size(), optimized.size(), (System.currentTimeMillis() - startMillis));

        return optimized;
    }

}
