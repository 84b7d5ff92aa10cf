/*
 * Holds an immutable multimap of name/value parameters, built either through the Builder or by
 * parsing a URI query or a form-encoded string as UTF-8. Parsing feeds each decoded pair into a
 * Builder, so a repeated name keeps all of its values in the order they appeared. The data can be
 * written back out as query parameters on a given URI, or as a UTF-8 form-encoded string.
 */
package com.garvozo.ignition.gateway.auth.util;

import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.common.functional.Reducers;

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

public class URLEncodedData {

    private final ImmutableMultimap<String,String> data;

    private URLEncodedData(ImmutableMultimap<String, String> data) {
        this.data = data;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final ImmutableMultimap.Builder<String,String> builder;

        private Builder() {
            builder = ImmutableMultimap.builder();
        }

        /**
         * Duplicates are kept, so adding "a" twice stores both values under "a"; the Guava builder
         * rejects null names or values.
         */
        public Builder addParam(String name, String value) {
            builder.put(name, value);
            return this;
        }

        public URLEncodedData build() {
            ImmutableMultimap<String,String> data = builder.build();
            return new URLEncodedData(data);
        }
    }

    public URI toUri(URI uri) throws URISyntaxException {
        //noinspection ConstantConditions
        List<NameValuePair> nvps = data.entries().stream()
            .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
            .collect(Collectors.toList());

        return new URIBuilder(uri).addParameters(nvps).build();
    }

    @Override
    public String toString() {
        //noinspection ConstantConditions
        return URLEncodedUtils.format(data.entries().stream()
            .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
            .collect(Collectors.toList()), StandardCharsets.UTF_8);
    }

    public ImmutableMultimap<String,String> getAll() {
        return data;
    }

    /**
     * Folds every value stored under the key with Reducers.reduceRight in insertion order; a key
     * that is absent gives an empty Optional.
     */
    public Optional<String> getLast(String key) {
        return data.get(key)
            .stream()
            .reduce(Reducers::reduceRight);
    }

    private static URLEncodedData parse(List<NameValuePair> nvps) {
        URLEncodedData.Builder builder = URLEncodedData.builder();

        for (NameValuePair nvp : nvps) {
            String name = nvp.getName();
            // A name without '=' such as "flag" in "a=1&flag" parses with a null value, which the
            // immutable multimap cannot store, so it becomes "".
            String value = nvp.getValue() != null ? nvp.getValue() : "";

            builder.addParam(name, value);
        }

        return builder.build();
    }

    public static URLEncodedData parse(URI uri) {
        List<NameValuePair> nvps = URLEncodedUtils.parse(uri, StandardCharsets.UTF_8);
        return parse(nvps);
    }

    public static URLEncodedData parse(String str) {
        List<NameValuePair> nvps = URLEncodedUtils.parse(str, StandardCharsets.UTF_8);
        return parse(nvps);
    }

}
