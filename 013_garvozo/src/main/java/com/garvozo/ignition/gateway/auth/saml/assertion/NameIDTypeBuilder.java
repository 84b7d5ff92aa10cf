/*
 * Collects NameID field values through chained setters and copies them onto a new NameIDType from
 * the shared assertion ObjectFactory. Fields left unset stay null and are copied as null. The
 * builder keeps its values after build, so calling build again yields another object with the same
 * values.
 */
package com.garvozo.ignition.gateway.auth.saml.assertion;

public class NameIDTypeBuilder {
    private String format;
    private String nameQualifier;
    private String spNameQualifier;
    private String spProvidedId;
    private String value;

    public NameIDTypeBuilder setFormat(String format) {
        this.format = format;
        return this;
    }

    public NameIDTypeBuilder setNameQualifier(String nameQualifier) {
        this.nameQualifier = nameQualifier;
        return this;
    }

    public NameIDTypeBuilder setSpNameQualifier(String spNameQualifier) {
        this.spNameQualifier = spNameQualifier;
        return this;
    }

    public NameIDTypeBuilder setSpProvidedId(String spProvidedId) {
        this.spProvidedId = spProvidedId;
        return this;
    }

    public NameIDTypeBuilder setValue(String value) {
        this.value = value;
        return this;
    }

    /**
     * Each call creates a new object, so setters called between builds change only the later
     * results.
     */
    public NameIDType build() {
        NameIDType nameIDType = ObjectFactorySingleton.getInstance().createNameIDType();
        nameIDType.setFormat(format);
        nameIDType.setNameQualifier(nameQualifier);
        nameIDType.setSPNameQualifier(spNameQualifier);
        nameIDType.setSPProvidedID(spProvidedId);
        nameIDType.setValue(value);
        return nameIDType;
    }
}
