package com.garvozo.ignition.drivers.iec61850

/**
 * Creates a new trace event bus.
 */
internal object TraceEventBusFactory : () -> Iec61850ModuleHook.TraceEventBusImpl {
    /**
     * Each call builds a fresh bus; no instance is shared between calls.
     */
    override fun invoke(): Iec61850ModuleHook.TraceEventBusImpl {
        return Iec61850ModuleHook.TraceEventBusImpl()
    }
}
