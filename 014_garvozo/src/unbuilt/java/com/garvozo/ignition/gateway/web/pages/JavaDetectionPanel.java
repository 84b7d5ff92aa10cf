/*
 * Provides a homepage panel that asks the browser whether Java Web Start 1.6 or newer is installed
 * and shows the answer. When the page loads, a script calls the deployment toolkit and sends the
 * result in an Ajax request to the panel's callback. The callback sets the shared state field and
 * re-renders the feedback label. The label's text comes from getFeedbackLabel, and its CSS class
 * is the lowercased state name. Until the callback arrives, the state stays PENDING.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.model.AbstractHomepagePanelDescriptor;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IHomepagePanelDescriptor;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.head.OnLoadHeaderItem;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.util.string.StringValue;

/**
 * This panel detects if Java Web Start is installed.
 */
public class JavaDetectionPanel extends Panel {
    public static IHomepagePanelDescriptor getDescriptor() {
        return new AbstractHomepagePanelDescriptor("system-javadetect", "JavaDetect.PanelTitle", 20000) {

            @Override
            public Panel newPanel(String id) {
                return new JavaDetectionPanel(id);
            }

            @Override
            public String getHelpResourceKey() {
                return "JavaDetect.Help";
            }

            // The descriptor reports itself as not visible.
            @Override
            public boolean isVisible() {
                return false;
            }
        };
    }

    /**
     * The lowercased names of these values are used as the label's CSS class, for example
     * "pending" or "good".
     */
    private enum DetectionState {
        PENDING, UNKNOWN, BAD, GOOD
    }

    /**
     * Shared between the Ajax callback, which writes it, and the label's text and class models,
     * which read it.
     */
    DetectionState state = DetectionState.PENDING;
    Label feedbackLabel;

    public JavaDetectionPanel(String id) {
        super(id);

        AbstractDefaultAjaxBehavior callback = new AbstractDefaultAjaxBehavior() {

            @Override
            public void renderHead(Component component, IHeaderResponse response) {
                // The onload script appends the result of deployJava.isWebStartInstalled('1.6+')
                // as the javaws parameter to this behavior's callback URL; deployJava comes from
                // the script added in renderHead.
                response.render(OnLoadHeaderItem.forScript("Wicket.Ajax.get({'u':'" + getCallbackUrl() + "&javaws='+deployJava.isWebStartInstalled('1.6+')});"));
            }

            @Override
            protected void respond(AjaxRequestTarget target) {
                StringValue javaws = RequestCycle.get().getRequest().getRequestParameters().getParameterValue("javaws");

                // Only the literal "true" counts as GOOD; "false", a missing parameter or any
                // other value gives UNKNOWN.
                state = "true".equals(javaws.toString()) ? DetectionState.GOOD : DetectionState.UNKNOWN;
                // Re-rendering the label through Ajax relies on the markup id being output, which
                // is set below.
                target.add(feedbackLabel);
            }
        };

        add(callback);

        // The property model reads the "feedbackLabel" property of this panel, which
        // getFeedbackLabel supplies.
        feedbackLabel = new Label("feedback", new PropertyModel(this, "feedbackLabel"));
        feedbackLabel.setEscapeModelStrings(false);
        feedbackLabel.setOutputMarkupId(true);
        // The class attribute is recomputed at each render, so it changes together with the text
        // after the callback.
        feedbackLabel.add(new AttributeModifier("class", new AbstractReadOnlyModel() {
            @Override
            public Object getObject() {
                return state.toString().toLowerCase();
            }
        }));
        add(feedbackLabel);
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        response.render(JavaScriptHeaderItem.forReference(GatewayContext.DEPLOYMENT_TK));
    }

    /**
     * Maps each state to its localized bundle message; the default branch returns "???".
     */
    public String getFeedbackLabel() {
        switch (state) {
            case PENDING:
                return BundleUtil.get().getString(getLocale(), "JavaDetect.Feedback.Pending");
            case UNKNOWN:
                return BundleUtil.get().getString(getLocale(), "JavaDetect.Feedback.Unknown");
            case BAD:
                return BundleUtil.get().getString(getLocale(), "JavaDetect.Feedback.Bad");
            case GOOD:
                return BundleUtil.get().getString(getLocale(), "JavaDetect.Feedback.Good");
            default:
                return "???";
        }
    }
}
