/*
 * Holds the result of a leased activation exchange: the client and server nonces echoed back, a
 * server-assigned id, epoch-millisecond timestamps for issue, start, expiry and next check, and an
 * ordered list of licenses, each with name/value details. The nested GsonAdapter classes turn each
 * level into a JSON object and back. The top-level adapter passes each license element through the
 * serialization context, so whatever adapter that context has registered for License and Detail
 * handles the inner levels. checkValidity tests a clock's instant against the nbf/exp window, and
 * getLicenseDetails converts the licenses into the common LicenseDetails form. Wrapper pairs
 * either a response or an error with a request id.
 */
package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseDetailsImpl;
import com.garvozo.ignition.common.licensing.LicenseRestriction;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.gson.LeasedActivationGson;

import java.lang.reflect.Type;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ActivationResponse {

    /*
     * The original client nonce; can correlate with activation request.
     */
    private final String clientNonce;

    /*
     * The original server nonce; can correlate with activation request.
     */
    private final String serverNonce;

    /*
     * A server-assigned ID for this gateway.
     */
    private final String sid;

    /*
     * The timestamp (epoch millis) at which this activation artifact was generated.
     */
    private final long iat;

    /*
     * The timestamp (epoch millis) before which this activation artifact is not yet valid.
     */
    private final long nbf;

    /*
     * The timestamp (epoch millis) after which this activation artifact is considered to be invalid.
     */
    private final long exp;

    /*
     * A timestamp indicating the recommended time at which the gateway should check with the server for
     * new activation artifacts.
     */
    private final long nextCheck;

    /*
     * The licenses included in this activation artifact. May be empty.
     */
    private final List<License> licenses;


    /**
     * Performs no validation: nulls, an nbf later than exp, or a nextCheck outside the window are
     * all stored as given. The deserializer below runs checkRequiredProperties on all eight names
     * before it calls this.
     */
    public ActivationResponse(
        String clientNonce,
        String serverNonce,
        String sid,
        long iat, long nbf, long exp,
        long nextCheck,
        List<License> licenses
    ) {
        this.clientNonce = clientNonce;
        this.serverNonce = serverNonce;
        this.sid = sid;
        this.iat = iat;
        this.nbf = nbf;
        this.exp = exp;
        this.nextCheck = nextCheck;
        // The list is kept by reference, not copied, so a caller that later changes the list it
        // passed in also changes what equals, hashCode and the getters see.
        this.licenses = licenses;
    }

    public String getClientNonce() {
        return clientNonce;
    }

    public String getServerNonce() {
        return serverNonce;
    }

    public String getSid() {
        return sid;
    }

    public long getIat() {
        return iat;
    }

    public long getNbf() {
        return nbf;
    }

    public long getExp() {
        return exp;
    }

    public long getNextCheck() {
        return nextCheck;
    }

    /**
     * Returns a read-only view: callers cannot add or remove licenses through it, but the view
     * still reflects changes made to the list passed to the constructor.
     */
    public List<License> getLicenses() {
        return Collections.unmodifiableList(licenses);
    }


    /**
     * Builds a new list on each call. Each License becomes a LicenseDetailsImpl with the same id
     * and version, and each of its Details becomes a LicenseRestriction with the same name and
     * value. Both levels keep the response's order and are unmodifiable. A response with no
     * licenses yields an empty collection.
     */
    public Collection<LicenseDetails> getLicenseDetails() {
        return licenses.stream()
            .map(license ->
                new LicenseDetailsImpl(
                    license.getId(),
                    license.getVersion(),
                    license.getDetails().stream()
                        .map(detail -> new LicenseRestriction(detail.getName(), detail.getValue()))
                        .collect(Collectors.toUnmodifiableList())
                )
            )
            .collect(Collectors.toUnmodifiableList());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain ActivationResponse, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        ActivationResponse that = (ActivationResponse) o;
        // The long fields are boxed by Objects.equals, which gives the same result as ==. The
        // licenses compare through List.equals, so order matters and each element is compared by
        // License.equals.
        return
            Objects.equals(clientNonce, that.clientNonce) &&
                Objects.equals(serverNonce, that.serverNonce) &&
                Objects.equals(sid, that.sid) &&
                Objects.equals(iat, that.iat) &&
                Objects.equals(nbf, that.nbf) &&
                Objects.equals(exp, that.exp) &&
                Objects.equals(nextCheck, that.nextCheck) &&
                Objects.equals(licenses, that.licenses);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal responses always have equal
        // hashes.
        return Objects.hash(clientNonce, serverNonce, sid, iat, nbf, exp, nextCheck, licenses);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("clientNonce", clientNonce)
            .append("serverNonce", serverNonce)
            .append("sid", sid)
            .append("iat", iat)
            .append("nbf", nbf)
            .append("exp", exp)
            .append("nextCheck", nextCheck)
            .append("licenses", licenses)
            .toString();
    }


    /**
     * One licensed item: a string id, an integer version and an ordered list of details. Like the
     * outer class, it stores the details list it is given without copying it.
     */
    public static class License {

        private final String id;
        private final int version;
        private final List<Detail> details;


        public License(String id, int version, List<Detail> details) {
            this.id = id;
            this.version = version;
            this.details = details;
        }

        public String getId() {
            return id;
        }

        public int getVersion() {
            return version;
        }

        public List<Detail> getDetails() {
            // Read-only view over the stored list; it still reflects later changes to the list
            // passed to the constructor.
            return Collections.unmodifiableList(details);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            License license = (License) o;
            // Details compare through List.equals, so two licenses holding the same details in a
            // different order are not equal.
            return Objects.equals(id, license.id) &&
                Objects.equals(version, license.version) &&
                Objects.equals(details, license.details);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, version, details);
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                .append("id", id)
                .append("version", version)
                .append("details", details)
                .toString();
        }

        /**
         * Maps a License to a JSON object with id, version and details members, and back. Each
         * element of details is delegated to the context under the Detail type rather than built
         * here.
         */
        public static class GsonAdapter
            implements JsonSerializer<License>, JsonDeserializer<License> {

            private static final String ID = "id";
            private static final String VERSION = "version";
            private static final String DETAILS = "details";

            @Override
            public License deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                JsonObject jsonObject = json.getAsJsonObject();

                // The required-property check runs for all three names before any value is read,
                // so the get calls below are reached only after it has run.
                LeasedActivationGson.checkRequiredProperties(jsonObject, ID, VERSION, DETAILS);

                String id = jsonObject.get(ID).getAsString();
                int version = jsonObject.get(VERSION).getAsInt();

                List<Detail> details = new ArrayList<>();

                // getAsJsonArray casts the member, so a details value that is a JSON object or
                // string fails here rather than later.
                JsonArray jsonArray = jsonObject.getAsJsonArray(DETAILS);
                for (JsonElement element : jsonArray) {
                    // Going through the context instead of calling Detail.GsonAdapter directly
                    // lets whatever adapter is registered for Detail.class decode each element.
                    Detail detail = context.deserialize(element, Detail.class);

                    // Elements are appended in array order, and License.equals depends on that
                    // order. An empty array yields a License with no details.
                    details.add(detail);
                }

                return new License(id, version, details);
            }

            @Override
            public JsonElement serialize(License src, Type typeOfSrc, JsonSerializationContext context) {
                String id = src.getId();
                int version = src.getVersion();
                // The three-argument collect builds one JsonArray in stream order. addAll would
                // only merge partial arrays from a parallel stream, and this stream is sequential.
                JsonArray details = src.getDetails().stream()
                    .map(detail -> context.serialize(detail, Detail.class))
                    .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);

                JsonObject jsonObject = new JsonObject();

                // Uses the same constants the deserializer reads, so both directions agree on the
                // property names.
                jsonObject.addProperty(ID, id);
                jsonObject.addProperty(VERSION, version);
                jsonObject.add(DETAILS, details);

                return jsonObject;
            }
        }


        /**
         * A single name/value string pair, carried through JSON unchanged and compared on both
         * fields.
         */
        public static class Detail {

            private final String name;
            private final String value;

            public Detail(String name, String value) {
                this.name = name;
                this.value = value;
            }

            public String getName() {
                return name;
            }

            public String getValue() {
                return value;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Detail detail = (Detail) o;
                return Objects.equals(name, detail.name) &&
                    Objects.equals(value, detail.value);
            }

            @Override
            public int hashCode() {
                return Objects.hash(name, value);
            }

            @Override
            public String toString() {
                return new ToStringBuilder(this)
                    .append("name", name)
                    .append("value", value)
                    .toString();
            }

            public static class GsonAdapter
                implements JsonSerializer<Detail>, JsonDeserializer<Detail> {

                private static final String NAME = "name";
                private static final String VALUE = "value";

                @Override
                public Detail deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                    JsonObject jsonObject = json.getAsJsonObject();

                    LeasedActivationGson.checkRequiredProperties(jsonObject, NAME, VALUE);

                    // getAsString on a JSON number returns its text, so a member written as 5 with
                    // no quotes is read as the string "5".
                    String name = jsonObject.get(NAME).getAsString();
                    String value = jsonObject.get(VALUE).getAsString();

                    return new Detail(name, value);
                }

                @Override
                public JsonElement serialize(Detail src, Type typeOfSrc, JsonSerializationContext context) {
                    String name = src.getName();
                    String value = src.getValue();

                    JsonObject jsonObject = new JsonObject();

                    jsonObject.addProperty(NAME, name);
                    jsonObject.addProperty(VALUE, value);

                    return jsonObject;
                }
            }

        }

    }


    /**
     * Widens the validity window by the skew on both sides and throws a plain Exception when the
     * clock's instant falls outside it. isBefore and isAfter are strict, so an instant exactly on
     * a widened bound still passes. Example: nbf 10:00:00, exp 11:00:00 and a 30 s skew accept
     * 09:59:30 through 11:00:30, so 09:59:40 passes and 11:00:31 fails. A negative skew narrows
     * the window instead of widening it.
     */
    public void checkValidity(Clock clock, Duration permissibleClockSkew) throws Exception {
        // Reading time from the supplied Clock rather than the system clock means a fixed clock
        // gives repeatable results.
        Instant now = Instant.now(clock);

        // The local nbf shadows the field and holds the widened bound, so the exception message
        // reports the adjusted instant, not the raw timestamp.
        Instant nbf = Instant.ofEpochMilli(getNbf()).minus(permissibleClockSkew);

        // The start bound is checked first. If the widened window is inverted, so that both checks
        // would fail, the not-yet-valid message is the one thrown.
        if (now.isBefore(nbf)) {
            throw new Exception(String.format("Not yet valid (now='%s', nbf='%s'", now, nbf));
        }

        Instant exp = Instant.ofEpochMilli(getExp()).plus(permissibleClockSkew);

        if (now.isAfter(exp)) {
            throw new Exception(String.format("Expired (now='%s', exp='%s'", now, exp));
        }
    }


    /**
     * Maps the response to a flat JSON object with eight members named like the fields. Each
     * license is delegated to the context under the License type.
     */
    public static class GsonAdapter
        implements JsonSerializer<ActivationResponse>, JsonDeserializer<ActivationResponse> {

        private static final String CLIENT_NONCE = "clientNonce";
        private static final String SERVER_NONCE = "serverNonce";
        private static final String SID = "sid";
        private static final String IAT = "iat";
        private static final String NBF = "nbf";
        private static final String EXP = "exp";
        private static final String NEXT_CHECK = "nextCheck";
        private static final String LICENSES = "licenses";

        @Override
        public ActivationResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();

            // All eight names are checked before any value is read, including licenses, which must
            // be present even when it is empty.
            LeasedActivationGson.checkRequiredProperties(jsonObject,
                CLIENT_NONCE,
                SERVER_NONCE,
                SID,
                IAT,
                NBF, EXP,
                NEXT_CHECK,
                LICENSES);

            String clientNonce = jsonObject.get(CLIENT_NONCE).getAsString();
            String serverNonce = jsonObject.get(SERVER_NONCE).getAsString();
            String sid = jsonObject.get(SID).getAsString();
            // The four timestamps are read as longs and kept as epoch milliseconds. No ordering
            // between iat, nbf, exp and nextCheck is enforced here.
            long iat = jsonObject.get(IAT).getAsLong();
            long nbf = jsonObject.get(NBF).getAsLong();
            long exp = jsonObject.get(EXP).getAsLong();
            long nextCheck = jsonObject.get(NEXT_CHECK).getAsLong();

            List<License> licenses = new ArrayList<>();

            JsonArray jsonArray = jsonObject.getAsJsonArray(LICENSES);
            for (JsonElement element : jsonArray) {
                // Delegating to the context lets the adapter registered for License.class decode
                // each element, including its nested details.
                License license = context.deserialize(element, License.class);

                // Licenses are appended in array order. An empty array produces a response whose
                // getLicenseDetails is an empty collection.
                licenses.add(license);
            }

            return new ActivationResponse(
                clientNonce,
                serverNonce,
                sid,
                iat,
                nbf,
                exp,
                nextCheck,
                licenses);
        }

        @Override
        public JsonObject serialize(ActivationResponse src, Type typeOfSrc, JsonSerializationContext context) {
            String clientNonce = src.getClientNonce();
            String serverNonce = src.getServerNonce();
            String sid = src.getSid();
            long iat = src.getIat();
            long nbf = src.getNbf();
            long exp = src.getExp();
            long nextCheck = src.getNextCheck();
            // Reads through the read-only view, sequentially and in list order, so the JSON array
            // matches the order getLicenses reports.
            JsonArray licenses = src.getLicenses().stream()
                .map(license -> context.serialize(license, License.class))
                .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);

            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty(CLIENT_NONCE, clientNonce);
            jsonObject.addProperty(SERVER_NONCE, serverNonce);
            jsonObject.addProperty(SID, sid);
            jsonObject.addProperty(IAT, iat);
            jsonObject.addProperty(NBF, nbf);
            jsonObject.addProperty(EXP, exp);
            jsonObject.addProperty(NEXT_CHECK, nextCheck);
            jsonObject.add(LICENSES, licenses);

            return jsonObject;
        }

    }


    /**
     * Wraps either a successful activation response or an error response, together with the request ID.
     */
    public interface Wrapper extends ResponseWrapper<ActivationResponse> {

        class Success extends ResponseWrapper.Success<ActivationResponse>
            implements Wrapper {

            /**
             * The private constructor forces creation through of, which returns the
             * Wrapper-specific Success type.
             */
            private Success(String requestId, ActivationResponse activationResponse) {
                super(requestId, activationResponse);
            }

            public static Wrapper.Success of(String requestId, ActivationResponse activationResponse) {
                return new Wrapper.Success(requestId, activationResponse);
            }

        }

        class Error extends ResponseWrapper.Error<ActivationResponse>
            implements Wrapper {

            /**
             * The constructor is private for the same reason as in Success; callers use of.
             */
            private Error(String requestId, ErrorResponse errorResponse) {
                super(requestId, errorResponse);
            }

            public static Wrapper.Error of(String requestId, ErrorResponse errorResponse) {
                return new Wrapper.Error(requestId, errorResponse);
            }

        }

        /**
         * Supplies the generic ResponseWrapper adapter with the concrete payload class and with
         * factories for the two wrapper kinds. The two createResponseWrapper overloads only widen
         * Success or Error to Wrapper, which works because both already implement it.
         */
        class GsonAdapter extends ResponseWrapper.GsonAdapter<
            ActivationResponse,
            Wrapper,
            Success,
            Error> {

            @Override
            protected Class<ActivationResponse> getSuccessResponseType() {
                return ActivationResponse.class;
            }

            @Override
            protected Success createSuccessResponseWrapper(
                String requestId,
                ActivationResponse successResponse) {

                return Success.of(requestId, successResponse);
            }

            @Override
            protected Error createErrorResponseWrapper(String requestId, ErrorResponse errorResponse) {
                return Error.of(requestId, errorResponse);
            }

            @Override
            protected Wrapper createResponseWrapper(Success successResponseWrapper) {
                return successResponseWrapper;
            }

            @Override
            protected Wrapper createResponseWrapper(Error errorResponseWrapper) {
                return errorResponseWrapper;
            }
        }

    }

}
