/*
 * Pairs an equality test with a matching hash for type T.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.equalitydelegates;

public interface EqualityDelegate<T> {

    boolean eq(T foo, T bar);

    int hash(T foo);
}
