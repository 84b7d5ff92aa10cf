package com.garvozo.ignition.gateway.web.models;

import org.apache.wicket.model.ResourceModel;

/**
 * A resource model that falls back to the key wrapped in question marks when the resource is missing.
 */
public class LenientResourceModel extends ResourceModel {

    /**
     * Marks missing resources: key "foo" with no resource shows as "¿foo?".
     */
    public static final String UPSIDE_DOWN_QUESTION_MARK = "¿";

    public LenientResourceModel(String resourceKey) {
        super(resourceKey, UPSIDE_DOWN_QUESTION_MARK + resourceKey + "?");
    }

    public LenientResourceModel(String resourceKey, String defaultValue) {
        super(resourceKey, defaultValue);
    }
}
