/*
 * Assembles the live alert status view around one WicketAlertFilter instance. The AlertFilter form
 * writes to it on submit, and the AlertTable turns it into query parameters on each load. A
 * MultiLineFeedbackPanel is passed to the table so errors raised while loading show up on AJAX
 * refresh. getFilterParams folds the two tri-state choices into four flags, one for each pairing
 * of active or cleared with acked or unacked.
 */
package com.garvozo.ignition.gateway.web.pages.config.alertconsole.status;

import com.garvozo.ignition.common.alert.AlertEventFilterParams;
import com.garvozo.ignition.common.alert.DefaultAlertEventFilterParams;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.gateway.web.components.MultiLineFeedbackPanel;

import java.io.Serializable;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.panel.Panel;

public class StatusPage extends Panel {

    @SuppressWarnings("deprecation")
    public StatusPage(String id) {
        super(id);

        WicketAlertFilter filter = new WicketAlertFilter();

        Component feedback;

        // Created and kept in a variable so the same component can be handed to the table.
        add(feedback = new MultiLineFeedbackPanel("feedback"));

        add(new AlertFilter("filter", filter));

        add(new AlertTable("alerts", filter, feedback));

    }

    /**
     * Serializable because Wicket keeps it inside the page's models between requests.
     */
    public static class WicketAlertFilter implements Serializable {

        private String system;
        private String path;
        private String displayPath;
        private String stateName;
        /**
         * A fresh filter has no text criteria, both tri-states set to Any and a severity range
         * from Low to High.
         */
        BooleanTriChoice active = BooleanTriChoice.Any, acked = BooleanTriChoice.Any;
        private AlertSeverity minSeverity = AlertSeverity.Low;
        private AlertSeverity maxSeverity = AlertSeverity.High;

        public AlertEventFilterParams getFilterParams() {
            // A null severity is passed on as a null bound rather than a number.
            Integer minSev = getMinSeverity() != null ? getMinSeverity().getIntValue() : null;
            Integer maxSev = getMaxSeverity() != null ? getMaxSeverity().getIntValue() : null;
            BooleanTriChoice active = getActive();
            BooleanTriChoice acked = getAcked();
            // Each flag enables one pairing. The active side passes for Any or True, or for Any or
            // False on the cleared side, and the acked side excludes only the opposite value.
            // Example: active=True, acked=Any gives true, true, false, false; active=Any,
            // acked=False gives true, false, true, false. A null active matches neither helper, so
            // all four flags come out false.
            boolean activeAndUnacked = pass(active) && acked != BooleanTriChoice.True;
            boolean activeAndAcked = pass(active) && acked != BooleanTriChoice.False;
            boolean clearedAndUnacked = notpass(active) && acked != BooleanTriChoice.True;
            boolean clearedAndAcked = notpass(active) && acked != BooleanTriChoice.False;
            return new DefaultAlertEventFilterParams(getSystem(), getPath(), getDisplayPath(), getStateName(),
                    minSev, maxSev, activeAndUnacked, activeAndAcked, clearedAndUnacked, clearedAndAcked);
        }

        boolean pass(BooleanTriChoice bool) {
            return bool == BooleanTriChoice.Any || bool == BooleanTriChoice.True;
        }

        boolean notpass(BooleanTriChoice bool) {
            return bool == BooleanTriChoice.Any || bool == BooleanTriChoice.False;
        }

        public String getSystem() {
            return system;
        }

        public void setSystem(String system) {
            this.system = system;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getDisplayPath() {
            return displayPath;
        }

        public void setDisplayPath(String path) {
            this.displayPath = path;
        }

        public String getStateName() {
            return stateName;
        }

        public void setStateName(String stateName) {
            this.stateName = stateName;
        }

        public AlertSeverity getMinSeverity() {
            return minSeverity;
        }

        public void setMinSeverity(AlertSeverity minSeverity) {
            this.minSeverity = minSeverity;
        }

        public AlertSeverity getMaxSeverity() {
            return maxSeverity;
        }

        public void setMaxSeverity(AlertSeverity maxSeverity) {
            this.maxSeverity = maxSeverity;
        }

        public BooleanTriChoice getActive() {
            return active;
        }

        public void setActive(BooleanTriChoice active) {
            this.active = active;
        }

        public BooleanTriChoice getAcked() {
            return acked;
        }

        public void setAcked(BooleanTriChoice acked) {
            this.acked = acked;
        }
    }
}
