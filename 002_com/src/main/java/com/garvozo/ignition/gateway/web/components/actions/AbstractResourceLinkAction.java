/*
 * Renders a ResourceLink that wraps a label, with an optional CSS class on the panel. The resource
 * is created once, in the constructor, by the subclass's createResource. The label is bound to
 * getLabel by method name.
 */
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.gateway.web.models.LateChainingModel;
import com.garvozo.ignition.gateway.web.util.CSSAttributeAppender;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.link.ResourceLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.request.resource.IResource;
import org.apache.wicket.util.string.Strings;

public abstract class AbstractResourceLinkAction extends Panel {

	public AbstractResourceLinkAction(String id) {
		this(id, null);
	}
	
	public AbstractResourceLinkAction(String id, IModel<?> model) {
		super(id);
		// A null model leaves the panel without a default model, which is what the one-argument
		// constructor passes.
		if(model != null)
			setDefaultModel(model);
		// This runs after the default model is set, so createResource can read it. Subclass fields
		// are still unassigned at this point.
		initComponents();
	}

	protected void initComponents() {
		Label label = new Label("label", new LateChainingModel(this, "getLabel"));
		
		// Whatever createResource returns is the resource the link serves for as long as it
		// exists.
		Link link = new ResourceLink("link", createResource());
		
		link.add(label);
		
		add(link);
		
		String cssClass = getCssClass();
		
		// Null and empty class names are both skipped.
		if(!Strings.isEmpty(cssClass))
			add(new CSSAttributeAppender(cssClass));
	}

	protected abstract IResource createResource();

	/** Gets the label for the link. */
	public abstract IModel getLabel();

	/** The CSS class for this link action. */
	protected abstract String getCssClass();
}
