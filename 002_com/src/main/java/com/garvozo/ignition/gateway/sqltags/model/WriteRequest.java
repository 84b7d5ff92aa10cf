/*
 * Pairs a write target of type T with the value to write.
 */
package com.garvozo.ignition.gateway.sqltags.model;

public interface WriteRequest<T> {

    T getTarget();
    
    Object getValue();
    
    
}
