package com.garvozo.ignition.common.jsonschema;

import java.util.Collection;

/**
 * An interface for json validators that contain/represent multiple possible schemas.
 * For example, anyOf validators contain possible schemas for json to potentially match,
 * and oneOf validators demand that it only matches one of those schemas.
 */
public interface MetaValidator extends JsonValidator {

    /**
     * Returns a list of all the possible json schemas that could potentially be matched; really only makes sense
     * for anyOf and oneOf validators to contain this.
     *
     * @return json schemas of a union kind
     */
    Collection<JsonSchema> getPossibleSchemas();
}
