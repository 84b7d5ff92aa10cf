/*
 * Symbolic read request for subscription items: it runs the shared base read flow with the
 * subscription flag set and supplies its own status for unloaded symbols and for batch I/O
 * failures.
 */
package com.garvozo.ignition.drivers.siemens.requests;

import com.garvozo.ignition.drivers.siemens.SiemensS7Client;
import com.garvozo.ignition.drivers.siemens.SymbolFsm;
import com.garvozo.ignition.drivers.siemens.opcua.subscription.SymbolicSubscriptionItem;

import de.deltalogic.accon.aglink4.AglIOException;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class SubscriptionSymbolicReadRequest extends SymbolicReadRequestBase<SymbolicSubscriptionItem> {
    public SubscriptionSymbolicReadRequest(SiemensS7Client client,
                                           ExecutorService blockingExecutor,
                                           SymbolFsm symbolFsm,
                                           List<SymbolicSubscriptionItem> items,
                                           String deviceName) {
        // True marks this as a subscription; openBatch is not overridden, so items are never
        // populated here and any still Empty get the base's not-read status.
        super(client, blockingExecutor, symbolFsm, items, true, deviceName);
    }

    @Override
    protected StatusCode mapSymbolsUnloaded(UaException e) {
        // Subscription policy: a fixed status regardless of the cause.
        return new StatusCode(1083179008L);
    }

    @Override
    protected StatusCode mapBatchIoError(AglIOException e) {
        // Uses failureStatusFor, the same translation the base applies to any other exception from
        // the batched read.
        return failureStatusFor(e);
    }
}
