package com.garvozo.ignition.designer.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CronScheduleEditorTest {

    @Test
    void scheduleGoesIntoTheFieldsAndComesBackAsTheSameExpression() {
        CronScheduleEditor editor = new CronScheduleEditor();
        List<Object> fired = new ArrayList<>();
        editor.addPropertyChangeListener(CronScheduleEditor.CRON_STRING_PROPERTY, e -> fired.add(e.getNewValue()));

        // Five fields in one expression, read back unchanged.
        editor.setCronString("15 */6 L 1,7 1-5");
        assertEquals("15 */6 L 1,7 1-5", editor.getCronString());
        // the five fields are written as one change
        assertEquals(List.of("15 */6 L 1,7 1-5"), fired);

        // fields left out of the schedule are every minute/hour/day...
        editor.setCronString("0 12");
        // Example: "0 12" fills the three missing fields with "*".
        assertEquals("0 12 * * *", editor.getCronString());
    }

    @Test
    void expressionRulesRejectALeadingOperator() {
        // "/5" as a whole field is rejected, and so is 61 in the first field.
        assertTrue(CronScheduleEditor.CronExpression.Companion.fromString("*/5 0 * * 0,6").validate());
        assertFalse(CronScheduleEditor.CronExpression.Companion.fromString("/5 * * * *").validate());
        assertFalse(CronScheduleEditor.CronExpression.Companion.fromString("61 * * * *").validate());
    }
}
