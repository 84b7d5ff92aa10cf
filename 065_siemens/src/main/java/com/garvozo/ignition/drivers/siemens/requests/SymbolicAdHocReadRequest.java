package com.garvozo.ignition.drivers.siemens.requests;

import com.garvozo.ignition.drivers.siemens.SiemensS7Client;
import com.garvozo.ignition.drivers.siemens.SymbolFsm;

import de.deltalogic.accon.aglink4.AglIOException;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * Ad-hoc read request that owns its items for one cycle: it populates them before the read and
 * returns them to Empty afterwards.
 */
public class SymbolicAdHocReadRequest extends SymbolicReadRequestBase<AdHocSymbolicReadItem> {
    public SymbolicAdHocReadRequest(SiemensS7Client client,
                                    ExecutorService blockingExecutor,
                                    SymbolFsm symbolFsm,
                                    List<AdHocSymbolicReadItem> items,
                                    String deviceName) {
        // The false flag marks this as a non-subscription request.
        super(client, blockingExecutor, symbolFsm, items, false, deviceName);
    }

    @Override
    protected StatusCode mapSymbolsUnloaded(UaException e) {
        // Read policy: report the status carried by the exception.
        return e.getStatusCode();
    }

    @Override
    protected StatusCode mapBatchIoError(AglIOException e) {
        // Unlike the subscription request, every batched IO failure maps to one fixed status
        // regardless of the exception.
        return new StatusCode(2150694912L);
    }

    /**
     * Per-cycle populator for Ad-Hoc reads. Populates every supplied item before
     * the read; the returned closure closes every item on cycle end via
     * {@link #releaseOwnedItems()}, returning each to {@code Empty}.
     */
    @Override
    protected AutoCloseable openBatch(SymbolFsm.SymbolContext ctx) {
        for (AdHocSymbolicReadItem item : items) {
            item.populate(ctx);
        }
        // The closure runs when runWithSymbols leaves its try-with-resources, so items are closed
        // on success, batch failure and decode failure alike.
        return this::releaseOwnedItems;
    }

    @Override
    protected void releaseOwnedItems() {
        // Closing is idempotent, so items already Empty or Failed simply end in Empty and only
        // Ready items free an access handle.
        for (AdHocSymbolicReadItem item : items) {
            item.close();
        }
    }
}
