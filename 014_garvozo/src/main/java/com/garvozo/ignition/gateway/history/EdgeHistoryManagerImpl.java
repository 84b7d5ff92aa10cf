/*
 * History manager variant whose setup only stores the gateway context and creates the tag history
 * license, and which creates no internal store-and-forward engines.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryLicense;

public class EdgeHistoryManagerImpl extends HistoryManagerImpl {

    @Override
    public void setup(GatewayContext context) {
        this.context = context;
        license = TagHistoryLicense.create(context);
    }

    @Override
    protected void loadSystemStoreAndForwardEngines() {
        // Do not create any internal store and forward engines.
    }

}
