/*
 * Renders a toggle link whose arrow image, alt and title text and CSS class all follow one
 * expanded flag. A click flips the flag through setExpanded, which swaps the image resource and
 * rebuilds the mouseover modifiers. On an Ajax request the wrapping container is then re-rendered
 * and the subclass hook onExpandedChanged is called; on the non-Ajax fallback only the flag
 * changes.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxFallbackLink;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.request.resource.PackageResourceReference;

public abstract class CollapseLink extends Panel {

    /**
     * Read by setExpanded, the click handler and the class model at render time.
     */
    boolean expanded;

    Image imageComponent;

    PackageResourceReference currentImageResource;
    PackageResourceReference expandedImageResource;
    PackageResourceReference collapsedImageResource;

    AttributeModifier altText;

    AttributeModifier titleText;

    AjaxFallbackLink link;

    public CollapseLink(String id) {
        this(id, true);
    }

    public CollapseLink(String id, boolean initiallyExpanded) {
        super(id);

        WebMarkupContainer container = new WebMarkupContainer("container");
        // Needed so the Ajax response in onClick can replace the container by its markup id.
        container.setOutputMarkupId(true);
        add(container);

        expandedImageResource = new PackageResourceReference(CollapseLink.class, "res/arrow_expanded.gif");
        collapsedImageResource = new PackageResourceReference(CollapseLink.class, "res/arrow_collapsed.gif");

        // Runs before imageComponent exists, so here it only sets the flag and picks the image
        // resource; the null check in setExpanded skips the rest.
        setExpanded(initiallyExpanded);

        link = new AjaxFallbackLink("collapseLink") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                setExpanded(!expanded);

                if (target != null) {
                    target.add(container);
                    // Reached only for Ajax requests, so subclasses are not notified on the
                    // fallback path.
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
        // Evaluated at each render, so the class switches between link-collapse and link-expand
        // without replacing the behavior.
        link.add(new AttributeModifier("class", new AbstractReadOnlyModel() {
            @Override
            public Object getObject() {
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

    public void setExpanded(boolean e) {
        this.expanded = e;
        currentImageResource = (e ? expandedImageResource : collapsedImageResource);

        if (imageComponent != null) {
            imageComponent.setImageResourceReference(currentImageResource);
            // The alt and title modifiers hold fixed strings, so the old ones are removed and
            // newly built ones for the new state are added.
            imageComponent.remove(altText);
            imageComponent.remove(titleText);
            generateMouseoverText();
            imageComponent.add(altText);
            imageComponent.add(titleText);
        }
    }

    public void generateMouseoverText() {
        // The expanded state offers collapse text and the collapsed state offers expand text,
        // looked up for the component's locale.
        altText = new AttributeModifier("alt", BundleUtil.get().getString(getLocale(), expanded ? "words.collapse" : "words.expand"));
        titleText = new AttributeModifier("title", BundleUtil.get().getString(getLocale(), expanded ? "words.collapse" : "words.expand"));

    }

    public AjaxFallbackLink getLink() {
        return link;
    }
}
