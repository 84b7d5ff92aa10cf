/*
 * Renders a link that wraps a label, with an optional CSS class on the panel. The config page
 * builds the link, and this object is passed to it as the link handler. Subclasses supply the
 * label model and the CSS class. The constructor calls initComponents, so getCssClass and
 * isEscapeMarkup run inside the super constructor, before any subclass field is assigned.
 */
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.LateChainingModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.string.Strings;

public abstract class AbstractLinkAction extends Panel implements IConfigPage.IConfigLinkHandler {
	protected IConfigPage configPage;
	protected ConfigPanel parentPanel;
	
	public AbstractLinkAction(String id, IConfigPage configPage, ConfigPanel parentPanel) {
		super(id);
		// Both fields are assigned before initComponents, because it calls configPage.createLink.
		this.configPage = configPage;
		this.parentPanel = parentPanel;
		initComponents();
	}

	protected void initComponents() {
		
		// The model gets the method name rather than a label, so getLabel is not called here.
		Label label = new Label("label", new LateChainingModel(this, "getLabel"));
		// An override that returns false lets the label model's text render as raw HTML.
		label.setEscapeModelStrings(isEscapeMarkup());
		
		Link link = configPage.createLink("link", this);
		link.add(label);
		add(link);
		
		String cssClass = getCssClass();
		
		// Strings.isEmpty is true for both null and "", so either value skips the appender.
		if(!Strings.isEmpty(cssClass))
			add(new CSSAttributeAppender(cssClass));
	}
	
	/** Gets the label for the link. */
	public abstract IModel getLabel();
	
	/** The CSS class for this link action. */
	protected abstract String getCssClass();

	/** Whether to escape HTML markup in the label. Default true. */
	protected boolean isEscapeMarkup() {
		return true;
	}
	
	protected IConfigPage getConfigPage() {
		return configPage;
	}
	
	protected ConfigPanel getParentPanel() {
		return parentPanel;
	}
}
