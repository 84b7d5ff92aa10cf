/*
 * Collapsible panel built from a descriptor that supplies the title key, help key, help topic and
 * the inner contents panel. The collapse link holds the expanded state, and the contents wrapper
 * reads it in isVisible. An expand or collapse re-renders only that wrapper through Ajax.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.model.IHomepagePanelDescriptor;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * A collapsible homepage panel with a title, an optional help bubble and its contents.
 */
public class HomepagePanel extends Panel {

    HelpBubble helpBubble;
    CollapseLink collapseLink;
    WebMarkupContainer container;

    public HomepagePanel(String id, IHomepagePanelDescriptor page, boolean last) {
        super (id);
        
        WebMarkupContainer cnt = new WebMarkupContainer("home-panel-container");
        if (last) {
            // Adds an extra "last" CSS class to mark the final panel in a sequence.
            cnt.add(new CSSAttributeAppender("last"));
        }
        add( cnt);

        cnt.add(collapseLink = new CollapseLink("collapseLink", page.isInitiallyExpanded()) {
            @Override
            protected void onExpandedChanged(AjaxRequestTarget target) {
                // container is assigned later in the constructor, but it is read here only when
                // the link is clicked, after construction has finished.
                target.add(container);
            }
        });
        
        cnt.add(new Label("title", new LenientResourceModel(page.getTitleResourceKey())));
        helpBubble = new HelpBubble("help-bubble", page.getHelpResourceKey(),
                page.getHelpTopicId());
        cnt.add(helpBubble);
        // The toggle link is hidden when the descriptor has no help key, though the bubble itself
        // is still added.
        cnt.add(helpBubble.newToggleLink("show-help")
                .setVisible(page.getHelpResourceKey() != null));
        
        container = new WebMarkupContainer("contents-parent") {
            public boolean isVisible() {
                return collapseLink.isExpanded();
            }
        };
        container.setOutputMarkupId(true);
        // The placeholder tag lets Ajax show the wrapper again after it was rendered hidden.
        container.setOutputMarkupPlaceholderTag(true);
        container.add(page.newPanel("contents"));
        cnt.add(container);
    }
}
