package com.garvozo.ignition.drivers.bacnet

/**
 * Builds LocalDeviceManager's handler of the local device resources, on first use.
 */
internal object LocalDeviceResourceHandlerInitializer : () -> LocalDeviceManager.LocalDeviceResourceHandler {
    /**
     * Reads BacnetModuleHook.context when invoked, so that context must be set first.
     */
    override fun invoke(): LocalDeviceManager.LocalDeviceResourceHandler =
        LocalDeviceManager.LocalDeviceResourceHandler(BacnetModuleHook.context, BacnetIpLocalDeviceConfig.META)
}
