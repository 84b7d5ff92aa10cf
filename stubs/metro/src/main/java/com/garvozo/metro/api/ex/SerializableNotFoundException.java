// Stands in for com.garvozo.metro.api.ex.SerializableNotFoundException of the gateway network library.
package com.garvozo.metro.api.ex;

/**
 * Thrown when a type name has no class registered with the protobuf registry.
 */
public class SerializableNotFoundException extends Exception {
    public SerializableNotFoundException(String message) {
        super(message);
    }
}
