/*
 * Converts X509 certificates to and from JSON. Serializing writes the PEM text under "pem", plus
 * readable copies of the subject, issuer, serial number, version, signature algorithm, validity
 * bounds, signature, extensions and SHA-1 and SHA-256 fingerprints. Deserializing reads only "pem"
 * and ignores every other property. Subject, issuer and extensions are handed back to the
 * serialization context, so their shape comes from whatever serializers the same Gson setup holds
 * for X500Principal and Extensions.
 */
package com.garvozo.ignition.gateway.ssl;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Dumps to structured data, including PEM of the encoded certificate. Deserializing reads the certificate back from the PEM.
 *
 * <p>This also conveniently exposes some X509 fields as properties so that you don't have to sift through the pem to figure out what the values
 * are, or have a third party tool to figure out what the values are.
 */
@SuppressWarnings({"DuplicatedCode", "PackageVisibleField"})
class X509CertificateGsonAdapter implements JsonDeserializer<X509Certificate>, JsonSerializer<X509Certificate> {

    @Override
    public X509Certificate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        // Only the "pem" member is used to rebuild the certificate, and its text is encoded as
        // UTF-8 bytes before decoding.
        String pemString = jsonObject.get("pem").getAsString();
        try {
            return CertificateUtil.decodeCertificate(pemString.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Every decode failure, checked or not, reaches the caller wrapped in a plain
            // RuntimeException rather than a JsonParseException.
            throw new RuntimeException(e);
        }

    }

    @Override
    public JsonElement serialize(X509Certificate src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject jsonObject = new JsonObject();

        String pem;

        try {
            pem = PemUtil.serializeToPem(src);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        jsonObject.addProperty("pem", pem);

        X500Principal subjectDn = src.getSubjectX500Principal();
        // The context dispatches on the principal's type, so the subject object takes the
        // per-attribute array layout when the X500Principal serializer is registered.
        JsonElement subject = context.serialize(subjectDn);
        jsonObject.add("subject", subject);

        X500Principal issuerDn = src.getIssuerX500Principal();
        JsonElement issuer = context.serialize(issuerDn);
        jsonObject.add("issuer", issuer);

        BigInteger serialNumber = src.getSerialNumber();
        // toByteArray gives two's-complement bytes, so a serial whose high bit is set gains a
        // leading zero byte; serial 255 becomes "00 FF", with a space after every two hex digits.
        jsonObject.addProperty("serialNumber", BaseEncoding.base16().withSeparator(" ", 2).encode(serialNumber.toByteArray()));

        // v3 for X509 v3 certs.
        int version = src.getVersion();
        jsonObject.addProperty("version", version);

        String sigAlgName = src.getSigAlgName();
        jsonObject.addProperty("sigAlg", sigAlgName);

        String sigAlgOid = src.getSigAlgOID();
        jsonObject.addProperty("sigAlgOid", sigAlgOid);

        long nbf = src.getNotBefore().getTime();
        // Validity bounds are stored as epoch milliseconds, not as formatted dates.
        jsonObject.addProperty("nbf", nbf);

        long exp = src.getNotAfter().getTime();
        jsonObject.addProperty("exp", exp);

        JcaX509CertificateHolder holder;

        try {
            // The holder serves only to reach the parsed Extensions, and its encoding failure is
            // rethrown unchecked.
            holder = new JcaX509CertificateHolder(src);
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }

        byte[] signature = src.getSignature();
        jsonObject.addProperty("signature", BaseEncoding.base16().withSeparator(" ", 2).encode(signature));

        Extensions extensions = holder.getExtensions();
        jsonObject.add("extensions", context.serialize(extensions, Extensions.class));

        byte[] encoded;
        try {
            // Unlike the earlier encoding failures, this one is swallowed: encoded stays null and
            // both fingerprint properties are left out of the object.
            encoded = src.getEncoded();
        } catch (CertificateEncodingException ignore) {
            encoded = null;
        }

        // Fingerprints hash the DER encoding and are written as uppercase hex with a space between
        // bytes, so SHA-1 gives 20 byte pairs and SHA-256 gives 32.
        Optional.ofNullable(encoded)
                .map(Hashing.sha1()::hashBytes)
                .map(HashCode::asBytes)
                .map(BaseEncoding.base16().withSeparator(" ", 2)::encode)
                .ifPresent(fingerprint -> jsonObject.addProperty("sha1Fingerprint", fingerprint));

        Optional.ofNullable(encoded)
                .map(Hashing.sha256()::hashBytes)
                .map(HashCode::asBytes)
                .map(BaseEncoding.base16().withSeparator(" ", 2)::encode)
                .ifPresent(fingerprint -> jsonObject.addProperty("sha256Fingerprint", fingerprint));

        return jsonObject;
    }
}
