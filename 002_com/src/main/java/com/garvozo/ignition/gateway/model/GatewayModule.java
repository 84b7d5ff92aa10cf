package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.modules.ModuleInfo;

import java.io.IOException;
import java.time.LocalDateTime;

/**
 * A loaded module: its info, hook, state, and, when faulted, the fault reason and cause.
 */
public interface GatewayModule {
    ModuleInfo getInfo();

    GatewayModuleHook getHook();

    ModuleState getState();

    /**
     * @return when the module last entered the given state, or null if it never has
     */
    LocalDateTime getStateTimestamp(ModuleState state);

    Throwable getFaultReason();

    ModuleFaultCause getFaultCause();

    byte[] extractResource(String fileName) throws IOException;
}
