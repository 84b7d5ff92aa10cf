/*
 * Lists the controller's global symbols with a Get Symbol Instance Attribute List service and
 * hands the result to a future the caller supplies. A timeout completes that future exceptionally,
 * while any other failure completes it with an empty list, so callers can tell a slow device from
 * one that simply returned nothing. The request runs at CRITICAL priority and is allowed to run
 * after the trial has expired.
 */
package com.garvozo.ignition.drivers.micro800.requests;

import com.digitalpetri.enip.logix.services.GetSymbolInstanceAttributeListService;
import com.digitalpetri.enip.logix.structs.SymbolInstance;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.Micro800Device;
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public class BrowseSymbolsRequest extends AbstractRequest<List<SymbolInstance>> {

    private final Micro800Device device;
    /**
     * Owned by the caller, who reads the symbols from it. This request completes it on success and
     * on failure.
     */
    private final CompletableFuture<List<SymbolInstance>> browseFuture;
    private final LoggerEx logger;

    public BrowseSymbolsRequest(Micro800Device device, CompletableFuture<List<SymbolInstance>> browseFuture) {
        this.device = device;
        this.browseFuture = browseFuture;
        this.logger = LoggerEx.newBuilder()
            .mdcContext("device-name", device.getDeviceContext().getName())
            .build(String.format("drivers.micro800.requests.%s", getClass().getSimpleName()));
    }

    @Override
    protected CompletableFuture<List<SymbolInstance>> sendRequest() {
        GetSymbolInstanceAttributeListService service =
            new GetSymbolInstanceAttributeListService(null);

        return device.getClient().invoke(service);
    }

    @Override
    protected void onSendSuccess(List<SymbolInstance> symbols) {
        logger.tracef("Browsed %d symbols in Controller:Global", symbols.size());
        browseFuture.complete(symbols);
    }

    @Override
    protected void onSendFailure(Throwable ex) {
        logger.warnf("Error browsing symbols in Controller:Global", ex);
        // A timeout fails the browse; any other error yields an empty symbol list.
        if (ex instanceof TimeoutException) {
            browseFuture.completeExceptionally(ex);
        } else {
            browseFuture.complete(List.of());
        }
    }

    @Override
    @NotNull
    public Request.Priority getPriority() {
        return Request.Priority.CRITICAL;
    }

    @Override
    protected boolean isTrialExempt() {
        // Keeps browsing available after trial expiry, because AbstractRequest.execute skips its
        // trial check when this returns true.
        return true;
    }

}
