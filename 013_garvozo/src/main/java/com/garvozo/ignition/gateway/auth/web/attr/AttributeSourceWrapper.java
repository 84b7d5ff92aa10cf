/*
 * Forwards every AttributeSource call unchanged to one wrapped source, so subclasses override only
 * the calls they change and inherit delegation for the rest.
 */
package com.garvozo.ignition.gateway.auth.web.attr;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.Objects;
import java.util.Optional;

public class AttributeSourceWrapper implements AttributeSource {

    /**
     * Set once and checked non-null in the constructor; protected so subclasses can reach it
     * directly.
     */
    protected final AttributeSource attributeSource;

    public AttributeSourceWrapper(AttributeSource attributeSource) {
        this.attributeSource = Objects.requireNonNull(
            attributeSource,
            "attributeSource cannot be null"
        );
    }

    @Override
    public <T> Optional<T> get(String attributePath,
                               Class<T> clazz) throws AttributeSourceException {
        return attributeSource.get(attributePath, clazz);
    }

    @Override
    public <T> Optional<T> get(String subSourceName, String attributePath,
                               Class<T> clazz) throws AttributeSourceException {
        // The sub-source name is passed on rather than dropped, so a wrapped source that routes by
        // name still sees it.
        return attributeSource.get(subSourceName, attributePath, clazz);
    }

    @Override
    public JsonElement toJsonTree() {
        return attributeSource.toJsonTree();
    }

    @Override
    public void contributeAttributes(JsonObject jsonObject) {
        attributeSource.contributeAttributes(jsonObject);
    }

    @Override
    public Optional<String> getSignedAttributesDocument() {
        return attributeSource.getSignedAttributesDocument();
    }
}
