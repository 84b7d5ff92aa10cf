package com.garvozo.ignition.drivers.siemens.requests;

import com.garvozo.ignition.drivers.siemens.SiemensS7Client;
import com.garvozo.ignition.drivers.siemens.SymbolFsm;
import com.garvozo.ignition.drivers.siemens.aglink.AglIOExceptionUtil;
import com.garvozo.ignition.drivers.siemens.opcua.SymbolicAddressSpace;

import de.deltalogic.accon.aglink4.AglIOException;
import de.deltalogic.accon.aglink4.AglSymbolicRW;
import de.deltalogic.accon.aglink4.AglSystemType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * Shared core for symbolic read requests: handles the
 * {@code symbolFsm.withSymbols → for-each item: read descriptor → AglSymbolicRW +
 * symbolicRead(list) → decode} flow. Subclasses provide policy via:
 *
 * <ul>
 *   <li>{@link #mapSymbolsUnloaded} — status when {@code withSymbols} throws
 *       {@link UaException}.</li>
 *   <li>{@link #mapBatchIoError} — status when {@code symbolicRead(list)} throws
 *       an {@link AglIOException}.</li>
 *   <li>{@link #openBatch} — optional per-cycle lifecycle wrapper (default no-op).</li>
 * </ul>
 *
 * <p>The AgLink batch is invoked once for all ready items; on a batch failure
 * every one of those items gets the same status.
 */
public abstract class SymbolicReadRequestBase<I extends SymbolicReadItem>
        extends AbstractSiemensReadRequest<Boolean> {

    private final SymbolFsm symbolFsm;
    protected final List<I> items;
    private final List<I> itemsView;

    protected SymbolicReadRequestBase(SiemensS7Client client,
                                      ExecutorService blockingExecutor,
                                      SymbolFsm symbolFsm,
                                      List<I> items,
                                      boolean isSubscription,
                                      String deviceName) {
        super(client, blockingExecutor, isSubscription, deviceName);
        this.symbolFsm = symbolFsm;
        this.items = items;
        // Callers of items() get a read-only view; subclasses still iterate the backing list
        // directly.
        this.itemsView = Collections.unmodifiableList(items);
    }

    public List<I> items() {
        return itemsView;
    }

    /** Status to attach when {@code withSymbols} throws {@link UaException}. */
    protected abstract StatusCode mapSymbolsUnloaded(UaException e);

    /** Status to attach when the batched {@code symbolicRead} throws {@link AglIOException}. */
    protected abstract StatusCode mapBatchIoError(AglIOException e);

    /**
     * Optional per-cycle lifecycle wrapper. Returns an {@link AutoCloseable}
     * that is invoked after the read completes (success or failure). Default
     * no-op.
     */
    protected AutoCloseable openBatch(SymbolFsm.SymbolContext ctx) {
        return () -> { /* default no-op */ };
    }

    @Override
    protected Boolean runBlocking() throws Exception {
        try {
            // Any UaException from withSymbols, including from runWithSymbols, lands every item in
            // the same mapped status.
            return symbolFsm.withSymbols(this::runWithSymbols);
        } catch (UaException e) {
            StatusCode status = mapSymbolsUnloaded(e);
            for (I item : items) {
                item.setError(status);
            }
            return false;
        }
    }

    private boolean runWithSymbols(SymbolFsm.SymbolContext ctx) {
        // The closeable from openBatch wraps the whole classify, read and decode sequence so its
        // cleanup runs after decoding.
        try (AutoCloseable ignored = openBatch(ctx)) {
            // classify items into Ready (carrying descriptor) vs. Failed (skip
            // AgLink call, set status) in a single pass against the typed state.
            List<Binding<I>> validBindings = new ArrayList<>(items.size());
            for (I item : items) {
                SymbolicReadItem.ItemState s = item.state();
                if (s instanceof SymbolicReadItem.ItemState.Failed f) {
                    item.setError(f.status());
                    continue;
                }
                if (s instanceof SymbolicReadItem.ItemState.Ready r) {
                    validBindings.add(new Binding<>(item, r.descriptor()));
                    continue;
                }
                // state == ItemState.Empty (unpopulated): not read.
                item.setError(new StatusCode(1083179008L));
            }

            // With nothing to read the cycle counts as successful even if every item was set to an
            // error.
            if (validBindings.isEmpty()) return true;

            boolean allOk;
            try {
                List<AglSymbolicRW> rwList = new ArrayList<>(validBindings.size());
                for (Binding<I> b : validBindings) rwList.add(b.descriptor.rw());
                // One AgLink call covers all Ready items; the rw list order matches validBindings.
                allOk = client.symbolicRead(rwList);
            } catch (AglIOException e) {
                StatusCode s = mapBatchIoError(e);
                for (Binding<I> b : validBindings) b.item.setError(s);
                logger.debugx(e, () -> String.format("symbolicRead: batched read failed: %s",
                        AglIOExceptionUtil.exceptionInfo(e)));
                // Only items sent in the batch get the batch status; Failed and Empty items keep
                // the status set above.
                return false;
            } catch (Exception e) {
                // Any other exception type is treated as a batch failure and
                // translated via failureStatusFor().
                StatusCode s = failureStatusFor(e);
                for (Binding<I> b : validBindings) b.item.setError(s);
                logger.debug("symbolicRead: batched read failed", e);
                return false;
            }

            for (Binding<I> b : validBindings) {
                decodeOne(b, allOk);
            }
            // The return is false whenever the driver reported a partial failure, even if every
            // decode succeeded.
            return allOk;
        } catch (Exception e) {
            // Exceptions from openBatch / close are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private void decodeOne(Binding<I> binding, boolean batchAllOk) {
        I item = binding.item;
        SymbolDescriptor d = binding.descriptor;
        AglSymbolicRW rw = d.rw();

        // Per-item result codes are consulted only when the batch reported a failure; on full
        // success they are not checked.
        if (!batchAllOk && (rw.getResult() != 0 || rw.getSError() != 0)) {
            item.setError(new StatusCode(2147549184L));
            logger.debugx(() -> String.format("symbolicRead: read of '%s' failed: %s",
                    item.getAddress(),
                    AglIOExceptionUtil.resultInfo(rw.getResult(), rw.getSError())));
            return;
        }

        String address = item.getAddress();
        if (address == null) {
            item.setError(new StatusCode(2147614720L));
            return;
        }

        try {
            Variant value;
            // Arrays need the node handle to decode element layout; scalars decode from the access
            // buffer alone.
            if (d.nodeSystemType() == AglSystemType.S7_Array) {
                value = SymbolicAddressSpace.getArrayFromBuffer(rw, d.nodeHandle(),
                        d.accessSystemType(), d.accessValueType());
            } else {
                value = SymbolicAddressSpace.getValueFromBuffer(rw,
                        d.accessSystemType(), d.accessValueType());
            }
            item.setValue(value);
        } catch (Exception e) {
            // A UaException thrown inside the decoder carries the precise status;
            // anything else gets a fixed fallback status.
            StatusCode s = UaException.extractStatusCode(e)
                    .orElse(new StatusCode(2150891520L));
            item.setError(s);
            // Decode failures stay per item; other items in the batch still get their values.
            logger.debugf("symbolicRead: decode failed for '%s'", address, e);
        }
    }

    @Override
    protected void onSendSuccess(Boolean result) { /* no extra work on success */ }

    @Override
    protected List<? extends SymbolicReadItem> getReadItems() { return items; }

    private record Binding<I extends SymbolicReadItem>(I item, SymbolDescriptor descriptor) {}
}
