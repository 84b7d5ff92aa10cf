/*
 * Panel wrapping a Wicket Link whose click is forwarded to the subclass's onClick, with the link
 * text looked up from a resource key.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;

public abstract class LinkPanel extends Panel {

    public LinkPanel(String id, String linkTextKey) {
        super(id);
        Link link = new Link("link") {
            @Override
            public void onClick() {
                LinkPanel.this.onClick();
            }
        };

        Label label = new Label("text", new LenientResourceModel(linkTextKey));
        // Rendering only the body drops the label's own tag, so just its text sits inside the link
        // markup.
        label.setRenderBodyOnly(true);
        link.add(label);
        add(link);
    }

    protected abstract void onClick();

}
