/*
 * Bundles several objects into one composite key: the hash is the XOR of each part's hash,
 * computed once in the constructor, and equality compares the parts pairwise in order.
 */
package com.garvozo.ignition.gateway.util;

public class Multikey {

    private int hashCode;
    private Object[] keys;

    /**
     * Every key must be non-null and at least one must be given; reordering keys leaves the hash
     * unchanged but breaks equality.
     */
    public Multikey(Object... keys) {
        this.keys = keys;
        this.hashCode = keys[0].hashCode();

        for (int i = 1; i < keys.length; i++) {
            this.hashCode = this.hashCode ^ keys[i].hashCode();
        }
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Multikey) {
            final Object[] other = ((Multikey) obj).keys;

            boolean eq = keys.length == other.length;

            int i = 0;
            while (i < keys.length && eq) {
                eq = keys[i].equals(other[i]);
                i++;
            }
            return eq;
        } else {
            return false;
        }
    }
}
