/*
 * Tests the cron schedule editor. A five-field expression set on the editor reads back unchanged
 * and fires one property change, and the expression rules reject bad fields. The built form shows
 * readable labels, choices and error messages. A recursive helper gathers the label texts, combo
 * items and validated fields from the component tree.
 */
package com.garvozo.ignition.designer.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class CronScheduleEditorTest {

    @Test
    void scheduleGoesIntoTheFieldsAndComesBackAsTheSameExpression() {
        CronScheduleEditor editor = new CronScheduleEditor();
        List<Object> fired = new ArrayList<>();
        // Records each new value of the cron string property, so the test can see how many changes
        // were fired.
        editor.addPropertyChangeListener(CronScheduleEditor.CRON_STRING_PROPERTY, e -> fired.add(e.getNewValue()));

        editor.setCronString("15 */6 L 1,7 1-5");
        assertEquals("15 */6 L 1,7 1-5", editor.getCronString());
        // the five fields are written as one change
        assertEquals(List.of("15 */6 L 1,7 1-5"), fired);

        // fields left out of the schedule are every minute/hour/day...
        editor.setCronString("0 12");
        // A two-field expression reads back with the missing day, month and weekday fields filled
        // in as *.
        assertEquals("0 12 * * *", editor.getCronString());
    }

    @Test
    void expressionRulesRejectALeadingOperator() {
        // A step on *, a plain hour and a weekday list are all accepted.
        assertTrue(CronScheduleEditor.CronExpression.Companion.fromString("*/5 0 * * 0,6").validate());
        // A step with nothing before the slash is rejected.
        assertFalse(CronScheduleEditor.CronExpression.Companion.fromString("/5 * * * *").validate());
        // 61 lies outside the 0 to 59 minute range.
        assertFalse(CronScheduleEditor.CronExpression.Companion.fromString("61 * * * *").validate());
    }

    @Test
    void fieldsChoicesAndInvalidEntriesShowWords() {
        // The designer bundle supplies the texts that are checked below.
        BundleUtil.get().addCommonBundle("designer");
        CronScheduleEditor editor = new CronScheduleEditor();
        List<String> texts = new ArrayList<>();
        List<ValidatedTextField> fields = new ArrayList<>();
        collect(editor, texts, fields);

        assertTrue(texts.contains("Minutes"), texts.toString());
        assertTrue(texts.contains("1st (1)"), texts.toString());
        assertFalse(texts.stream().anyMatch(text -> text.contains("\u00bf")), texts.toString());
        // Expects one validated field for each of the five cron fields.
        assertEquals(5, fields.size());
        for (ValidatedTextField field : fields) {
            field.getField().setText("abc");
            // The message must name the field in a single word and quote the rejected text.
            assertTrue(field.getErrorMessage().matches("The \\w+ entry \"abc\" is not valid\\."), field.getErrorMessage());
        }
    }

    /**
     * Searches depth first; any child that is a Container is also searched after its own text or
     * field has been taken.
     */
    private static void collect(Container container, List<String> texts, List<ValidatedTextField> fields) {
        for (Component child : container.getComponents()) {
            if (child instanceof JLabel label) {
                // String.valueOf turns a null label text into "null" rather than failing.
                texts.add(String.valueOf(label.getText()));
            } else if (child instanceof JComboBox<?> combo) {
                for (int i = 0; i < combo.getItemCount(); i++) {
                    texts.add(String.valueOf(combo.getItemAt(i)));
                }
            } else if (child instanceof ValidatedTextField field) {
                fields.add(field);
            }
            if (child instanceof Container inner) {
                collect(inner, texts, fields);
            }
        }
    }
}
