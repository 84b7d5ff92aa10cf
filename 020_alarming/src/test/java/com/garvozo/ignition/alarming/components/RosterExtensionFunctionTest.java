/*
 * Runs the roster panel's extension points through ExtensionFunction.invoke, as the panel does.
 * Each script is stored on the panel under its function name, compiled by the one script manager
 * on its first call, and called with the panel as self ahead of the passed arguments.
 */
package com.garvozo.ignition.alarming.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The roster panel's script extension points: a filterRoster script hides rosters, an onSaveRoster
 * script vetoes a save through the save context, and without a script the default applies.
 */
class RosterExtensionFunctionTest {

    @Test
    void scriptsFilterRostersAndVetoSaves() throws Exception {
        // Compilation is lazy, so both scripts go through this manager. It is shut down in finally
        // so it is released even when an assertion fails.
        ScriptManager manager = new ScriptManager("test");
        try {
            RosterManagementPanel panel = new RosterManagementPanel();
            // Each key must equal the name in its def line: invoke looks the function up by key,
            // and compile asks the manager for that same name out of the code.
            panel.setExtensionFunctions(Map.of(
                    "filterRoster", new ExtensionFunction(manager, """
                            def filterRoster(self, roster):
                                return not roster.startswith('Test')
                            """),
                    "onSaveRoster", new ExtensionFunction(manager, """
                            def onSaveRoster(self, saveContext, rosterName):
                                if rosterName == 'Night Shift':
                                    saveContext.rejectSave('%s is locked' % rosterName)
                            """)));
            var log = LogUtil.getLogger("test");

            // Since the default is also true, this line passes even if the script fails; the next
            // line's false shows the script really ran and its result was coerced to Boolean.
            assertTrue(ExtensionFunction.invoke(panel, log, "filterRoster", Boolean.class, true, "Operators"));
            assertFalse(ExtensionFunction.invoke(panel, log, "filterRoster", Boolean.class, true, "Test Crew"));
            // No onCreateRoster script: the default comes back.
            assertEquals("default", ExtensionFunction.invoke(panel, log, "onCreateRoster", String.class, "default"));

            RosterManagementPanel.PySaveContext day = new RosterManagementPanel.PySaveContext();
            // With Void.class invoke returns null whatever the script does, so the outcome is read
            // from the context's state.
            ExtensionFunction.invoke(panel, log, "onSaveRoster", Void.class, null, day, "Day Shift");
            assertFalse(day.isReject());
            assertNull(day.getReason());

            // A fresh context keeps the day run's state out of this check.
            RosterManagementPanel.PySaveContext night = new RosterManagementPanel.PySaveContext();
            ExtensionFunction.invoke(panel, log, "onSaveRoster", Void.class, null, night, "Night Shift");
            assertTrue(night.isReject());
            assertEquals("Night Shift is locked", night.getReason());
        } finally {
            manager.shutdown();
        }
    }
}
