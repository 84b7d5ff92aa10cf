/*
 * Header item for a meta tag with a fixed name and content, rendered through internalRenderMeta,
 * which rejects an empty name or content.
 */
package com.garvozo.ignition.gateway.web.components;

import java.util.Arrays;

import org.apache.wicket.request.Response;

/**
 *
 * MetaHeaderItem that renders a meta tag with a fixed name and content.
 *
 */
public class MetaContentHeaderItem extends MetaHeaderItem {
    private final String name;
    private final String content;

    public MetaContentHeaderItem(String name, String content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    /**
     *
     * @see org.apache.wicket.markup.head.HeaderItem#getRenderTokens()
     */
    public Iterable<?> getRenderTokens()
    {
        // Example: name viewport with content width=device-width gives the token
        // meta-viewport-width=device-width.
        return Arrays.asList("meta-" + name + "-" + content);
    }

    @Override
    public int hashCode() {
        // Only the name counts for equals and hashCode, so two items with the same name and
        // different content are equal even though their render tokens differ.
        return name.hashCode();
    }

    public void render(Response response) {
        internalRenderMeta(response, name, content);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MetaContentHeaderItem) {
            return ((MetaContentHeaderItem) obj).getName().equals(getName());
        }

        return false;
    }

    @Override
    public String toString() {
        return "MetaContentHeaderString(" + name + ":" + content + ")";
    }
}
