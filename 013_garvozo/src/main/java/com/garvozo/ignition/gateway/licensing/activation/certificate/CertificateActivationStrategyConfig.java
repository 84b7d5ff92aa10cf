/*
 * Turns a JSON activation document into a config holding a validity window, one customer CA
 * certificate, a maximum certificate duration and per-module license details. The outer
 * GsonAdapter checks required keys at three levels (root, "spec", "validityDetails") before
 * reading each value. It hands each "licenseDetails" array element back to the Gson context as a
 * LicenseDetail. The config keeps license details in its own nested record types and converts them
 * to the common LicenseDetails and LicenseRestriction types on each getLicenseDetails call. equals
 * and hashCode go through the getters, so they compare and hash copies and converted lists rather
 * than the raw fields.
 */
package com.garvozo.ignition.gateway.licensing.activation.certificate;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseDetailsImpl;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.licensing.activation.certificate.gson.CertificateActivationGson;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class CertificateActivationStrategyConfig {
    /**
     * Raw "metadata" object from the root of the document; getMetadata hands out a deep copy so
     * callers cannot change this stored tree.
     */
    private final JsonObject metadata;
    private final Date notValidBeforeDate;
    private final Date notValidAfterDate;
    private final X509Certificate customerCACert;
    /**
     * Read from an ISO-8601 duration string, e.g. "P30D" parses to 30 days.
     */
    private final Duration certificateMaxDuration;
    /**
     * Stored in this file's own LicenseDetail form; getLicenseDetails converts it on every call
     * instead of caching a converted list.
     */
    private final List<LicenseDetail> licenseDetails;

    public CertificateActivationStrategyConfig(JsonObject metadata, Date notValidBeforeDate, Date notValidAfterDate, X509Certificate customerCACert, Duration certificateMaxDuration, List<LicenseDetail> licenseDetails) {
        this.metadata = metadata;
        this.notValidBeforeDate = notValidBeforeDate;
        this.notValidAfterDate = notValidAfterDate;
        this.customerCACert = customerCACert;
        this.certificateMaxDuration = certificateMaxDuration;
        this.licenseDetails = licenseDetails;
    }

    public JsonObject getMetadata() {
        return metadata.deepCopy();
    }

    public Date getNotValidBeforeDate() {
        return notValidBeforeDate;
    }
    public Date getNotValidAfterDate() {
        return notValidAfterDate;
    }

    public X509Certificate getCustomerCACert() {
        return customerCACert;
    }

    public Duration getCertificateMaxDuration() {
        return certificateMaxDuration;
    }

    /**
     * Builds a new list on each call, keeping the stored order: each LicenseDetail becomes a
     * LicenseDetailsImpl with the same module id and version, and each of its restrictions becomes
     * a common LicenseRestriction with the same name and value; Stream.toList returns unmodifiable
     * lists.
     */
    public List<LicenseDetails> getLicenseDetails() {
        return licenseDetails
                .stream()
                .map(
                        (licenseDetail) ->
                                (LicenseDetails) (new LicenseDetailsImpl(
                                        licenseDetail.moduleId(),
                                        licenseDetail.version(),
                                        licenseDetail.restrictions()
                                                .stream()
                                                .map(
                                                        (licenseRestriction) ->
                                                                new com.garvozo.ignition.common.licensing.LicenseRestriction(
                                                                        licenseRestriction.name(),
                                                                        licenseRestriction.value()
                                                                )
                                                )
                                                .toList()
                        )))
                .toList();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CertificateActivationStrategyConfig that = (CertificateActivationStrategyConfig) o;
        // Compares through the getters, so metadata is compared as deep copies and license details
        // in converted form, which rebuilds those structures on every comparison.
        return Objects.equals(getMetadata(), that.getMetadata()) && Objects.equals(getNotValidBeforeDate(), that.getNotValidBeforeDate()) && Objects.equals(getNotValidAfterDate(), that.getNotValidAfterDate()) && Objects.equals(getCustomerCACert(), that.getCustomerCACert()) && Objects.equals(getCertificateMaxDuration(), that.getCertificateMaxDuration()) && Objects.equals(getLicenseDetails(), that.getLicenseDetails());
    }

    @Override
    public int hashCode() {
        // Hashes the same six getter values that equals compares, so objects that are equal
        // produce the same hash.
        return Objects.hash(getMetadata(), getNotValidBeforeDate(), getNotValidAfterDate(), getCustomerCACert(), getCertificateMaxDuration(), getLicenseDetails());
    }

    /**
     * Only moduleId is checked for null; version has no range check and restrictions may be any
     * list, including an empty one.
     */
    public record LicenseDetail(String moduleId, int version, List<LicenseDetail.LicenseRestriction> restrictions) {
        public LicenseDetail {
            if (moduleId == null) {
                throw new IllegalArgumentException("Module id may not be null.");
            }
        }

        public static class GsonAdapter implements JsonSerializer<LicenseDetail>, JsonDeserializer<LicenseDetail> {
            private static final String MODULE_ID = "moduleId";
            private static final String VERSION = "version";
            private static final String RESTRICTIONS = "restrictions";

            @Override
            public LicenseDetail deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) {
                var jsonObject = json.getAsJsonObject();
                // Only "moduleId" is required; "version" and "restrictions" may be absent.
                CertificateActivationGson.checkRequiredProperties(jsonObject, MODULE_ID);
                var moduleId = jsonObject.get(MODULE_ID).getAsString();
                var version = Optional.ofNullable(jsonObject.get(VERSION)).map(JsonElement::getAsInt);
                var restrictions = new ArrayList<LicenseRestriction>();
                // "restrictions" is read as an object whose keys are names and whose values are
                // strings, e.g. {"site":"A"} gives LicenseRestriction("site", "A"); when absent,
                // the list stays empty.
                var restrictionsJson = Optional.ofNullable(jsonObject.getAsJsonObject(RESTRICTIONS));
                restrictionsJson.ifPresent(j -> j.entrySet().forEach(entry -> restrictions.add(new LicenseRestriction(entry.getKey(), entry.getValue().getAsString()))));
                // A missing version is treated as Integer.MAX_VALUE
                return new LicenseDetail(moduleId, version.orElse(Integer.MAX_VALUE), restrictions);
            }

            @Override
            public JsonElement serialize(LicenseDetail licenseDetail, Type type, JsonSerializationContext jsonSerializationContext) {
                // Always writes "version" and "restrictions", so a detail read without a version
                // is written back with 2147483647, and an empty restriction list is written as {}.
                var jsonObject = new JsonObject();
                jsonObject.addProperty(MODULE_ID, licenseDetail.moduleId());
                jsonObject.addProperty(VERSION, licenseDetail.version());
                var restrictions = new JsonObject();
                licenseDetail.restrictions().forEach(restriction -> restrictions.addProperty(restriction.name(), restriction.value()));
                jsonObject.add(RESTRICTIONS, restrictions);
                return jsonObject;
            }
        }

        /**
         * Only the name is checked; a null value is accepted.
         */
        public record LicenseRestriction(String name, String value) {
            public LicenseRestriction {
                if (name == null) {
                    throw new IllegalArgumentException("Name may not be null.");
                }
            }
        }
    }

    /**
     * Deserializes only; this adapter has no serialize counterpart.
     */
    public static class GsonAdapter implements JsonDeserializer<CertificateActivationStrategyConfig> {
        private static final String METADATA = "metadata";
        private static final String SPEC = "spec";
        private static final String CUSTOMER_CA_CERT = "customerCACert";
        private static final String VALIDITY_DETAILS = "validityDetails";
        private static final String NOTVALIDBEFORE_DATE = "notValidBefore";
        private static final String NOTVALIDAFTER_DATE = "notValidAfter";
        private static final String CERTIFICATE_MAX_DURATION = "certificateMaxDuration";
        private static final String LICENSE_DETAILS = "licenseDetails";

        @Override
        public CertificateActivationStrategyConfig deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            var rootObject = jsonElement.getAsJsonObject();

            // Both "spec" and "metadata" must be present before either is read; "metadata" must be
            // a JSON object.
            CertificateActivationGson.checkRequiredProperties(rootObject, SPEC, METADATA);

            var metadata = rootObject.getAsJsonObject(METADATA);

            var specObject = rootObject.getAsJsonObject(SPEC);

            // Required keys under "spec"; the date and duration keys are checked one level deeper,
            // under "validityDetails".
            CertificateActivationGson.checkRequiredProperties(specObject, CUSTOMER_CA_CERT, VALIDITY_DETAILS, LICENSE_DETAILS);

            var validityDetailsObject = specObject.getAsJsonObject(VALIDITY_DETAILS);

            CertificateActivationGson.checkRequiredProperties(validityDetailsObject, NOTVALIDBEFORE_DATE, NOTVALIDAFTER_DATE, CERTIFICATE_MAX_DURATION);

            // Both bounds must be ISO-8601 instants such as "...T00:00:00Z"; Instant.parse raises
            // DateTimeParseException for any other form, not JsonParseException.
            var notValidBeforeDate = Date.from(Instant.parse(validityDetailsObject.get(NOTVALIDBEFORE_DATE).getAsString()));
            var notValidAfterDate = Date.from(Instant.parse(validityDetailsObject.get(NOTVALIDAFTER_DATE).getAsString()));
            X509Certificate customerCACert;

            try {
                // The certificate text is turned into UTF-8 bytes before parsing; zero
                // certificates or more than one are rejected, so the config holds exactly one CA.
                var customerCACerts = SecurityUtils.parseX509Certificates(specObject.get(CUSTOMER_CA_CERT).getAsString().getBytes(StandardCharsets.UTF_8));
                if (customerCACerts.size() != 1) {
                    throw new JsonParseException("Expected exactly one customer CA certificate.");
                }
                customerCACert = customerCACerts.get(0);
            } catch (CertificateException e) {
                // Parse failures are wrapped so callers see a single JsonParseException type for a
                // bad certificate.
                throw new JsonParseException("Failed to parse customer CA certificate.", e);
            }

            // Same ISO-8601 duration rule as the field: "PT12H" parses to 12 hours, and malformed
            // text raises DateTimeParseException.
            var certificateMaxDuration = Duration.parse(validityDetailsObject.get(CERTIFICATE_MAX_DURATION).getAsString());

            var licenseDetails = new ArrayList<LicenseDetail>();
            // Each element goes through the context as LicenseDetail.class, so whichever adapter
            // the context has registered for that type does the parsing; an empty array gives an
            // empty list.
            specObject
                    .getAsJsonArray(LICENSE_DETAILS)
                    .forEach(jsonElement1 -> licenseDetails.add(context.deserialize(jsonElement1, LicenseDetail.class)));
            return new CertificateActivationStrategyConfig(metadata, notValidBeforeDate, notValidAfterDate, customerCACert, certificateMaxDuration, licenseDetails);
        }
    }
}
