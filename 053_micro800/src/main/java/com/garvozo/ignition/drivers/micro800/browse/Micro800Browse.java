/*
 * Reads a controller's browse hash and then its global symbol list, through requests queued on the
 * device's request executor, and collects the symbols by name. browse chains the two steps: the
 * hash read is queued at CRITICAL priority, and the symbol browse is sent only after the hash
 * arrives. A failure at either step fails the returned future. The results are kept in a
 * concurrent map and an atomic reference, which the getters expose once browse has completed.
 */
package com.garvozo.ignition.drivers.micro800.browse;

import com.digitalpetri.enip.logix.structs.SymbolInstance;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.Micro800Device;
import com.garvozo.ignition.drivers.micro800.requests.BrowseSymbolsRequest;
import com.garvozo.ignition.drivers.micro800.requests.ReadBrowseHashRequest;
import com.garvozo.ignition.drivers.micro800.util.AsyncSemaphore;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class Micro800Browse {

    private final Micro800Device device;

    /**
     * With a single permit, at most one symbol-browse request is offered at a time. The permit is
     * released as soon as the request is offered, not when its reply arrives.
     */
    private final AsyncSemaphore semaphore = new AsyncSemaphore(1);

    /**
     * Keyed by symbol name; a later symbol with the same name replaces an earlier one.
     */
    private final Map<String, SymbolInstance> globalSymbols = Maps.newConcurrentMap();
    private final AtomicReference<Long> browseHashRef = new AtomicReference<>();

    LoggerEx logger;

    public Micro800Browse(Micro800Device device, LoggerEx logger) {
        this.device = device;
        this.logger = logger;
    }

    public CompletableFuture<Micro800Browse> browse() {
        var future = new CompletableFuture<Micro800Browse>();

        // On failure browseHash is null and readEx holds the cause, which is passed straight to
        // the returned future.
        readBrowseHash().whenComplete((browseHash, readEx) -> {
            if (browseHash != null) {
                browseHashRef.set(browseHash);

                browseSymbols().whenComplete((symbols, browseEx) -> {
                    if (symbols != null) {
                        // Symbols are added to the map before the future completes, so a caller
                        // reacting to completion sees the full map.
                        symbols.forEach(symbol -> globalSymbols.put(symbol.getName(), symbol));
                        future.complete(this);
                    } else {
                        future.completeExceptionally(browseEx);
                    }
                });
            } else {
                future.completeExceptionally(readEx);
            }
        });
        return future;
    }

    public CompletableFuture<List<SymbolInstance>> browseSymbols() {
        var future = new CompletableFuture<List<SymbolInstance>>();
        semaphore.acquire().whenComplete((permit, ex) -> {
            if (permit != null) {
                try {
                    // The request is handed the future, and the request is what completes that
                    // future with the symbol list.
                    AsyncRequest request = new BrowseSymbolsRequest(device, future);
                    device.getRequestExecutor().offer(request);
                } catch (Exception e) {
                    future.completeExceptionally(e);
                } finally {
                    permit.release();
                }
            } else {
                // Reached when the permit could not be acquired; the acquisition error becomes
                // this future's failure.
                logger.warnf("Error browsing symbols in Controller:Global", ex);
                future.completeExceptionally(ex);
            }
        });
        return future;
    }

    private CompletableFuture<Long> readBrowseHash() {
        var future = new CompletableFuture<Long>();
        AsyncRequest request = new ReadBrowseHashRequest(device, future) {
            @NotNull
            @Override
            public Request.Priority getPriority() {
                // Only the priority is overridden; the request itself still completes the future
                // with the hash.
                return Request.Priority.CRITICAL;
            }
        };
        device.getRequestExecutor().offer(request);
        return future;
    }

    public Map<String, SymbolInstance> getGlobalSymbols() {
        return globalSymbols;
    }

    /**
     * Unboxes the stored Long, so calling this before a hash has been stored throws
     * NullPointerException.
     */
    public long getBrowseHash() {
        return browseHashRef.get();
    }
}
