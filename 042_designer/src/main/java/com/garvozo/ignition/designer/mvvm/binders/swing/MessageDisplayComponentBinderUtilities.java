/*
 * Applies the state carried by a SubmissionContext to a component that can show messages. The
 * return value separates DEFAULT and unlisted states, which give true, from INFO, WARN and RESET,
 * which give false.
 */
package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.designer.mvvm.SubmissionContext;
import com.garvozo.ignition.designer.mvvm.messagedisplay.MessageDisplayComponent;

import javax.swing.JComponent;

public class MessageDisplayComponentBinderUtilities {

    private MessageDisplayComponentBinderUtilities() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    public static boolean processMetaData(
        JComponent component,
        SubmissionContext<?> context) {

        // Components that are not a MessageDisplayComponent are left untouched. The return value
        // still depends only on the state.
        switch (context.state()) {
        case INFO:
            if (component instanceof MessageDisplayComponent messageDisplayComponent) {
                messageDisplayComponent.setInfo(context.stateText());
            }

            return false;
        case WARN:
            if (component instanceof MessageDisplayComponent messageDisplayComponent) {
                messageDisplayComponent.setWarn(context.stateText());
            }

            return false;
        case RESET:
            if (component instanceof MessageDisplayComponent messageDisplayComponent) {
                messageDisplayComponent.clearAlerts();
            }

            return false;
        case DEFAULT:
            if (component instanceof MessageDisplayComponent messageDisplayComponent) {
                // The prompt is replaced only when there is state text, so a DEFAULT with empty
                // text keeps the current prompt and still clears alerts.
                if (!context.stateText().isEmpty()) {
                    messageDisplayComponent.setPrompt(context.stateText());
                }

                messageDisplayComponent.clearAlerts();
            }

            return true;
        default:
            return true;
        }
    }
}
