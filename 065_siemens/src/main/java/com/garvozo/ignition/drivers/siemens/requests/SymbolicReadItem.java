package com.garvozo.ignition.drivers.siemens.requests;

import com.garvozo.ignition.drivers.siemens.SymbolFsm;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensReadItem;

import de.deltalogic.accon.aglink4.AgLink;
import de.deltalogic.accon.aglink4.AglSymbolicRW;
import de.deltalogic.accon.aglink4.AglSystemType;
import de.deltalogic.accon.aglink4.AglValueType;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.jspecify.annotations.Nullable;

/**
 * Symbolic read item carrying a single-writer / multi-reader state machine
 * ({@code Empty → Ready(descriptor) | Failed(status)} and back to {@code Empty}
 * on close). {@code populate(ctx)} and {@code close()} are the only write sites;
 * both are {@code synchronized}, so concurrent requests covering the same item
 * converge on one populated descriptor.
 */
public abstract class SymbolicReadItem extends SiemensReadItem implements AutoCloseable {

    /** Item lifecycle state. */
    public sealed interface ItemState
            permits ItemState.Empty, ItemState.Ready, ItemState.Failed {
        /** Initial state, post-construction or post-{@code close()}. */
        record Empty() implements ItemState {}

        /** Populated and ready for {@code symbolicRead()}. */
        record Ready(SymbolDescriptor descriptor) implements ItemState {}

        /** Failed population outcome (permission denial, unsupported type, mapped exception). */
        record Failed(StatusCode status) implements ItemState {}
    }

    /**
     * Shared Empty instance; states are compared by type with instanceof, never by identity.
     */
    private static final ItemState EMPTY = new ItemState.Empty();

    /**
     * Volatile so concurrent reader-requests may safely observe transitions
     * committed by populate/close under the owner's lock. Reads do not need to
     * coordinate with {@code synchronized}.
     */
    protected volatile ItemState state = EMPTY;

    protected SymbolicReadItem(ReadValueId readValueId, @Nullable String address) {
        super(readValueId, address);
    }

    /** Current state snapshot. Lock-free (volatile read); safe from any thread. */
    public ItemState state() {
        return state;
    }

    /** Cached descriptor when the item is {@code Ready}; {@code null} otherwise. */
    public @Nullable SymbolDescriptor getCachedDescriptor() {
        return state() instanceof ItemState.Ready r ? r.descriptor() : null;
    }

    /** Population-failure status when {@link ItemState.Failed}; {@code null} otherwise. */
    public @Nullable StatusCode getPopulationFailure() {
        return state() instanceof ItemState.Failed f ? f.status() : null;
    }

    /**
     * Populate the descriptor against the supplied {@code SymbolContext} and
     * transition to {@code Ready} (success) or {@code Failed}. Idempotent under
     * the item's lock: a caller that observes a non-Empty state returns without
     * re-resolving handles.
     *
     * <p>Exception translation is delegated to
     * {@link #mapPopulateException(Exception, String)}.
     *
     * <p>Anything that fails after the access handle is created rolls back via
     * {@link AgLink#symbolic_FreeHandle} before the method returns.
     */
    public synchronized void populate(SymbolFsm.SymbolContext ctx) {
        // Only an Empty item is resolved; Ready or Failed items keep their state until close()
        // resets them.
        if (!(state instanceof ItemState.Empty)) return;

        String address = getAddress();
        if (address == null) {
            // A null address fails without touching AgLink, so no handle needs rollback.
            state = new ItemState.Failed(nullAddressStatus());
            return;
        }

        // Boxed so null means no handle yet owned; the finally block frees only a non-null handle.
        Long accessHandle = null;
        try {
            long nodeHandle = ctx.getHandle(address);
            accessHandle = AgLink.symbolic_CreateAccess(nodeHandle);

            // Elements without a defined value type cannot be decoded.
            AglValueType accessValueType = AgLink.symbolic_GetAccessElementValueType(accessHandle);
            if (accessValueType == AglValueType.UNDEFINED) {
                // Returning here leaves accessHandle set and state Failed, so the finally block
                // frees the access handle.
                state = new ItemState.Failed(new StatusCode(2156462080L));
                return;
            }

            StatusCode permFailure = checkReadPermission(nodeHandle, accessHandle);
            if (permFailure != null) {
                // A permission denial also leaves the handle for the finally block to free.
                state = new ItemState.Failed(permFailure);
                return;
            }

            AglSystemType accessSystemType = AgLink.symbolic_GetAccessElementSystemType(accessHandle);
            AglSystemType nodeSystemType = AgLink.symbolic_GetSystemType(nodeHandle);
            int bufferSize = AgLink.symbolic_GetAccessBufferSize(accessHandle);

            AglSymbolicRW rw = new AglSymbolicRW(accessHandle, bufferSize);

            SymbolDescriptor descriptor = new SymbolDescriptor(
                    accessHandle, nodeHandle, accessSystemType, accessValueType,
                    nodeSystemType, bufferSize, rw);
            // State is published before afterPublish runs, so a throwing hook still leaves Ready
            // and the handle is kept, not freed.
            state = new ItemState.Ready(descriptor);
            afterPublish(ctx);

            // Clearing the local makes the finally block skip the free even if Ready were later
            // replaced.
            accessHandle = null; // ownership transferred into descriptor.
        } catch (Exception e) {
            StatusCode mapped = mapPopulateException(e, address);
            // With a null mapping the state stays Empty, so a later populate call retries
            // resolution.
            if (mapped != null) state = new ItemState.Failed(mapped);
            // The exception is not rethrown; with a null mapping the state is left
            // as it was, and the finally below rolls back the access unless Ready.
        } finally {
            // The handle is freed only when the item did not become Ready; errors from the free
            // are swallowed so the state outcome stands.
            if (!(state instanceof ItemState.Ready) && accessHandle != null) {
                try {
                    AgLink.symbolic_FreeHandle(accessHandle);
                } catch (Throwable ignore) { /* rollback only */ }
            }
        }
    }

    /**
     * Construct the {@link StatusCode} the subclass uses for a null
     * {@link #getAddress()} during {@code populate}.
     */
    protected abstract StatusCode nullAddressStatus();

    /**
     * Optional access-right gate run inside the lock after the descriptor handles
     * are obtained and before the Ready transition. The default applies no gate.
     *
     * @return {@code null} on permission OK / not-applicable; the {@code StatusCode}
     *         to attach as {@code Failed} on permission denial.
     */
    protected @Nullable StatusCode checkReadPermission(long nodeHandle, long accessHandle) {
        return null;
    }

    /**
     * Optional hook executed inside the lock after the {@code Ready} transition.
     */
    protected void afterPublish(SymbolFsm.SymbolContext ctx) { /* default no-op */ }

    /**
     * Translate a populate-path exception to a {@code Failed} status.
     *
     * @return the mapped status to attach as {@code Failed}, or {@code null}
     *         to leave the state unchanged; the exception is swallowed either way.
     */
    protected abstract @Nullable StatusCode mapPopulateException(Exception e, String address);

    /**
     * Idempotent close: transitions state to {@code Empty}
     * and releases the descriptor's {@code AgLink} access handle if the item
     * was {@code Ready}. Safe to call from any thread; a
     * second caller observes {@code Empty} and no-ops. The state is reset
     * before the handle is freed, so a faulting free cannot prevent the reset.
     */
    @Override
    public synchronized void close() {
        ItemState prior = state;
        // Reset before freeing so a throwing free cannot leave the item Ready with a dead handle.
        state = EMPTY;
        if (prior instanceof ItemState.Ready r) {
            try {
                AgLink.symbolic_FreeHandle(r.descriptor().accessHandle());
            } catch (Throwable ignore) { /* rollback only */ }
        }
    }
}
