/*
 * Renders an HTML page that redirects the browser by submitting a form. The page template is read
 * once from the classpath when the class loads and filled with String.format. Every inserted value
 * is HTML-escaped: title, action, method, and one hidden input per parameter. The Builder collects
 * these values and requires title, action and method; parameters may be left empty.
 */
package com.garvozo.ignition.common.auth.redirect;

import com.google.common.collect.ImmutableMultimap;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class FormClientRedirect {

    private static final String FORM_CLIENT_REDIRECT_TEMPLATE;

    static {
        URL formClientRedirectTemplateUrl = FormClientRedirect.class.getResource("/redirect/FormClientRedirect.html");
        try {
            // An IOException becomes an IllegalStateException thrown from the static initializer,
            // which leaves the class unusable.
            FORM_CLIENT_REDIRECT_TEMPLATE = IOUtils.toString(formClientRedirectTemplateUrl);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to load client redirect template", e);
        }
    }

    private final String title;
    private final URI action;
    private final String method;
    private final ImmutableMultimap<String, String> parameters;

    private FormClientRedirect(
            String title,
            URI action,
            String method,
            ImmutableMultimap<String, String> parameters
    ) {
        this.title = title;
        this.action = action;
        this.method = method;
        this.parameters = parameters;
    }

    public String getTitle() {
        return title;
    }

    public URI getAction() {
        return action;
    }

    public String getMethod() {
        return method;
    }

    public ImmutableMultimap<String, String> getParameters() {
        return parameters;
    }

    private static String escapeHtml4(String input) {
        return StringEscapeUtils.escapeHtml4(input);
    }

    /**
     * Escaping both name and value keeps a quote from ending the attribute early; for example, a"b
     * is written as a&quot;b.
     */
    private static String createHiddenInputField(String name, String value) {
        return String.format(
                "<input type=\"hidden\" name=\"%s\" value=\"%s\"\\>",
                escapeHtml4(name),
                escapeHtml4(value)
        );
    }

    /**
     * Each multimap entry, repeated names included, becomes its own line, in iteration order, led
     * by a line separator and eight spaces. An empty multimap yields an empty string.
     */
    private static String createHiddenInputFields(ImmutableMultimap<String, String> parameters) {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, String> entry : parameters.entries()) {
            String name = entry.getKey();
            String value = entry.getValue();

            String hiddenInputField = createHiddenInputField(name, value);

            sb.append(System.lineSeparator());
            sb.append("        ");
            sb.append(hiddenInputField);
        }

        return sb.toString();
    }

    /**
     * Arguments must match the template's placeholder order: title, action, method, then fields.
     * The fields are not escaped again because each value was escaped already. A literal percent
     * sign in the template must appear as %%.
     */
    public String toHtml() {
        String hiddenInputFields = createHiddenInputFields(parameters);
        return String.format(
                FORM_CLIENT_REDIRECT_TEMPLATE,
                escapeHtml4(title),
                escapeHtml4(action.toString()),
                escapeHtml4(method),
                hiddenInputFields
        );
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String title;
        private URI action;
        private String method;
        private ImmutableMultimap.Builder<String, String> parametersBuilder = ImmutableMultimap.builder();

        private Builder() {

        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setAction(URI action) {
            this.action = action;
            return this;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder addParameter(String name, String value) {
            parametersBuilder.put(name, value);
            return this;
        }

        public Builder setParameters(ImmutableMultimap<String, String> parameters) {
            // Discards everything added so far, including earlier addParameter calls; later
            // addParameter calls append to the new set.
            parametersBuilder = ImmutableMultimap.<String, String>builder().putAll(parameters);
            return this;
        }

        public FormClientRedirect build() {
            // Only title, action and method are required; the parameters may be empty.
            Objects.requireNonNull(title, "Title must be set");
            Objects.requireNonNull(action, "Action must be set");
            Objects.requireNonNull(method, "Method must be set");

            ImmutableMultimap<String, String> parameters = parametersBuilder.build();
            return new FormClientRedirect(title, action, method, parameters);
        }

    }

}
