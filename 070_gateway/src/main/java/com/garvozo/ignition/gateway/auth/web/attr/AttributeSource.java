package com.garvozo.ignition.gateway.auth.web.attr;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.Optional;

/**
 * Exposes shared access to a set of attributes, such as the claims in a JSON Web Token or the
 * attributes present in a SAML assertion. Different implementations obtain the attributes in
 * different ways.
 */
public interface AttributeSource {
    /**
     * Attempt to get the specified attribute from this source. If the attribute does not exist then
     * return an empty optional.
     *
     * @param attributePath the path to the attribute that we should retrieve. The path is specific
     *                      to the implementation and can take many forms
     * @param clazz         the clazz/type we are coercing the attribute to
     * @throws AttributeSourceException if there was an error getting the attribute (e.g. could not
     *                                  parse, could not read, etc).
     */
    <T> Optional<T> get(String attributePath, Class<T> clazz)
        throws AttributeSourceException;

    /**
     * Attempt to get the specified attribute from the named sub-source. By default the sub-source
     * name is ignored and the attribute is looked up in this source.
     */
    default <T> Optional<T> get(String subSourceName, String attributePath,
                                Class<T> clazz) throws AttributeSourceException {
        // Sources without sub-sources answer every sub-source lookup from their own attributes.
        return get(attributePath, clazz);
    }

    /**
     * @return JsonElement representation of this source
     */
    default JsonElement toJsonTree() {
        // Sources with no JSON form report JSON null rather than null, so callers can always add
        // the result to a tree.
        return JsonNull.INSTANCE;
    }

    /**
     * The default adds nothing, so a source without attributes leaves the given object unchanged.
     */
    default void contributeAttributes(JsonObject jsonObject) {
    }

    /**
     * The raw signed document the attributes came from, if any; empty when none was supplied.
     */
    Optional<String> getSignedAttributesDocument();

}
