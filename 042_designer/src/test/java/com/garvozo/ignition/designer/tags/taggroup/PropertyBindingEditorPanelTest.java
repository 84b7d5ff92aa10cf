/*
 * Checks that going back from a bound property without choosing a binding mode leaves the binding
 * alone and only ends the edit. Each collaborator is an interface proxy built from a lambda that
 * sees only the method name. The controller proxy records every call, so the final list is exactly
 * the controller methods used.
 */
package com.garvozo.ignition.designer.tags.taggroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garvozo.ignition.common.expressions.BasicFunctionFactory;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PropertyBindingEditorPanelTest {

    @Test
    void backWithoutChoosingAModeKeepsAnExistingBinding() {
        assumeFalse(GraphicsEnvironment.isHeadless());
        List<String> calls = new ArrayList<>();
        PropertyBindingEditorPanel.BindingController controller = proxy(PropertyBindingEditorPanel.BindingController.class,
            (method, args) -> calls.add(method));
        PropertyBindingEditorPanel.ConfigProp bound = proxy(PropertyBindingEditorPanel.ConfigProp.class,
            (method, args) -> method.equals("isBound") ? Boolean.TRUE : null);
        DesignerContext context = proxy(DesignerContext.class,
            (method, args) -> method.equals("getExpressionFunctionFactory") ? new BasicFunctionFactory() : null);
        PropertyBindingEditorPanel panel = new PropertyBindingEditorPanel(context, controller, () -> null);

        panel.startEditing(bound);
        panel.commitBinding();

        assertEquals(List.of("doneEditing"), calls);
    }

    interface Handler {
        Object handle(String method, Object[] args);
    }

    /**
     * Matches calls by name only, so overloads share one answer, and the handler's result is
     * returned unchanged.
     */
    private static <T> T proxy(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(PropertyBindingEditorPanelTest.class.getClassLoader(), new Class<?>[]{type},
            (p, m, a) -> handler.handle(m.getName(), a)));
    }
}
