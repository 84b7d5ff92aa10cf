/*
 * Builds a designer context as a dynamic proxy that answers only getProject, with a project tree
 * holding one manifest named "demo". It then builds a ScriptWorkspace on that context and checks
 * that showEventScripts runs without throwing.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignerProjectTreeImpl;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScriptWorkspaceTest {

    @Test
    void showingEventScriptsWithGatewayEventsHiddenDoesNothing() {
        // On a headless JVM the test is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless());
        DesignerProjectTreeImpl project = new DesignerProjectTreeImpl(new RuntimeResourceCollection(
            List.of(new NamedManifest("demo", new ResourceCollectionManifest("Demo", "", true, false, ""))),
            Map.of()));
        DesignerContext context = (DesignerContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{DesignerContext.class}, (proxy, method, args) -> {
                if (method.getName().equals("getProject")) {
                    return project;
                }
                // Any other context method throws, named in the message, so an uncaught call to it
                // fails the assertion and shows which method was used.
                throw new UnsupportedOperationException(method.getName());
            });

        ScriptWorkspace workspace = new ScriptWorkspace(context, false);

        assertDoesNotThrow(workspace::showEventScripts);
    }
}
