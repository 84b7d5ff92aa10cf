/*
 * Wraps the JDK cookie manager so that a policy can be set and read back by name: "accept_all" is
 * upper-cased to ACCEPT_ALL and mapped to CookiePolicy.ACCEPT_ALL.
 */
package com.garvozo.ignition.common.script.builtin.http;

import java.net.CookiePolicy;

/**
 * Cookie manager whose cookie policy is selected by name.
 */
public class CookieManager extends java.net.CookieManager {

    public enum Policy {
        ACCEPT_ALL(CookiePolicy.ACCEPT_ALL),
        ACCEPT_NONE(CookiePolicy.ACCEPT_NONE),
        ACCEPT_ORIGINAL_SERVER(CookiePolicy.ACCEPT_ORIGINAL_SERVER);

        private final CookiePolicy actualPolicy;

        Policy(CookiePolicy set) {
            actualPolicy = set;
        }

        public CookiePolicy getPolicy() {
            return actualPolicy;
        }
    }

    private String policyName;

    CookieManager(String policy) {
        updateCookiePolicy(policy);
    }

    /**
     * Policy.valueOf throws IllegalArgumentException for any name other than the three constants,
     * and a null name fails at toUpperCase. The setCookiePolicy call passes a CookiePolicy, so it
     * resolves to the inherited method and not to the String overload.
     */
    private void updateCookiePolicy(String policy) {
        policyName = policy.toUpperCase();
        setCookiePolicy(Policy.valueOf(policyName).getPolicy());
    }

    public String getCookiePolicy() {
        return policyName;
    }

    /**
     * @param policy The String for the policy
     */
    public void setCookiePolicy(String policy) {
        updateCookiePolicy(policy);
    }

    @Override
    public String toString() {
        return "<CookieManager@" + this.hashCode() + " cookie_policy='" + policyName + "'>";
    }
}
