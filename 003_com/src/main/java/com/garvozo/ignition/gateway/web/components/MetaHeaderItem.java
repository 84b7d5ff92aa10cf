/*
 * Base for meta header items: static factories build either the resource-reference or the
 * fixed-content variant, and subclasses render through internalRenderMeta.
 */
package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.markup.head.HeaderItem;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.request.resource.ResourceReference;
import org.apache.wicket.util.lang.Args;

public abstract class MetaHeaderItem extends HeaderItem {
    protected MetaHeaderItem() {

    }

    //Construction
    public static MetaReferenceHeaderItem forReference(String name, final ResourceReference reference) {
        // No page parameters are passed, so the URL is built from the reference alone.
        return forReference(name, reference, null);
    }

    public static MetaReferenceHeaderItem forReference(String name, final ResourceReference reference, PageParameters parameters) {
        return new MetaReferenceHeaderItem(name, reference, parameters);
    }

    public static MetaContentHeaderItem forMeta(String name, String content) {
        return new MetaContentHeaderItem(name, content);
    }

    protected final void internalRenderMeta(final Response response, final String name, final String content) {
        // Args.notEmpty throws IllegalArgumentException for a null or empty value before anything
        // is written to the response.
        Args.notEmpty(name, "name");
        Args.notEmpty(content, "content");
        MetaUtils.writeLinkUrl(response, name, content);
        // A newline after each tag keeps successive meta tags on separate lines.
        response.write("\n");
    }
}
