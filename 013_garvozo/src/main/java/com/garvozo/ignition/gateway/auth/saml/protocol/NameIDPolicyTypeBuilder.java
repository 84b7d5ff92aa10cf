/*
 * Builds a NameIDPolicyType from three optional values, copying each as-is with no validation, so
 * any value never set stays null on the result.
 */
package com.garvozo.ignition.gateway.auth.saml.protocol;

public class NameIDPolicyTypeBuilder {
    private Boolean allowCreate;
    private String format;
    private String spNameQualifier;

    public NameIDPolicyTypeBuilder setAllowCreate(Boolean allowCreate) {
        this.allowCreate = allowCreate;
        return this;
    }

    public NameIDPolicyTypeBuilder setFormat(String format) {
        this.format = format;
        return this;
    }

    public NameIDPolicyTypeBuilder setSpNameQualifier(String spNameQualifier) {
        this.spNameQualifier = spNameQualifier;
        return this;
    }

    public NameIDPolicyType build() {
        // Created through the shared ObjectFactory instance, not with new.
        NameIDPolicyType nameIdPolicy = ObjectFactorySingleton.getInstance().createNameIDPolicyType();
        nameIdPolicy.setAllowCreate(allowCreate);
        nameIdPolicy.setFormat(format);
        nameIdPolicy.setSPNameQualifier(spNameQualifier);
        return nameIdPolicy;
    }
}
