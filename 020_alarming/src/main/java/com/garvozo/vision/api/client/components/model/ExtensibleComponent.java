package com.garvozo.vision.api.client.components.model;

import java.util.Map;

/**
 * A component that carries script extension functions, keyed by function name; see
 * {@link ExtensionFunction#invoke}.
 */
public interface ExtensibleComponent {

    /**
     * May return null; ExtensionFunction.invoke treats that as having no functions.
     */
    Map<String, ExtensionFunction> getExtensionFunctions();

    void setExtensionFunctions(Map<String, ExtensionFunction> map);
}
