/*
 * Renders an HTML page that sends the browser to a URI by setting the window location. The
 * template is loaded once at class load, and the href is inserted twice: once escaped for
 * JavaScript and once for HTML. The Builder requires both title and href.
 */
package com.garvozo.ignition.common.auth.redirect;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class WindowLocationClientRedirect {

    private static final String WINDOW_LOCATION_CLIENT_REDIRECT_TEMPLATE;

    static {
        // The leading slash makes the resource path absolute on the classpath.
        URL windowLocationClientRedirectTemplateUrl = FormClientRedirect.class.getResource("/redirect/WindowLocationClientRedirect.html");
        try {
            WINDOW_LOCATION_CLIENT_REDIRECT_TEMPLATE = IOUtils.toString(windowLocationClientRedirectTemplateUrl);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to load client redirect template", e);
        }
    }

    private final String title;
    private final URI href;

    private WindowLocationClientRedirect(
            String title,
            URI href
    ) {
        this.title = title;
        this.href = href;
    }

    public String getTitle() {
        return title;
    }

    public URI getHref() {
        return href;
    }

    private static String escapeHtml4(String input) {
        return StringEscapeUtils.escapeHtml4(input);
    }

    private static String escapeEcmaScript(String input) {
        return StringEscapeUtils.escapeEcmaScript(input);
    }

    public String toHtml() {
        String hrefStr = href.toString();

        return String.format(
                WINDOW_LOCATION_CLIENT_REDIRECT_TEMPLATE,
                escapeHtml4(title),
                escapeEcmaScript(hrefStr),
                escapeHtml4(hrefStr)
        );
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String title;
        private URI href;

        private Builder() {

        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setHref(URI href) {
            this.href = href;
            return this;
        }

        /**
         * A missing title or href fails here with a NullPointerException rather than later in
         * toHtml.
         */
        public WindowLocationClientRedirect build() {
            Objects.requireNonNull(title, "Title must be set");
            Objects.requireNonNull(href, "Href must be set");

            return new WindowLocationClientRedirect(
                    title,
                    href
            );
        }

    }

}
