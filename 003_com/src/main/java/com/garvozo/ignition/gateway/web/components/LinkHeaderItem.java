/*
 * Builds header items that write link tags into the page head. The static forReference overloads
 * fill unspecified sizes, color and page parameters with null, and each returns a
 * LinkReferenceHeaderItem. internalRenderLinkReference gives subclasses a shared writer.
 */
package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.markup.head.HeaderItem;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.request.resource.ResourceReference;
import org.apache.wicket.util.lang.Args;

/**
 * Abstract {@link HeaderItem} implementation with utility methods for rendering {@code <link>} tags
 */
public abstract class LinkHeaderItem extends HeaderItem {

    protected LinkHeaderItem() {
    }

    public static LinkReferenceHeaderItem forReference(ResourceReference reference, String rel) {

        return forReference(reference, rel, null);
    }

    public static LinkReferenceHeaderItem forReference(ResourceReference reference, String rel, String sizes) {

        return forReference(reference, rel, sizes, null);
    }

    public static LinkReferenceHeaderItem forReference(ResourceReference reference, String rel, String sizes, String color) {

        return forReference(reference, null, rel, sizes, color);
    }

    public static LinkReferenceHeaderItem forReference(ResourceReference reference, PageParameters pageParameters,
                                                       String rel, String sizes, String color) {

        return new LinkReferenceHeaderItem(reference, pageParameters, rel, sizes, color);
    }

    /**
     * url and rel must both be non-empty, or Args throws before anything is written; sizes and
     * color may be null. Each tag is followed by a newline so links appear one per line.
     */
    protected final void internalRenderLinkReference(Response response, String referenceUrl, String rel,
                                                     String sizes, String color) {
        Args.notEmpty(referenceUrl, "url");
        Args.notEmpty(rel, "rel");

        LinkUtils.writeLinkUrl(response, referenceUrl, rel, sizes, color);
        response.write("\n");
    }
}
