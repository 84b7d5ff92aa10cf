/*
 * Checks that the module descriptor under src/main/modl parses into module info, and that the
 * gateway hook class it names loads from the test class path and constructs with no arguments. It
 * then checks the settings the new hook reports before any setup call.
 */
package com.garvozo.ignition.alarming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;
import com.garvozo.ignition.gateway.modules.ModuleUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class AlarmNotificationModuleDescriptorTest {

    @Test
    void gatewayReadsTheDescriptorAndMakesTheHookItNames() throws Exception {
        // The module manager reads module.xml from the module file and instantiates the gateway-scoped hook.
        ModuleInfo info = ModuleUtil.parseModuleInfo(Files.readAllBytes(Path.of("src/main/modl/module.xml")));

        assertEquals("com.garvozo.alarm-notification", info.getId());
        assertTrue(info.getRequiredIgnitionVersion().isDev());
        // Path and scope are tested on the same jar entry, so a jar with the right file name but a
        // non-gateway scope still fails.
        assertTrue(info.getJars().stream().anyMatch(jar -> "alarm-notification-gateway.jar".equals(jar.getPath()) && ApplicationScope.isGateway(jar.getScope())));

        // The hook class is looked up by the name in the descriptor's hooks map;
        // getDeclaredConstructor().newInstance() needs a reachable no-argument constructor and
        // throws otherwise.
        Class<?> hookClass = getClass().getClassLoader().loadClass(info.getHooks().get(ApplicationScope.GATEWAY));
        GatewayModuleHook hook = assertInstanceOf(GatewayModuleHook.class, hookClass.getDeclaredConstructor().newInstance());
        assertTrue(hook.isMakerEditionCompatible());
        assertEquals(Optional.of("alarm-notification"), hook.getMountPathAlias());
        assertTrue(hook.getExtensionPoints().isEmpty(), "no profile types before setup");
    }
}
