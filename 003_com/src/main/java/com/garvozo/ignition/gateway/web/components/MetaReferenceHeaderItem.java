/*
 * Header item for a meta tag whose content is the URL of a ResourceReference with optional page
 * parameters. The URL is resolved through the current RequestCycle each time getUrl is called, by
 * render, getRenderTokens and toString, so these need an active request. Dependencies and provided
 * resources are taken from the reference.
 */
package com.garvozo.ignition.gateway.web.components;

import java.util.Arrays;

import org.apache.wicket.markup.head.HeaderItem;
import org.apache.wicket.markup.head.IReferenceHeaderItem;
import org.apache.wicket.request.IRequestHandler;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.handler.resource.ResourceReferenceRequestHandler;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.request.resource.ResourceReference;
import org.apache.wicket.resource.bundles.IResourceBundle;
import org.apache.wicket.util.string.Strings;

/**
 *
 * MetaHeaderItem implemented that works with a concrete ResourceReference, which in turn
 * supports lazy-creation of the content URL at render time (rather than on construction)
 * and provides saner render tokens.
 *
 */
public class MetaReferenceHeaderItem extends MetaHeaderItem implements IReferenceHeaderItem {
    /**
     * Written as the meta name and included in the render token, but ignored by equals and
     * hashCode.
     */
    private final String name;
    private final ResourceReference reference;
    private final PageParameters pageParameters;

    public MetaReferenceHeaderItem(String name, ResourceReference reference, PageParameters pageParameters) {
        this.name = name;
        this.reference = reference;
        this.pageParameters = pageParameters;
    }

    public String getName() {
        return name;
    }

    /**
     *
     * @see org.apache.wicket.markup.head.IReferenceHeaderItem#getReference()
     */
    public ResourceReference getReference()
    {
        return reference;
    }

    /**
     *
     * @see org.apache.wicket.markup.head.IReferenceHeaderItem#getPageParameters()
     */
    public PageParameters getPageParameters()
    {
        return pageParameters;
    }

    @Override
    public Iterable<? extends HeaderItem> getDependencies() {
        return getReference().getDependencies();
    }

    @Override
    public Iterable<? extends HeaderItem> getProvidedResources() {
        // Bundle references report the resources they include; anything else uses the superclass
        // result.
        if (getReference() instanceof IResourceBundle) {
            return ((IResourceBundle)getReference()).getProvidedResources();
        }
        return super.getProvidedResources();
    }

    /**
     *
     * @see org.apache.wicket.markup.head.HeaderItem#getRenderTokens()
     */
    public Iterable<?> getRenderTokens()
    {
        // Session id stripping keeps the token stable between URLs with and without one; for name
        // msapplication-config and URL ./res/config.xml the token is
        // meta-msapplication-config-./res/config.xml.
        return Arrays.asList("meta-" + name + "-" + Strings.stripJSessionId(getUrl()));
    }

    /**
     *
     * @return the url or path for this reference
     */
    public String getUrl()
    {
        IRequestHandler handler = new ResourceReferenceRequestHandler(this.getReference(), this.getPageParameters());
        return RequestCycle.get().urlFor(handler).toString();
    }

    @Override
    public int hashCode() {
        // Consistent with equals: two items for the same reference hash alike even if their names
        // differ.
        return getReference().hashCode();
    }

    public void render(Response response) {
        // An empty resolved URL would fail the notEmpty check in internalRenderMeta.
        internalRenderMeta(response, name, getUrl());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetaReferenceHeaderItem) {
            return ((MetaReferenceHeaderItem) obj).getReference().equals(getReference());
        }

        return false;
    }

    @Override
    public String toString() {
        return "MetaReferenceHeaderItem(" + name + ":" + getUrl() + ")";
    }
}
