package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;

/**
 * Toggle link for liveview mode. The state is kept on the server, and containers with a timer poll
 * isLiveView before calling onAjaxUpdate.
 */
public abstract class LiveviewLink extends Panel {
    boolean liveView = false;
 
    public LiveviewLink(String id) {
        super(id);
 
        AjaxLink<Void> link = new AjaxLink<Void>("liveview") {
 
            public void onClick(AjaxRequestTarget target) {
                // The state flips before the subclass callback, so onClick sees the new value.
                setLiveView(!liveView);
                // Re-rendering the link refreshes its label and class, which both depend on
                // liveView.
                target.add(this);
                LiveviewLink.this.onClick(target);
            }
        };
 
        add(link);
 
        link.add(new Label("link-label", new AbstractReadOnlyModel() {
            public Object getObject() {
                // Shows the action a click would take: "disable" while live, "enable" when not, in
                // lower case for the current locale.
                return "" + BundleUtil.get().getString(getLocale(),liveView ? "LiveviewLink.Disable" : "LiveviewLink.Enable").toLowerCase() + "";
            }
        }).setRenderBodyOnly(true));
 
        link.add(new AttributeModifier("class", new AbstractReadOnlyModel() {
            public Object getObject() {
                // The CSS class follows the state in the same way, for styling.
                return liveView ? "liveview-disable" : "liveview-enable";
            }
        }));
    }
 
    /**
     * Callback method to update the page on a click on the liveview link,
     * after the {@link #liveView} state has been toggled.
     */
    protected void onClick(AjaxRequestTarget target) {
    }
 
    /**
     * Callback method to perform updates on the containing component based
     * on the liveview state.
     */
    public abstract void onAjaxUpdate(AjaxRequestTarget target);
 
    public boolean isLiveView() {
        return liveView;
    }
 
    public void setLiveView(boolean liveView) {
        this.liveView = liveView;
    }
}
