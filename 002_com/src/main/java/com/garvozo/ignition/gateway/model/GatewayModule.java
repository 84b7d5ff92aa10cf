package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.modules.ModuleInfo;

import java.io.IOException;

/**
 * A loaded module: its info, hook, state, and, when faulted, the fault reason and cause.
 */
public interface GatewayModule {
    ModuleInfo getInfo();

    GatewayModuleHook getHook();

    ModuleState getState();

    Throwable getFaultReason();

    ModuleFaultCause getFaultCause();

    byte[] extractResource(String fileName) throws IOException;
}
