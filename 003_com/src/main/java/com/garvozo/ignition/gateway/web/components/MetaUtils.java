package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.request.Response;
import org.apache.wicket.util.string.Strings;

/**
 * Renders meta tags in the header markup
 *
 */
public final class MetaUtils {
    private MetaUtils() { }

    /**
     * Renders meta of the form:
     *
     * <pre>
     * &lt;meta name="name" content="content"&gt;
     * </pre>
     *
     * @param response
     *            the response to render to.
     * @param name
     *            the meta name
     * @param content
     *            the content
     */
    public static void writeLinkUrl(final Response response, final CharSequence name, final CharSequence content) {
        response.write("<meta name=\"");
        // Both name and content are escaped so they cannot break out of the quoted attributes.
        response.write(Strings.escapeMarkup(name));
        response.write("\" content=\"");
        response.write(Strings.escapeMarkup(content));
        response.write("\">");
    }
}
