/*
 * Help bubble whose visibility is a flag, flipped by a hide link inside it and by toggle links
 * made through newToggleLink and placed elsewhere. Each click sets the flag and, on Ajax requests,
 * re-renders the bubble. Its text is loaded lazily from a resource key, with an optional help URL
 * substituted in.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.Application;
import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxFallbackLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.MultiLineLabel;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.LoadableDetachableModel;

public class HelpBubble extends WebMarkupContainer {

    boolean helpVisible = false;

    public HelpBubble(String id, final String contentsKey, final String topicId) {
        super(id);
        setOutputMarkupId(true);
        // The placeholder tag lets a bubble that starts hidden be shown later by an Ajax update.
        setOutputMarkupPlaceholderTag(true);
        
        AjaxFallbackLink hideHelpLink = new AjaxFallbackLink("hide-help") {
            public void onClick(AjaxRequestTarget target) {
                setHelpVisible(false, target);
            }
        };

        hideHelpLink.add(new AttributeModifier("title", new LenientResourceModel("phrase.HideHelp")));
        add(hideHelpLink);

        // The text is loaded lazily and escaping is turned off, so markup in the resource text
        // renders as HTML.
        add(new MultiLineLabel("contents", new LoadableDetachableModel<String>() {
            protected String load() {
                String content = BundleUtil.get().getStringLenient(getLocale(), contentsKey);
                // With a topic id, each ${HELP} token becomes the context name followed by
                // "/system/help/index.html?", the topic and ".htm"; for topic "tags" that gives
                // contextName + "/system/help/index.html?tags.htm".
                if (topicId != null) {
                    String url = ((GatewayContext)Application.get()).getContextName();
                    url += "/system/help/index.html?" + topicId + ".htm";
                    content = content.replace("${HELP}", url);
                }
                return content;
            }
        }).setEscapeModelStrings(false));
    }
    
    public Link newToggleLink(String id) {
        AjaxFallbackLink showHelpLink = new AjaxFallbackLink(id) {
            public void onClick(AjaxRequestTarget target) {
                setHelpVisible(!helpVisible, target);
            }
        };
        showHelpLink.add(new AttributeModifier("title", new LenientResourceModel("phrase.ShowHelp")));
        return showHelpLink;
    }

    public boolean isHelpVisible() {
        return helpVisible;
    }

    public void setHelpVisible(boolean helpVisible, AjaxRequestTarget target) {
        this.helpVisible = helpVisible;
        // target is null when the link falls back to a normal request, and that request renders
        // the whole page anyway.
        if (target != null) {
            target.add(this);
        }
    }
    
    public boolean isVisible() {
        return isHelpVisible();
    }
}
