/*
 * Writes a module config file that maps mod to mod.modl, then aborts an upgrade of that module to
 * a different file that was never pending. The test checks that the entry survives with its
 * original file name.
 */
package com.garvozo.ignition.gateway.modules;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class ModuleConfigurationTest {

    @Test
    void abortingAnUpgradeThatIsNotPendingKeepsTheModule(@TempDir Path dataDir) throws Exception {
        Files.writeString(dataDir.resolve(ModuleConstants.CONFIG_FILE),
            "{\"mod\": {\"filename\": \"mod.modl\", \"onStartup\": \"enabled\"}}");
        ModuleConfiguration config = new ModuleConfiguration(dataDir);

        config.markUpgradeAborted("mod", "other.modl");

        ModuleConfiguration.Entry entry = config.getModuleConfigEntry("mod");
        assertNotNull(entry);
        assertEquals("mod.modl", entry.filename());
    }
}
