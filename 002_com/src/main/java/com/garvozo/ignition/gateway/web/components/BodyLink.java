package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.html.panel.Panel;

/**
 * A link panel that looks like this: pre link post (such as 'or click here to' link 'return to
 * the login page'). The link is supplied by subclasses, while the pre, link label, and post
 * are taken from the resources. They are called XX.pre, XX.post, and XX.link, where XX is the
 * key base given in the constructor. The labels render their body only.
 */
public abstract class BodyLink extends Panel {

	/**
	 * Labels for pre, link text and post come from keys resourceKeyBase.pre, .link and .post, e.g.
	 * base "Login" gives "Login.pre".
	 */
	public BodyLink(String id, String resourceKeyBase) {
		super(id);
		add(new Label("pre", new LenientResourceModel(resourceKeyBase + ".pre")).setRenderBodyOnly(true));

		// The subclass link must accept a child with id "link-text", which is added here.
		AbstractLink link = createLink("link");
		link.add(new Label("link-text", new LenientResourceModel(resourceKeyBase + ".link")).setRenderBodyOnly(true));
		add(link);

		add(new Label("post", new LenientResourceModel(resourceKeyBase + ".post")).setRenderBodyOnly(true));
	}

	protected abstract AbstractLink createLink(String id);
}
