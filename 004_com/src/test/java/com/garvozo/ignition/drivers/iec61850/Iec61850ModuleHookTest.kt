package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.model.ModuleManager

import java.lang.reflect.Proxy

import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class Iec61850ModuleHookTest {

    @Test
    fun setupFailsWhenTheModuleManagerHasNoSuchModule() {
        // the module manager holds no module under the driver's id, so this hook is not the registered one
        val moduleManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ModuleManager::class.java)) { _, _, _ -> null } as ModuleManager
        val context = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GatewayContext::class.java)) { _, method, _ ->
            if (method.name == "getModuleManager") moduleManager else null
        } as GatewayContext

        assertThrows(IllegalStateException::class.java) { Iec61850ModuleHook().setup(context) }
    }
}
