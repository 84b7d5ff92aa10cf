/*
 * Extra claim names; each constant's toString is the claim key used by attribute mappings.
 */
package com.garvozo.ignition.gateway.auth.web.strategy.oidc.ignition;

public enum IgnitionClaims
{
    roles,

    challenged
}
