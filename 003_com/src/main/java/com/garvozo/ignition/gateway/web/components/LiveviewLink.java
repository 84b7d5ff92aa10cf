/*
 * Panel with one Ajax link that flips a live-view flag, repaints itself, then calls the
 * overridable onClick hook so subclasses can react. The link's label text and CSS class are
 * computed from the flag on each render, so after a click they offer the opposite action.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;

public abstract class LiveviewLink extends Panel {

    boolean liveView = false;

    public LiveviewLink(String id) {
        super(id);
        final AjaxLink link = new AjaxLink("liveview") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                // The flag changes before the link is added to the target, so the repaint reads
                // the new state.
                setLiveView(!liveView);
                target.add(this);
                LiveviewLink.this.onClick(target);
            }
        };
        add(link);
        link.add(new Label("link-label", new AbstractReadOnlyModel() {
            public Object getObject() {
                // With live view on, the label shows the Disable text, otherwise Enable, localized
                // for the panel's locale and lower-cased.
                return "" + BundleUtil.get().getString(LiveviewLink.this.getLocale(), liveView ? "LiveviewLink.Disable" : "LiveviewLink.Enable").toLowerCase();
            }
        }).setRenderBodyOnly(true));
        link.add(new AttributeModifier("class", new AbstractReadOnlyModel() {
            public Object getObject() {
                return liveView ? "liveview-disable" : "liveview-enable";
            }
        }));
    }

    protected void onClick(AjaxRequestTarget target) {

    }

    public abstract void onAjaxUpdate(AjaxRequestTarget target);

    public boolean isLiveView() {
        return liveView;
    }

    public void setLiveView(boolean liveView) {
        this.liveView = liveView;
    }
}
