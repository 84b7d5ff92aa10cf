/*
 * Checks that changing the selected alarm in the alarm property editor does not mark the editor as
 * modified. A proxy context supplies only an empty function factory. The alarm list is loaded with
 * two named alarms, and the second one is then selected.
 */
package com.garvozo.ignition.designer.tags.editing.propeditors.alarms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AlarmPropertyCustomEditorTest {
    /**
     * An expression function source with no functions: lookup by any name gives null and every
     * listing is empty, which is all the editor needs from the context here.
     */
    private static final FunctionFactory NO_FUNCTIONS = new FunctionFactory() {
        public Function getFunction(String name) {
            return null;
        }

        public Set<String> getFunctionNames() {
            return Set.of();
        }

        public Set<String> getCategories() {
            return Set.of();
        }

        public Set<String> getFunctionsInCategory(String category) {
            return Set.of();
        }
    };

    @Test
    void selectingAnotherAlarmLeavesTheEditorUnmodified() {
        assumeFalse(GraphicsEnvironment.isHeadless());
        DesignerContext context = (DesignerContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{DesignerContext.class}, (proxy, method, args) -> {
                if (method.getName().equals("getExpressionFunctionFactory")) {
                    return NO_FUNCTIONS;
                }
                // Every other context method throws, so the editor may call only
                // getExpressionFunctionFactory during this test.
                throw new UnsupportedOperationException(method.getName());
            });
        AlarmPropertyCustomEditor editor = new AlarmPropertyCustomEditor(context);
        // The empty anonymous controller adds no methods of its own, so its interface defaults
        // handle every callback.
        editor.alarmList.init(new AlarmListPanel.AlarmListController() {},
            new BasicAlarmConfiguration(List.of(alarm("High"), alarm("Low"))));

        // Selects index 1, the "Low" alarm; this is only a selection change, with no edit to any
        // alarm.
        editor.alarmList.getSelectionModel().setSelectionInterval(1, 1);

        assertFalse(editor.isModified);
    }

    /**
     * Builds a bare alarm definition with only its name set.
     */
    private static AlarmDefinition alarm(String name) {
        AlarmDefinition def = new BasicAlarmDefinition();
        def.setName(name);
        return def;
    }
}
