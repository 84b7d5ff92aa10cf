/*
 * Tests round trips of the Designer launcher's configuration through files in a temporary folder
 * that is new for each test. Before each test, the DesignerLauncher class is loaded so its static
 * launch file name is set. BaseLauncher's static APP_HOME and its override are then aimed at the
 * temp folder, so getJsonConfigPath resolves inside it. Tests pass a bean to
 * DesignerLauncherApplication.setLauncherConfigBean, call save, and read the file back with
 * JsonUtils.readObject, comparing by equals. A legacy XML launch file is read with
 * XMLUtil.convertToBean.
 */
package com.garvozo.ignition.launcher.designer;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.XMLUtil;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;
import com.garvozo.ignition.launcher.designer.config.DesignerLauncherBean;
import com.garvozo.ignition.launcher.designer.ui.DesignerLauncherApplication;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Designer launcher's settings saved to its JSON config and read back, and
 * the config exported and imported the way the launcher settings pane does it (below its file
 * choosers, so no JavaFX toolkit is started).
 */
class LauncherConfigTest {

    /**
     * JUnit creates a fresh directory for each test, so no saved config carries over between
     * tests.
     */
    @TempDir
    Path dataDir;

    @BeforeEach
    void pointDataFolderAtTempDir() throws ClassNotFoundException {
        // Loading DesignerLauncher (as its main does) sets LAUNCH_JSON to designer-launcher.json;
        // APP_HOME is the data folder the launcher would pick at start, ending in a separator.
        Class.forName(DesignerLauncher.class.getName());
        // Fails early if loading the class did not set the expected file name, since every path
        // check below depends on it.
        assertEquals("designer-launcher.json", DesignerLauncher.LAUNCH_JSON);
        // The test at 111 expects the saved file at dataDir/designer-launcher.json, so the path is
        // built from this folder plus LAUNCH_JSON.
        BaseLauncher.APP_HOME = dataDir + File.separator;
        // Static fields outlive a single test, so a leftover override would send saves somewhere
        // other than the temp folder.
        BaseLauncher.OVERRIDDEN_JSON_CONFIG = null;
    }

    /**
     * Builds a config with non-default global settings and one application, so a round trip that
     * drops any of these fields fails equals.
     */
    private static DesignerLauncherBean sampleConfig() {
        GlobalLaunchConfigBean global = new GlobalLaunchConfigBean();
        global.setDefaultApplication("Plant Designer");
        global.setLoggerLevel(LaunchLogger.Level.DEBUG);
        global.setMulticastAddress("239.2.2.2");
        global.setMulticastReceivePort(5000);
        global.setAutoExitOnLaunch(true);
        global.addJvmArgument("-Dsample=1");
        DesignerLauncherBean config = new DesignerLauncherBean(global);

        DesignerApplicationBean app = new DesignerApplicationBean("Plant Designer");
        app.setGatewayInfo(new GatewayInfoBean("http://gateway.example:8088"));
        app.setDescription("plant floor");
        app.setMaxHeap("2G");
        app.setTimeout(45);
        // Fails the calling test here if the application was not added, instead of later on a
        // missing entry.
        assertTrue(config.addApplicationConfig(app, false));
        return config;
    }

    @Test
    void settingsSavedToJsonConfigAndReadBack() throws Exception {
        DesignerLauncherBean config = sampleConfig();
        // save works on whichever bean was last handed over here.
        DesignerLauncherApplication.setLauncherConfigBean(config);

        DesignerLauncherApplication.save();

        File launchFile = new File(BaseLauncher.getJsonConfigPath());
        // With no override, the JSON config path is the data folder plus designer-launcher.json.
        assertEquals(dataDir.resolve("designer-launcher.json").toFile(), launchFile);
        assertTrue(launchFile.isFile());

        DesignerLauncherBean read = JsonUtils.readObject(launchFile, DesignerLauncherBean.class);
        assertNotNull(read);
        // Relies on DesignerLauncherBean equals covering the global settings and the applications.
        assertEquals(config, read);
        assertEquals(LaunchLogger.Level.DEBUG, read.getGlobalLaunchConfigBean().getLoggerLevel());
        assertEquals("239.2.2.2", read.getGlobalLaunchConfigBean().getMulticastAddress());
        DesignerApplicationBean app = read.getApplicationConfig("Plant Designer");
        assertEquals("http://gateway.example:8088", app.getGatewayAddress());
        assertEquals("2G", app.getMaxHeap());
        assertEquals(45, app.getTimeout());
    }

    @Test
    void jvmArgumentRemovedInSettingsIsSavedAndReadBack() throws Exception {
        DesignerLauncherBean config = sampleConfig();
        // The edits below go to this same application object that the config holds.
        DesignerApplicationBean app = config.getApplicationConfig("Plant Designer");
        app.setJvmArguments(List.of("-Xss1m", "-Dplant=1"));
        DesignerLauncherApplication.setLauncherConfigBean(config);

        // the application settings window hands over the edited list with one argument removed
        app.setJvmArguments(List.of("-Xss1m"));
        // save writes the bean's state at the time of the call, not a copy taken at
        // setLauncherConfigBean, so the list changed from two arguments to one is what is written.
        DesignerLauncherApplication.save();

        DesignerLauncherBean read = JsonUtils.readObject(new File(BaseLauncher.getJsonConfigPath()), DesignerLauncherBean.class);
        assertNotNull(read);
        // Only -Xss1m remains; -Dplant=1 is gone from the saved file.
        assertEquals(List.of("-Xss1m"), read.getApplicationConfig("Plant Designer").getJvmArguments());
    }

    @Test
    void configExportedAndImportedAndInvalidImportRefused() throws Exception {
        DesignerLauncherBean exported = sampleConfig();
        File exportFile = dataDir.resolve("export.json").toFile();
        // the export action of the launcher settings pane
        assertTrue(JsonUtils.writeAllProps(exportFile, exported));

        // the import action: read as the running launcher's config class, check the application
        // type, then take over global settings and applications and save
        DesignerLauncherBean current = new DesignerLauncherBean(new GlobalLaunchConfigBean());
        // An empty config stands in for the running launcher's current settings before the import.
        DesignerLauncherApplication.setLauncherConfigBean(current);
        DesignerLauncherBean imported = JsonUtils.readObject(exportFile, DesignerLauncherBean.class);
        assertNotNull(imported);
        // The application type check: the first imported application must be a
        // DesignerApplicationBean.
        assertInstanceOf(DesignerApplicationBean.class, imported.getApplicationConfigBeans().get(0));
        current.setGlobalLaunchConfigBean(imported.getGlobalLaunchConfigBean());
        current.setApplicationLaunchConfigBeans(imported.getApplicationConfigBeans());
        DesignerLauncherApplication.save();

        // After taking over both parts, the in-memory config equals the exported one.
        assertEquals(exported, current);
        // The saved file holds the imported config too, not the empty one that was current before.
        assertEquals(exported, JsonUtils.readObject(new File(BaseLauncher.getJsonConfigPath()), DesignerLauncherBean.class));

        // a file that is not a launcher config reads as null, which the import action refuses
        File notConfig = dataDir.resolve("not-a-config.json").toFile();
        Files.writeString(notConfig.toPath(), "this is not a launcher configuration");
        // Plain text that is not JSON reads as null rather than throwing.
        assertNull(JsonUtils.readObject(notConfig, DesignerLauncherBean.class));
        Files.writeString(notConfig.toPath(), "{\"unrelated\": [1, 2, 3]}");
        // Valid JSON without launcher fields also reads as null, so the import refuses both cases
        // the same way.
        assertNull(JsonUtils.readObject(notConfig, DesignerLauncherBean.class));
    }

    @Test
    void legacyLaunchFileWithAnEmptyLaunchParamIsRead() throws Exception {
        // the older launchers' launch file, read when there is no JSON config yet
        File legacy = dataDir.resolve("launch.xml").toFile();
        Files.writeString(legacy.toPath(), """
            <?xml version="1.0" encoding="UTF-8"?>
            <global>
            <gateway.addr>gateway.example:8088</gateway.addr>
            <other-args>
            <arg>-Djavaws.launchparam.area=</arg>
            <arg>-Djavaws.launchparam.line=2</arg>
            </other-args>
            </global>
            """);

        // The legacy values are filled into the fresh bean passed in, and that bean is returned.
        GlobalLaunchConfigBean read = XMLUtil.convertToBean(legacy, new GlobalLaunchConfigBean());
        assertEquals("http://gateway.example:8088", read.getFirstStartGateway().getGatewayAddress());
        // Each -Djavaws.launchparam. argument becomes one override entry: area= gives area mapped
        // to an empty string, and line=2 gives line mapped to 2.
        assertEquals(Map.of("area", "", "line", "2"), read.getClientDefaults().getClientTagOverrides());
    }
}
