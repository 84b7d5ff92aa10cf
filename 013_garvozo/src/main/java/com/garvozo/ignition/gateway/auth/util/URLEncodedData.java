/*
 * Collects name/value pairs in insertion order, keeping repeated names, through a builder or by
 * parsing a URI query or a query string. The result can be written out as a UTF-8 form-encoded
 * string or added to another URI's query. Values are read back either all at once or as the last
 * value stored for a name.
 */
package com.garvozo.ignition.gateway.auth.util;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Convenience class to build/parse URL encoded data.
 */
public class URLEncodedData {
    /**
     * Insertion order is kept across different names, and a name may hold several values in the
     * order they were added.
     */
    private final ListMultimap<String, String> data;

    @SuppressWarnings("UnstableApiUsage")
    private URLEncodedData(LinkedListMultimap<String, String> data) {
        // A read-only view over the multimap the builder filled, so callers of getAll cannot
        // change it.
        this.data = Multimaps.unmodifiableListMultimap(data);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final LinkedListMultimap<String, String> data;

        @SuppressWarnings("UnstableApiUsage")
        private Builder() {
            this.data = LinkedListMultimap.create();
        }

        public Builder addParam(String name, String value) {
            this.data.put(name, value);
            return this;
        }

        public URLEncodedData build() {
            return new URLEncodedData(data);
        }
    }

    /**
     * Adds the pairs after any parameters the URI already has, rather than replacing its query.
     */
    public URI toUri(URI uri) throws URISyntaxException {
        List<NameValuePair> nvps = data.entries()
            .stream()
            .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
            .collect(Collectors.toList());

        return new URIBuilder(uri).addParameters(nvps).build();
    }

    @Override
    public String toString() {
        // Gives "a=1&b=x+y" for a=1 and b="x y": values are percent-encoded as UTF-8 and spaces
        // become '+'.
        return URLEncodedUtils.format(
            data.entries()
                .stream()
                .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList()),
            StandardCharsets.UTF_8
        );
    }

    public ListMultimap<String, String> getAll() {
        return data;
    }

    /**
     * In case of duplicates, return the most recent
     */
    public Optional<String> getLast(String key) {
        List<String> values = data.get(key);
        // For "a=1&a=2" this gives "2"; a parsed name with no '=' stores a null value, which gives
        // an empty Optional.
        return values.isEmpty() ? Optional.empty() : Optional.ofNullable(values.get(values.size() - 1));
    }

    private static URLEncodedData parse(List<NameValuePair> nvps) {
        Builder builder = builder();
        for (NameValuePair nvp : nvps) {
            String name = nvp.getName();
            String value = nvp.getValue();
            builder.addParam(name, value);
        }
        return builder.build();
    }

    public static URLEncodedData parse(URI uri) {
        // Reads the URI's query part and decodes percent escapes and '+' as UTF-8.
        List<NameValuePair> nvps = URLEncodedUtils.parse(uri, StandardCharsets.UTF_8);
        return parse(nvps);
    }

    public static URLEncodedData parse(String query) {
        // Expects a bare query such as "a=1&b=2", without a leading '?'.
        List<NameValuePair> nvps = URLEncodedUtils.parse(query, StandardCharsets.UTF_8);
        return parse(nvps);
    }
}
