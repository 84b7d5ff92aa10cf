/*
 * Turns a certificate's extensions into one JSON object, taking them in the order the Extensions
 * object reports their OIDs. Each extension's OID is looked up in a static table. A hit names the
 * entry and picks a decoder that parses the raw value into its BouncyCastle type and hands it back
 * to the serialization context. That way every known type reaches whatever adapter the context has
 * registered for it, such as ExtendedKeyUsageGsonAdapter. A miss, or a decoder that throws, leaves
 * the value as spaced hex of its encoded bytes.
 */
package com.garvozo.ignition.gateway.ssl;

import com.google.common.io.BaseEncoding;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

/**
 * Serializes a certificate's extensions as an object keyed by extension name ("subjectAltName",
 * "keyUsage", ...; the dotted OID for unknown ones). Each entry has "critical" and "value": known
 * extensions are decoded and serialized through the context's adapters for their types, unknown
 * ones are given as the hex of their encoded value.
 */
class ExtensionsGsonAdapter implements JsonSerializer<Extensions> {

    /**
     * One table entry: the JSON key used for an extension, and the function that turns its parsed
     * value into JSON through the context.
     */
    private record Known(String name, BiFunction<Extension, JsonSerializationContext, JsonElement> decoder) {}

    /**
     * Filled once in the static block and only read afterwards. Lookups go by extension OID, so
     * the order of insertion has no effect on the output.
     */
    private static final Map<ASN1ObjectIdentifier, Known> KNOWN = new LinkedHashMap<>();

    static {
        KNOWN.put(Extension.subjectAlternativeName, new Known("subjectAltName",
            (e, c) -> c.serialize(GeneralNames.getInstance(e.getParsedValue()), GeneralNames.class)));
        KNOWN.put(Extension.issuerAlternativeName, new Known("issuerAltName",
            (e, c) -> c.serialize(GeneralNames.getInstance(e.getParsedValue()), GeneralNames.class)));
        KNOWN.put(Extension.keyUsage, new Known("keyUsage",
            (e, c) -> c.serialize(KeyUsage.getInstance(e.getParsedValue()), KeyUsage.class)));
        KNOWN.put(Extension.extendedKeyUsage, new Known("extendedKeyUsage",
            (e, c) -> c.serialize(ExtendedKeyUsage.getInstance(e.getParsedValue()), ExtendedKeyUsage.class)));
        KNOWN.put(Extension.subjectKeyIdentifier, new Known("subjectKeyIdentifier",
            (e, c) -> c.serialize(SubjectKeyIdentifier.getInstance(e.getParsedValue()), SubjectKeyIdentifier.class)));
        KNOWN.put(Extension.authorityKeyIdentifier, new Known("authorityKeyIdentifier",
            (e, c) -> c.serialize(AuthorityKeyIdentifier.getInstance(e.getParsedValue()), AuthorityKeyIdentifier.class)));
        KNOWN.put(Extension.basicConstraints, new Known("basicConstraints",
            (e, c) -> c.serialize(BasicConstraints.getInstance(e.getParsedValue()), BasicConstraints.class)));
        KNOWN.put(Extension.certificatePolicies, new Known("certificatePolicies",
            (e, c) -> c.serialize(CertificatePolicies.getInstance(e.getParsedValue()), CertificatePolicies.class)));
        KNOWN.put(Extension.cRLDistributionPoints, new Known("crlDistributionPoints",
            (e, c) -> c.serialize(CRLDistPoint.getInstance(e.getParsedValue()), CRLDistPoint.class)));
        KNOWN.put(Extension.authorityInfoAccess, new Known("authorityInfoAccess",
            (e, c) -> c.serialize(AuthorityInformationAccess.getInstance(e.getParsedValue()), AuthorityInformationAccess.class)));
    }

    @Override
    public JsonElement serialize(Extensions extensions, Type type, JsonSerializationContext context) {
        // A null Extensions object, such as one from a certificate without extensions, serializes
        // as JSON null rather than an empty object.
        if (extensions == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject jsonObject = new JsonObject();
        // Output keys follow the certificate's own extension order. A known extension is keyed by
        // its short name, for example "keyUsage", and an unknown one by its dotted OID.
        for (ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
            Extension extension = extensions.getExtension(oid);
            Known known = KNOWN.get(oid);

            JsonElement value;
            // The try also covers the hex branch. Any RuntimeException from getInstance or from a
            // nested adapter is caught, so one undecodable value doesn't make the whole extensions
            // object fail.
            try {
                value = known != null
                    ? known.decoder().apply(extension, context)
                    : new JsonPrimitive(hex(extension));
            } catch (RuntimeException e) {
                // a malformed value is still shown, undecoded
                value = new JsonPrimitive(hex(extension));
            }

            JsonObject entry = new JsonObject();
            // Each entry always carries the dotted OID, the critical flag and the value, even when
            // the entry key is already the short name.
            entry.addProperty("oid", oid.getId());
            entry.addProperty("critical", extension.isCritical());
            entry.add("value", value);
            jsonObject.add(known != null ? known.name() : oid.getId(), entry);
        }
        return jsonObject;
    }

    /**
     * Guava's base16 encodes the DER bytes inside the extension's OCTET STRING in upper-case hex,
     * with a space after every two characters. For example, the bytes 0x30 0x03 become "30 03".
     */
    private static String hex(Extension extension) {
        return BaseEncoding.base16().withSeparator(" ", 2).encode(extension.getExtnValue().getOctets());
    }
}
