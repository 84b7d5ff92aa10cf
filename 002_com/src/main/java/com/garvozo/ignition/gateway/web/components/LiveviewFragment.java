/*
 * Fragment that carries an Ajax timer firing at the given interval. Each tick walks this
 * fragment's descendant LiveviewLink components. It calls onAjaxUpdate on those whose live-view
 * flag is set, passing the tick's request target so they can add components to redraw. Links start
 * with the flag off, so nothing updates until a user turns one on.
 */
package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.time.Duration;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;

public class LiveviewFragment extends Fragment {
    public LiveviewFragment(String id, String markupId, MarkupContainer markupProvider, IModel<?> model, Duration updateInterval) {
        super(id, markupId, markupProvider, model);
        add(new UpdateTimer(updateInterval));
    }

    public LiveviewFragment(String id, String markupId, MarkupContainer markupProvider, Duration updateInterval) {
        super(id, markupId, markupProvider);
        add(new UpdateTimer(updateInterval));
    }

    /**
     * <p>Behavior for a timer that will cause any {@link LiveviewLink} contained
     * within this {@link LiveviewFragment} to perform its
     * {@link LiveviewLink#onAjaxUpdate(AjaxRequestTarget)} operation, but only
     * if it's set to liveview.</p>
     */
    private final class UpdateTimer extends AbstractAjaxTimerBehavior {
        public UpdateTimer(Duration updateInterval) {
            super(updateInterval);
        }

        protected void onTimer(final AjaxRequestTarget target) {
            // visitChildren is the enclosing fragment's method, because the behavior is a
            // non-static inner class, and the walk covers nested descendants of that type.
            visitChildren(
                LiveviewLink.class,
                new IVisitor<LiveviewLink, Void>() {
                    public void component(LiveviewLink link, IVisit<Void> visit) {
                        if (link.isLiveView()) link.onAjaxUpdate(target);
                    }
                }
            );
        }
    }
}
