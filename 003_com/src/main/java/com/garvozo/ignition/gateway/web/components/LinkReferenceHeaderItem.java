/*
 * Describes a header link tag whose href comes from a Wicket ResourceReference plus optional page
 * parameters, resolved into a URL only when needed through the current RequestCycle. The URL is
 * rebuilt on every getUrl call, which feeds render, the render tokens and toString, so all three
 * need an active request cycle. Dependencies and provided resources come from the reference, while
 * equality and hashing look only at the reference.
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
 * LinkHeaderItem implemented that works with a concrete ResourceReference, which in turn
 * supports lazy-creation of the link URL at render time (rather than on construction)
 * and provides saner render tokens.
 *
 */
public class LinkReferenceHeaderItem extends LinkHeaderItem implements IReferenceHeaderItem {
    /**
     * Identity of the item: equals and hashCode compare only this field, not rel, sizes or color.
     */
    private final ResourceReference reference;
    private final PageParameters pageParameters;
    private final String rel;
    private final String sizes;
    private final String color;

    /**
     * Values are stored as given; rel, sizes and color are handed unchanged to
     * internalRenderLinkReference at render time together with the freshly built URL.
     */
    public LinkReferenceHeaderItem(ResourceReference reference, PageParameters pageParameters, String rel, String sizes, String color) {
        this.reference = reference;
        this.pageParameters = pageParameters;
        this.rel = rel;
        this.sizes = sizes;
        this.color = color;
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

    public String getRel() {
        return rel;
    }

    public String getSizes() {
        return sizes;
    }

    public String getColor() {
        return color;
    }

    @Override
    public Iterable<? extends HeaderItem> getDependencies() {
        return getReference().getDependencies();
    }

    @Override
    public Iterable<? extends HeaderItem> getProvidedResources() {
        // A bundle reference reports the resources it stands in for, so Wicket can treat those as
        // already contributed; any other reference falls back to the superclass answer.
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
        // Stripping the session id keeps the token the same whether or not the URL carries one;
        // rel is part of the token, so one reference used with rel icon and with rel
        // apple-touch-icon gives two different tokens even though equals calls the items equal.
        return Arrays.asList("link-" + Strings.stripJSessionId(getUrl()) + "-" + rel);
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
        return getReference().hashCode();
    }

    public void render(Response response) {
        internalRenderLinkReference(response, getUrl(), rel, sizes, color);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LinkReferenceHeaderItem) {
            return ((LinkReferenceHeaderItem) obj).getReference().equals(getReference());
        }

        return false;
    }

    @Override
    public String toString() {
        return "LinkReferenceHeaderItem(" + getUrl() + ")";
    }
}
