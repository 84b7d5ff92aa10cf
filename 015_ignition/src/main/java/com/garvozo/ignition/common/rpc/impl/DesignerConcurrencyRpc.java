/*
 * Declares the designer concurrency RPC service for syncing resource state, closing a session and
 * reading the current session information.
 */
package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.ConcurrencySessionInfo;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.rpc.RpcInterface;

@RpcInterface(packageId = "designer.concurrency")
public interface DesignerConcurrencyRpc {
    void syncConcurrencyState(String resourceSummary, JsonObject resourceStateLookup);
    void closeSession(String sessionId);
    ConcurrencySessionInfo currentSessionInfo();
}
