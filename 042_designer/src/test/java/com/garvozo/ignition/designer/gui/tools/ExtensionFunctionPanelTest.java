/*
 * Checks that a panel for the descriptor onStartup returns a script whose first line is a
 * parameterless def header and whose next line is exactly the user script.
 */
package com.garvozo.ignition.designer.gui.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;

import org.junit.jupiter.api.Test;

class ExtensionFunctionPanelTest {

    @Test
    void userScriptIsWrittenBelowTheFunctionDef() {
        ExtensionFunctionPanel panel = new ExtensionFunctionPanel(null, new ExtensionFunctionDescriptor("onStartup"));

        panel.setUserScript("\tprint 'started'");

        assertEquals("def onStartup():\n\tprint 'started'", panel.getScript());
    }
}
