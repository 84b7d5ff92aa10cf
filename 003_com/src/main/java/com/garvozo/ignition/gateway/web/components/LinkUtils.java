package com.garvozo.ignition.gateway.web.components;

import org.apache.wicket.request.Response;
import org.apache.wicket.util.string.Strings;

/**
 * Renders link tags in the header markup
 */
public final class LinkUtils {
    private LinkUtils() {
    }

    /**
     * Renders link of the form:
     *
     * <pre>
     * &lt;link rel="rel" href="url" [sizes="sizes"] [color="color"]&gt;
     * </pre>
     *
     * @param response the response to render to.
     * @param url      the absolute/relative URL to use
     * @param rel      rel-value
     * @param sizes    sizes. May be null.
     * @param color    color. May be null.
     */
    public static void writeLinkUrl(final Response response, final CharSequence url, final CharSequence rel, final CharSequence sizes, final CharSequence color) {
        // Every attribute value is markup-escaped, so quotes or angle brackets in rel, url, sizes
        // or color cannot end the attribute early.
        response.write("<link rel=\"");
        response.write(Strings.escapeMarkup(rel));
        response.write("\" href=\"");
        response.write(Strings.escapeMarkup(url));
        response.write("\"");

        // Null omits the attribute entirely; an empty string still writes sizes="".
        if (sizes != null) {
            response.write(" sizes=\"");
            response.write(Strings.escapeMarkup(sizes));
            response.write("\"");
        }

        if (color != null) {
            response.write(" color=\"");
            response.write(Strings.escapeMarkup(color));
            response.write("\"");
        }

        // The tag is left unclosed, as HTML void element syntax.
        response.write(">");
    }
}
