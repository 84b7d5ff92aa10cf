/*
 * Renders a clickable arrow image that toggles an expanded flag, switching the image, its alt and
 * title texts, and the link's CSS class. Every click goes through setExpanded. On an Ajax request
 * the surrounding container is then re-rendered and the subclass is told through
 * onExpandedChanged.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxFallbackLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.request.resource.PackageResourceReference;

public abstract class CollapseLink extends Panel {
	
	/**
	 * Starts from the constructor argument and flips on each click; it drives the image, the texts
	 * and the link's class.
	 */
	boolean expanded;

	Image imageComponent;
	PackageResourceReference currentImageResource;
	PackageResourceReference expandedImageResource;
	PackageResourceReference collapsedImageResource;
	AttributeModifier altText;
	AttributeModifier titleText;

	
	// ======================= Constructors =========================
	
	/**
	 * Default constructor will assume that the section to be collapsed is currently expanded.
	 * @param name
	 */
	public CollapseLink(String name) {
		this(name, true);
	}

	public CollapseLink(String name, boolean initiallyExpanded) {
		super(name);
		final WebMarkupContainer container = new WebMarkupContainer("container");
		container.setOutputMarkupId(true);
		add(container);
		
		expandedImageResource = new PackageResourceReference(CollapseLink.class, "res/arrow_expanded.gif");
		collapsedImageResource = new PackageResourceReference(CollapseLink.class, "res/arrow_collapsed.gif");		
		
		// Called before the image exists, so here it only picks currentImageResource, which the
		// image below is then created with.
		setExpanded(initiallyExpanded);

		AjaxFallbackLink link = new AjaxFallbackLink("collapseLink") {
			public void onClick(AjaxRequestTarget target) {
				setExpanded(!expanded);
				
				// target is null when the link was followed without Ajax; then the container is
				// not added and onExpandedChanged is not called.
				if (target != null) {
					target.add(container);
					onExpandedChanged(target);
				}
			}
		};


		container.add(link);
		
		imageComponent = new Image("link-image", currentImageResource);
		generateMouseoverText();
		imageComponent.add(altText);
		imageComponent.add(titleText);
		link.add(imageComponent);

		// So that the look updates according to state.
		link.add(new AttributeModifier("class", new AbstractReadOnlyModel() {
			public Object getObject() {
				// The class is read at every render, so it follows the flag without setExpanded
				// having to touch it.
				return expanded ? "link-collapse" : "link-expand";
			}
		}));
		
		AttributeModifier fixBlur = new AttributeModifier("onFocus", "if(this.blur)this.blur()");
		link.add(fixBlur);
	}
	
	protected abstract void onExpandedChanged(AjaxRequestTarget target);

	public boolean isExpanded() {
		return expanded;
	}

	
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		currentImageResource = expanded ? expandedImageResource : collapsedImageResource;
		
		if (imageComponent != null) {
			imageComponent.setImageResourceReference(currentImageResource);
			
			// The old alt and title modifiers are removed before new ones are built for the new
			// state, so the image keeps just one of each.
			imageComponent.remove(altText);
			imageComponent.remove(titleText);
			generateMouseoverText();
			imageComponent.add(altText);
			imageComponent.add(titleText);
		}

	}

	public void generateMouseoverText() {
		altText = new AttributeModifier("alt", BundleUtil.get().getString(getLocale(), expanded ? "words.collapse" : "words.expand"));
		titleText = new AttributeModifier("title", BundleUtil.get().getString(getLocale(), expanded ? "words.collapse" : "words.expand")); 
	}

}
