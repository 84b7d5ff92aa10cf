/*
 * Models the outcome of a handshake as exactly one of two immutable variants: a successful result
 * carrying node, project and authentication details, or an error carrying a code and optional
 * details. Callers test isSuccess and then call the matching accessor, since the other accessor
 * throws. Success values are built through a Builder whose private constructor rejects missing
 * required fields. The nested GsonAdapter converts either variant to and from a JSON envelope with
 * a boolean "success" key and a "data" object whose layout depends on that flag.
 */
package com.garvozo.ignition.common.messages;

import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The sealed permits clause limits subclasses to Success and Error, so code that checks isSuccess
 * covers every possible instance.
 */
public sealed abstract class HandshakeResponse permits HandshakeResponse.Success, HandshakeResponse.Error {

    /**
     * Tells callers which accessor is valid: true means getAsSuccess returns this object, false
     * means getAsError does.
     */
    public abstract boolean isSuccess();

    /**
     * Each variant returns itself from its own accessor and throws UnsupportedOperationException
     * from the other, so check isSuccess first.
     */
    public abstract Success getAsSuccess();

    public abstract Error getAsError();

    /**
     * Immutable success result; addresses and the authenticated user may be absent, and every
     * other field is guaranteed non-null once construction succeeds.
     */
    public static final class Success extends HandshakeResponse {

        private final String timeZoneId;
        private final NodeRole nodeRole;
        private final ActivityLevel activityLevel;
        private final ProjectState projectState;
        private final boolean autoDetectPublicAddress;
        private final HttpURL masterAddress;
        private final HttpURL backupAddress;
        private final boolean authenticationRequired;
        private final AuthenticationStrategy authenticationStrategy;
        /**
         * Null when the handshake produced no authenticated user; exposed only through an Optional
         * getter.
         */
        private final @Nullable AuthenticatedUser authenticatedUser;
        private final boolean authorized;

        /**
         * Boolean parameters are boxed so that an unset Builder field (null) reaches the named
         * requireNonNull checks, instead of failing with an unlabeled unboxing error before the
         * body runs.
         */
        private Success(
                String timeZoneId,
                NodeRole nodeRole,
                ActivityLevel activityLevel,
                ProjectState projectState,
                Boolean autoDetectPublicAddress,
                @Nullable HttpURL masterAddress,
                @Nullable HttpURL backupAddress,
                Boolean authenticationRequired,
                AuthenticationStrategy authenticationStrategy,
                @Nullable AuthenticatedUser authenticatedUser,
                Boolean authorized
        ) {
            // Each required argument is checked in declaration order, so the first missing one
            // determines the NullPointerException message, for example "nodeRole cannot be null".
            this.timeZoneId = Objects.requireNonNull(timeZoneId, "timeZoneId cannot be null");
            this.nodeRole = Objects.requireNonNull(nodeRole, "nodeRole cannot be null");
            this.activityLevel = Objects.requireNonNull(activityLevel, "activityLevel cannot be null");
            this.projectState = Objects.requireNonNull(projectState, "projectState cannot be null");
            // requireNonNull returns the Boolean, which is then unboxed into the primitive field;
            // the check therefore guarantees the unboxing cannot fail.
            this.autoDetectPublicAddress = Objects.requireNonNull(autoDetectPublicAddress, "autoDetectPublicAddress cannot be null");
            // The master and backup addresses, like authenticatedUser, are stored without a check;
            // their getters wrap them in Optional.
            this.masterAddress = masterAddress;
            this.backupAddress = backupAddress;
            this.authenticationRequired = Objects.requireNonNull(authenticationRequired, "authenticationRequired cannot be null");
            this.authenticationStrategy = Objects.requireNonNull(authenticationStrategy, "authenticationStrategy cannot be null");
            this.authenticatedUser = authenticatedUser;
            this.authorized = Objects.requireNonNull(authorized, "authorized cannot be null");
        }

        public String getTimeZoneId() {
            return timeZoneId;
        }

        public NodeRole getNodeRole() {
            return nodeRole;
        }

        public ActivityLevel getActivityLevel() {
            return activityLevel;
        }

        public ProjectState getProjectState() {
            return projectState;
        }

        public boolean isAutoDetectPublicAddress() {
            return autoDetectPublicAddress;
        }

        /**
         * Returns Optional.empty() when no master address was set; the GSON adapter also omits the
         * key in that case.
         */
        public Optional<HttpURL> getMasterAddress() {
            return Optional.ofNullable(masterAddress);
        }

        public Optional<HttpURL> getBackupAddress() {
            return Optional.ofNullable(backupAddress);
        }

        public boolean isAuthenticationRequired() {
            return authenticationRequired;
        }

        public AuthenticationStrategy getAuthenticationStrategy() {
            return authenticationStrategy;
        }

        public Optional<AuthenticatedUser> getAuthenticatedUser() {
            return Optional.ofNullable(authenticatedUser);
        }

        public boolean isAuthorized() {
            return authorized;
        }

        /**
         * Prints every field, including the authenticated user and both addresses, with null shown
         * as "null".
         */
        @Override
        public String toString() {
            return "HandshakeResponse.Success{" +
                "timeZoneId=" + timeZoneId +
                ", nodeRole=" + nodeRole +
                ", activityLevel=" + activityLevel +
                ", projectState=" + projectState +
                ", autoDetectPublicAddress=" + autoDetectPublicAddress +
                ", masterAddress=" + masterAddress +
                ", backupAddress=" + backupAddress +
                ", authenticationRequired=" + authenticationRequired +
                ", authenticationStrategy=" + authenticationStrategy +
                ", authenticatedUser=" + authenticatedUser +
                ", authorized=" + authorized +
                '}';
        }

        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public Success getAsSuccess() {
            return this;
        }

        @Override
        public Error getAsError() {
            // Throws because a Success has no error form; the message is just the simple class
            // name, "Success".
            throw new UnsupportedOperationException(getClass().getSimpleName());
        }

        /**
         * Mutable, reusable collector for Success fields: build() does not reset anything, so
         * calling it again returns another Success with the same values.
         */
        public static class Builder {

            private String timeZoneId;
            private NodeRole nodeRole;
            private ActivityLevel activityLevel;
            private ProjectState projectState;
            /**
             * Kept as boxed Boolean so that "never set" (null) is distinguishable from false and
             * is rejected by the Success constructor at build time.
             */
            private Boolean autoDetectPublicAddress;
            private HttpURL masterAddress;
            private HttpURL backupAddress;
            private Boolean authenticationRequired;
            private AuthenticationStrategy authenticationStrategy;
            private AuthenticatedUser authenticatedUser;
            private Boolean authorized;

            /**
             * Private so that instances come only from Success.builder().
             */
            private Builder() {}

            public Builder setTimeZoneId(String timeZoneId) {
                this.timeZoneId = timeZoneId;
                return this;
            }

            public Builder setNodeRole(NodeRole nodeRole) {
                this.nodeRole = nodeRole;
                return this;
            }

            public Builder setActivityLevel(ActivityLevel activityLevel) {
                this.activityLevel = activityLevel;
                return this;
            }

            public Builder setProjectState(ProjectState projectState) {
                this.projectState = projectState;
                return this;
            }

            /**
             * The primitive argument is autoboxed; once this setter is called the field can no
             * longer be null.
             */
            public Builder setAutoDetectPublicAddress(boolean autoDetectPublicAddress) {
                this.autoDetectPublicAddress = autoDetectPublicAddress;
                return this;
            }

            public Builder setMasterAddress(HttpURL masterAddress) {
                this.masterAddress = masterAddress;
                return this;
            }

            public Builder setBackupAddress(HttpURL backupAddress) {
                this.backupAddress = backupAddress;
                return this;
            }

            public Builder setAuthenticationRequired(boolean authenticationRequired) {
                this.authenticationRequired = authenticationRequired;
                return this;
            }

            public Builder setAuthenticationStrategy(AuthenticationStrategy authenticationStrategy) {
                this.authenticationStrategy = authenticationStrategy;
                return this;
            }

            /**
             * Passing null here is allowed and leaves the user absent, unlike the required
             * setters, where a null causes build() to fail.
             */
            public Builder setAuthenticatedUser(@Nullable AuthenticatedUser authenticatedUser) {
                this.authenticatedUser = authenticatedUser;
                return this;
            }

            public Builder setAuthorized(boolean authorized) {
                this.authorized = authorized;
                return this;
            }

            /**
             * Performs no validation of its own; the Success constructor throws
             * NullPointerException for any required field left unset, for example timeZoneId when
             * setTimeZoneId was never called.
             */
            public Success build() {
                return new Success(
                        timeZoneId,
                        nodeRole,
                        activityLevel,
                        projectState,
                        autoDetectPublicAddress,
                        masterAddress,
                        backupAddress,
                        authenticationRequired,
                        authenticationStrategy,
                        authenticatedUser,
                        authorized
                );
            }
        }

        public static Builder builder() {
            return new Builder();
        }
    }

    /**
     * Immutable failure result: the code is always present, while the message and activity level
     * are optional.
     */
    public static final class Error extends HandshakeResponse {

        /**
         * Reason for the failure; the GSON adapter serializes it through the context, so its JSON
         * form depends on how enums are handled there.
         */
        public enum Code {
            Unknown,
            TrialExpired,
            VersionMismatch,
        }

        private final Code code;
        private final @Nullable String message;
        /**
         * Null unless the error was created with an activity level; this field is not the required
         * activity level of a Success.
         */
        private final @Nullable ActivityLevel activityLevel;

        /**
         * Private, so outside code uses the of factories; the deserializer also calls it directly
         * and is the only caller that can set both message and activity level.
         */
        private Error(Code code, @Nullable String message, @Nullable ActivityLevel activityLevel) {
            this.code = Objects.requireNonNull(code, "code cannot be null");
            this.message = message;
            this.activityLevel = activityLevel;
        }

        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public Success getAsSuccess() {
            // Throws because an Error has no success form; the message is the simple class name,
            // "Error".
            throw new UnsupportedOperationException(getClass().getSimpleName());
        }

        @Override
        public Error getAsError() {
            return this;
        }

        public Code getCode() {
            return code;
        }

        public Optional<String> getMessage() {
            return Optional.ofNullable(message);
        }

        public Optional<ActivityLevel> getActivityLevel() {
            return Optional.ofNullable(activityLevel);
        }

        @Override
        public String toString() {
            // The message is wrapped in single quotes, so an absent message prints as
            // message='null'.
            return "HandshakeResponse.Error{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", activityLevel=" + activityLevel +
                '}';
        }

        /**
         * Creates an error that has only a code; a null code is rejected by the constructor.
         */
        public static Error of(Code code) {
            return new Error(code, null, null);
        }

        /**
         * Sets the message and leaves activityLevel null.
         */
        public static Error of(Code code, String message) {
            return new Error(code, message, null);
        }

        /**
         * Sets the activity level and leaves the message null.
         */
        public static Error of(Code code, ActivityLevel activityLevel) {
            return new Error(code, null, activityLevel);
        }
    }

    /**
     * A GSON serializer and deserializer for {@link HandshakeResponse}.
     */
    public static class GsonAdapter implements JsonSerializer<HandshakeResponse>, JsonDeserializer<HandshakeResponse> {

        /**
         * Top-level envelope keys; for example, Error.of(Code.VersionMismatch, "x") with default
         * enum handling becomes {"success":false,"data":{"code":"VersionMismatch","message":"x"}}.
         */
        private static final String SUCCESS = "success";
        private static final String DATA = "data";

        /**
         * Keys inside "data" for a Success; ACTIVITY_LEVEL is reused by the Error layout, which is
         * safe because each data object holds only one variant.
         */
        private static final String TIME_ZONE_ID = "timeZoneId";
        private static final String NODE_ROLE = "nodeRole";
        private static final String ACTIVITY_LEVEL = "activityLevel";
        private static final String PROJECT_STATE = "projectState";
        private static final String AUTO_DETECT_PUBLIC_ADDRESS = "autoDetectPublicAddress";
        private static final String MASTER_ADDRESS = "masterAddress";
        private static final String BACKUP_ADDRESS = "backupAddress";
        private static final String AUTHENTICATION_REQUIRED = "authenticationRequired";
        private static final String AUTHENTICATION_STRATEGY = "authenticationStrategy";
        private static final String AUTHENTICATED_USER = "authenticatedUser";
        private static final String AUTHORIZED = "authorized";

        /**
         * Keys used only by the Error layout.
         */
        private static final String CODE = "code";
        private static final String MESSAGE = "message";

        /**
         * Reads a Success from the "data" object, treating only masterAddress, backupAddress and
         * authenticatedUser as optional; any other absent key makes get return null, and the
         * chained getAsString or getAsBoolean call then fails.
         */
        private HandshakeResponse.Success deserializeSuccess(JsonObject jsonObject, JsonDeserializationContext jsonDeserializationContext) {
            // Enum-typed and object-typed fields go through the context so that registered
            // adapters apply, while strings and booleans are read directly.
            String timeZoneId = jsonObject.get(TIME_ZONE_ID).getAsString();

            JsonElement nodeRoleJsonElement = jsonObject.get(NODE_ROLE);
            NodeRole nodeRole = jsonDeserializationContext.deserialize(nodeRoleJsonElement, NodeRole.class);

            JsonElement activityLevelJsonElement = jsonObject.get(ACTIVITY_LEVEL);
            ActivityLevel activityLevel = jsonDeserializationContext.deserialize(activityLevelJsonElement, ActivityLevel.class);

            JsonElement projectStateJsonElement = jsonObject.get(PROJECT_STATE);
            ProjectState projectState = jsonDeserializationContext.deserialize(projectStateJsonElement, ProjectState.class);

            boolean autoDetectPublicAddress = jsonObject.get(AUTO_DETECT_PUBLIC_ADDRESS).getAsBoolean();

            // Absence is decided by has(), which mirrors serializeSuccess leaving the key out when
            // the Optional is empty.
            HttpURL masterAddress;
            if (jsonObject.has(MASTER_ADDRESS)) {
                JsonElement masterAddressJsonElement = jsonObject.get(MASTER_ADDRESS);
                masterAddress = jsonDeserializationContext.deserialize(masterAddressJsonElement, HttpURL.class);
            } else {
                masterAddress = null;
            }

            HttpURL backupAddress;
            if (jsonObject.has(BACKUP_ADDRESS)) {
                JsonElement backupAddressJsonElement = jsonObject.get(BACKUP_ADDRESS);
                backupAddress = jsonDeserializationContext.deserialize(backupAddressJsonElement, HttpURL.class);
            } else {
                backupAddress = null;
            }

            boolean authenticationRequired = jsonObject.get(AUTHENTICATION_REQUIRED).getAsBoolean();

            JsonElement authenticationStrategyJsonElement = jsonObject.get(AUTHENTICATION_STRATEGY);
            AuthenticationStrategy authenticationStrategy = jsonDeserializationContext.deserialize(authenticationStrategyJsonElement, AuthenticationStrategy.class);

            AuthenticatedUser authenticatedUser;
            if (jsonObject.has(AUTHENTICATED_USER)) {
                JsonElement authenticatedUserJsonElement = jsonObject.get(AUTHENTICATED_USER);
                authenticatedUser = jsonDeserializationContext.deserialize(authenticatedUserJsonElement, AuthenticatedUser.class);
            } else {
                authenticatedUser = null;
            }

            boolean authorized = jsonObject.get(AUTHORIZED).getAsBoolean();

            // Calls the private constructor directly rather than the Builder; the same null checks
            // still reject a required value that the context decoded as null.
            return new HandshakeResponse.Success(
                timeZoneId,
                nodeRole,
                activityLevel,
                projectState,
                autoDetectPublicAddress,
                masterAddress,
                backupAddress,
                authenticationRequired,
                authenticationStrategy,
                authenticatedUser,
                authorized
            );
        }

        /**
         * Reads an Error from the "data" object; only "code" is required.
         */
        private HandshakeResponse.Error deserializeError(JsonObject jsonObject, JsonDeserializationContext jsonDeserializationContext) {
            JsonElement codeJsonElement = jsonObject.get(CODE);
            // If the context decodes the code as null, for example because the name is
            // unrecognized, the Error constructor throws NullPointerException.
            HandshakeResponse.Error.Code code = jsonDeserializationContext.deserialize(codeJsonElement, HandshakeResponse.Error.Code.class);

            // Unlike the of factories, this path can produce an Error with both a message and an
            // activity level.
            String message = jsonObject.has(MESSAGE) ? jsonObject.get(MESSAGE).getAsString() : null;

            ActivityLevel activityLevel = jsonObject.has(ACTIVITY_LEVEL)
                ? jsonDeserializationContext.deserialize(jsonObject.get(ACTIVITY_LEVEL), ActivityLevel.class)
                : null;

            return new HandshakeResponse.Error(code, message, activityLevel);
        }

        /**
         * Expects {"success": boolean, "data": object}; the flag alone decides which layout the
         * data object is read with.
         */
        @Override
        public HandshakeResponse deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            boolean success = jsonObject.get(SUCCESS).getAsBoolean();
            // Returns null when "data" is absent, and the chosen reader would then fail on its
            // first field access.
            JsonObject dataJsonObject = jsonObject.getAsJsonObject(DATA);

            // The flag must agree with the shape of "data"; a true flag on an error payload fails
            // because the success fields are missing.
            return success
                ? deserializeSuccess(dataJsonObject, jsonDeserializationContext)
                : deserializeError(dataJsonObject, jsonDeserializationContext);
        }

        /**
         * Writes a Success into a new data object, adding the three optional keys only when their
         * Optional is present, so deserializeSuccess stores null for them.
         */
        private JsonObject serializeSuccess(HandshakeResponse.Success success, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();

            String timeZoneId = success.getTimeZoneId();
            jsonObject.addProperty(TIME_ZONE_ID, timeZoneId);

            NodeRole nodeRole = success.getNodeRole();
            JsonElement nodeRoleJsonElement = jsonSerializationContext.serialize(nodeRole, NodeRole.class);
            jsonObject.add(NODE_ROLE, nodeRoleJsonElement);

            ActivityLevel activityLevel = success.getActivityLevel();
            JsonElement activityLevelJsonElement = jsonSerializationContext.serialize(activityLevel, ActivityLevel.class);
            jsonObject.add(ACTIVITY_LEVEL, activityLevelJsonElement);

            ProjectState projectState = success.getProjectState();
            JsonElement projectStateJsonElement = jsonSerializationContext.serialize(projectState, ProjectState.class);
            jsonObject.add(PROJECT_STATE, projectStateJsonElement);

            boolean autoDetectPublicAddress = success.isAutoDetectPublicAddress();
            jsonObject.addProperty(AUTO_DETECT_PUBLIC_ADDRESS, autoDetectPublicAddress);

            // No key is written when the address is absent; the reader depends on this rather than
            // on a JSON null.
            success.getMasterAddress().ifPresent(masterAddress -> {
                JsonElement masterAddressJsonElement = jsonSerializationContext.serialize(masterAddress, HttpURL.class);
                jsonObject.add(MASTER_ADDRESS, masterAddressJsonElement);
            });

            success.getBackupAddress().ifPresent(backupAddress -> {
                JsonElement backupAddressJsonElement = jsonSerializationContext.serialize(backupAddress, HttpURL.class);
                jsonObject.add(BACKUP_ADDRESS, backupAddressJsonElement);
            });

            boolean authenticationRequired = success.isAuthenticationRequired();
            jsonObject.addProperty(AUTHENTICATION_REQUIRED, authenticationRequired);

            AuthenticationStrategy authenticationStrategy = success.getAuthenticationStrategy();
            JsonElement authenticationStrategyJsonElement = jsonSerializationContext.serialize(authenticationStrategy, AuthenticationStrategy.class);
            jsonObject.add(AUTHENTICATION_STRATEGY, authenticationStrategyJsonElement);

            // Like the addresses, the authenticated user key appears only when a user is present.
            success.getAuthenticatedUser().ifPresent(authenticatedUser -> {
                JsonElement authenticatedUserJsonElement = jsonSerializationContext.serialize(authenticatedUser, AuthenticatedUser.class);
                jsonObject.add(AUTHENTICATED_USER, authenticatedUserJsonElement);
            });

            boolean authorized = success.isAuthorized();
            jsonObject.addProperty(AUTHORIZED, authorized);

            return jsonObject;
        }

        /**
         * Writes an Error into a new data object; the code is always written, and message and
         * activityLevel only when present.
         */
        private JsonObject serializeError(HandshakeResponse.Error error, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();

            HandshakeResponse.Error.Code code = error.getCode();
            JsonElement codeJsonElement = jsonSerializationContext.serialize(code, HandshakeResponse.Error.Code.class);
            jsonObject.add(CODE, codeJsonElement);

            // The message is added as a plain string property, matching the getAsString call in
            // deserializeError.
            error.getMessage().ifPresent(message -> jsonObject.addProperty(MESSAGE, message));

            error.getActivityLevel().ifPresent(activityLevel -> {
                JsonElement activityElement = jsonSerializationContext.serialize(activityLevel, ActivityLevel.class);
                jsonObject.add(ACTIVITY_LEVEL, activityElement);
            });

            return jsonObject;
        }

        /**
         * Produces the envelope that deserialize reads; the type argument is not used, so the
         * runtime variant of the response determines the output.
         */
        @Override
        public JsonElement serialize(HandshakeResponse designerHandshakeResponse, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();

            // Querying isSuccess first guarantees the matching getAs accessor is called below, so
            // neither one throws.
            boolean success = designerHandshakeResponse.isSuccess();
            jsonObject.addProperty(SUCCESS, success);

            JsonObject dataJsonObject = success
                ? serializeSuccess(designerHandshakeResponse.getAsSuccess(), jsonSerializationContext)
                : serializeError(designerHandshakeResponse.getAsError(), jsonSerializationContext);

            // The data object is nested rather than merged into the envelope, which keeps the
            // success flag separate from the variant fields.
            jsonObject.add(DATA, dataJsonObject);

            return jsonObject;
        }
    }
}
