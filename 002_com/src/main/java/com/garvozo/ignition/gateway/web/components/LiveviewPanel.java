/*
 * Panel form of the same live-view timer: an Ajax timer behavior ticks at the given interval. On
 * each tick, every LiveviewLink inside the panel whose live-view flag is on runs onAjaxUpdate
 * against the tick's request target. The constructor that takes a model passes it to the panel,
 * and the other leaves it unset.
 */
package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.time.Duration;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;

public class LiveviewPanel extends Panel {

    public LiveviewPanel(String id, IModel model, Duration updateInterval) {
        super(id, model);
        add(new UpdateTimer(updateInterval));
    }

    public LiveviewPanel(String id, Duration updateInterval) {
        super(id);
        add(new UpdateTimer(updateInterval));
    }

    /**
     * <p>Behavior for a timer that will cause any {@link LiveviewLink} contained
     * within this {@link LiveviewPanel} to perform its
     * {@link LiveviewLink#onAjaxUpdate(AjaxRequestTarget)} operation, but only
     * if it's set to liveview.</p>
     */
    private final class UpdateTimer extends AbstractAjaxTimerBehavior {
        public UpdateTimer(Duration updateInterval) {
            super(updateInterval);
        }

        protected void onTimer(final AjaxRequestTarget target) {
            visitChildren(
                LiveviewLink.class,
                new IVisitor<LiveviewLink, Void>() {
                    public void component(LiveviewLink link, IVisit<Void> visit) {
                        // Links with the flag off are skipped but still visited, and the visit is
                        // never stopped early, so all matching descendants are checked.
                        if (link.isLiveView()) link.onAjaxUpdate(target);
                    }
                }
            );
        }
    }
 
 
}
