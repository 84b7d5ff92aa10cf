/*
 * Decorator that passes every AttributeSource call unchanged to the wrapped source, so a subclass
 * overrides only the calls it needs to change. AttributeSourceCollection, for example, replaces
 * the sub-source lookup and JSON output but keeps the single-path get going to its default source.
 */
package com.garvozo.ignition.gateway.auth.web.attr;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.Optional;

import javax.annotation.Nonnull;

public class AttributeSourceWrapper implements AttributeSource {

    protected final AttributeSource attributeSource;

    public AttributeSourceWrapper(@Nonnull AttributeSource attributeSource) {
        this.attributeSource = attributeSource;
    }

    @Override
    @Nonnull
    public <T> Optional<T> get(@Nonnull String attributePath, @Nonnull Class<T> clazz) throws AttributeSourceException {
        return attributeSource.get(attributePath, clazz);
    }

    @Override
    @Nonnull
    public <T> Optional<T> get(@Nonnull String subSourceName,
                               @Nonnull String attributePath,
                               @Nonnull Class<T> clazz) throws AttributeSourceException {
        return attributeSource.get(subSourceName, attributePath, clazz);
    }

    @Override
    @Nonnull
    public JsonElement toJsonTree() {
        return attributeSource.toJsonTree();
    }

    @Override
    public void contributeAttributes(@Nonnull JsonObject jsonObject) {
        attributeSource.contributeAttributes(jsonObject);
    }

    @Override
    @Nonnull
    public Optional<String> getSignedAttributesDocument() {
        return attributeSource.getSignedAttributesDocument();
    }
}
