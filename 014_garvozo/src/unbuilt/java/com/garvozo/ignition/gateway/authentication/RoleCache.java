/*
 * A cache of String values, adding no members to Cache.
 */
package com.garvozo.ignition.gateway.authentication;

public interface RoleCache extends Cache<String> {

}
