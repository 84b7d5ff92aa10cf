/*
 * Builds a menu entry as one component with id "link" holding a "label" child that shows the title
 * model. The five constructors differ only in where the link comes from. The config page builds it
 * from a menu path, a panel class or a panel instance. Otherwise an anonymous link forwards clicks
 * to a listener, or an external link points at a fixed href.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.link.ILinkListener;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class ConfigMenuLinkPanel extends Panel {

	public ConfigMenuLinkPanel(String id, IModel<String> title, String[] path,
							   IConfigPage configurePage) {
		super(id);

		Link link = configurePage.createLink("link", path);
		add(link);
		link.add(new Label("label", title));
	}
	
	public ConfigMenuLinkPanel(String id, IModel<String> title, Class<? extends ConfigPanel> panelClass,
							   IConfigPage configurePage) {
		super(id);

		Link link = configurePage.createLink("link", panelClass);
		add(link);
		link.add(new Label("label", title));
	}
	
	public ConfigMenuLinkPanel(String id, IModel<String> title, ConfigPanel panel, IConfigPage configurePage) {
		super(id);
		
		Link link = configurePage.createLink("link", panel);
		add(link);
		link.add(new Label("label", title));
	}
	
	public ConfigMenuLinkPanel(String id, IModel<String> title, final ILinkListener handler) {
		super(id);
		
		// Clicks are forwarded to the handler's onLinkClicked, so the handler alone decides what
		// the click does.
		Link link = new Link("link") {
			public void onClick() {
				handler.onLinkClicked();
			}
		};
		link.add(new Label("label", title));
		
		add(link);
	}
	
	public ConfigMenuLinkPanel(String id, IModel<String> title, String externalHref) {
		super(id);
		
		ExternalLink link = new ExternalLink("link", externalHref);
		link.add(new Label("label", title));
		
		add(link);
	}
}
