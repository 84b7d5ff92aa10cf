/*
 * Holds the traits of one caller as a property set keyed by the CommonIdentityTraits descriptors,
 * and is the input that SecurityZoneManager.getZonesFor takes. Values go in through the nested
 * Builder, one setter per trait, and come out through typed getters such as getIpAddress and
 * isSecure. Scope is the only trait that builds up: each scope call ORs one more bit into the
 * stored value.
 */
package com.garvozo.ignition.gateway.authentication.securityzones;

import com.garvozo.ignition.common.config.BasicPropertySet;

import javax.annotation.Nullable;

public class IdentityTraits extends BasicPropertySet
{

    @Nullable
    public String getIpAddress() {
        return get(CommonIdentityTraits.IP_ADDR);
    }

    public boolean isSecure() {
        // Passes false as the fallback, so traits built without isSecure read as not secure.
        return getNonNull(CommonIdentityTraits.IS_SECURE, false);
    }


    public static Builder newBuilder() {
        return new Builder();
    }


    public static class Builder
    {
        /**
         * The builder changes this single instance, and build hands back that same object, so
         * builder calls made after build still change the returned traits.
         */
        private IdentityTraits ret = new IdentityTraits();

        private Builder() {
        }

        public Builder ipAddress(String value) {
            ret.set(CommonIdentityTraits.IP_ADDR, value);
            return this;
        }

        public Builder gatewayName(String value) {
            ret.set(CommonIdentityTraits.GW_NAME, value);
            return this;
        }

        public Builder hostName(String value) {
            ret.set(CommonIdentityTraits.HOST_NAME, value);
            return this;
        }

        public Builder isSecure(boolean value) {
            ret.set(CommonIdentityTraits.IS_SECURE, value);
            return this;
        }

        public Builder sourceMethod(String value) {
            ret.set(CommonIdentityTraits.METHOD_ID, value);
            return this;
        }

        protected Integer newScope(int scope) {
            // The current SCOPE, or 0 if unset, is ORed with the new bit. For example,
            // gatewayScope followed by clientScope gives 0|1 = 1, then 1|4 = 5, and repeating a
            // call leaves the value unchanged.
            return ret.getOrElse(CommonIdentityTraits.SCOPE, 0) | scope;
        }

        public Builder gatewayScope(){
            ret.set(CommonIdentityTraits.SCOPE, newScope(1));
            return this;
        }
        public Builder clientScope(){
            ret.set(CommonIdentityTraits.SCOPE, newScope(4));
            return this;
        }
        public Builder designerScope(){
            ret.set(CommonIdentityTraits.SCOPE, newScope(2));
            return this;
        }

        /**
         * Stores DIRECT_CONNECTION, which the RequiredIfSetPredicate of that descriptor is matched
         * against.
         */
        public Builder isDirect(boolean value){
            ret.set(CommonIdentityTraits.DIRECT_CONNECTION, value);
            return this;
        }

        public IdentityTraits build() {
            return ret;
        }
    }

}
