/*
 * One named property and the resource name it references, if any.
 */
package com.garvozo.ignition.gateway.config;

import java.util.Optional;

public interface ReferencePropertyValue {

    String getPropertyName();

    Optional<String> getReferenceValue();

}
