package com.garvozo.ignition.common.gateway;

import com.google.common.reflect.TypeToken;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.auth.messages.AuthAttempt;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.messages.HandshakeResponse;
import com.garvozo.ignition.common.rpc.proto.json.DateGsonAdapter;
import com.garvozo.ignition.common.user.ADSSOAuthChallenge;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public interface GatewayConstants {

    /**
     * The type of message returned by a gateway when an error occurs.
     */
    String ERROR_MESSAGE_TYPE = "error";

    /** The type of message returned by a gateway when a warning occurs. */
    String WARNING_MESSAGE_TYPE = "warning";

    /** The header carrying the session id. */
    String SESSION_ID_HEADER = "X-Ignition-Session";

    /** The header carrying the scope. */
    String SCOPE_HEADER = "X-Ignition-Scope";

    /**
     * Keys used for request parameters or properties.
     */
    String MODULE_ID = "module_id";
    String PACKAGE_ID = "package_id";
    String FUNCTION_NAME = "function_name";
    String PROJECT_NAME = "project_name";
    String BUILD_NUMBER = "build_number";
    String TIMEZONE_ID = "timezone_id";
    String REMOTE_HOST = "remote_host";

    /**
     * An errno value indicating a response without error.
     */
    int ERRNO_OK = 0;

    /**
     * A message type code and not an error number, even though it sits among the errno values.
     */
    int MTYPE_PUBLIC_PING = 145;

    // ########## Error types

    int ERRNO_PARSE = 200;

    int ERRNO_INVALIDARGS = 202;

    /**
     * A SQL query problem.
     */
    int ERRNO_SQL = 301;

    int ERRNO_LOGIN_FAILED = 302;

    /**
     * A SQL problem with the database connection.
     */
    int ERRNO_DBCONNECTION_SQL = 304;

    /**
     * The session is no longer valid.
     */
    int ERRNO_NO_SESSION = 305;

    /**
     * Version incompatibility between the client and server.
     */
    int ERRNO_VERSION_INCOMPATIBILITY = 309;

    /** Request sent to a non-master node. */
    int ERRNO_NON_MASTER_NODE = 310;

    // An exception occurred when invoking the result function on an
    // operation.
    int ERRNO_INVOCATION_EXCEPTION = 316;

    /**
     * Cannot login because of licensing.
     */
    int ERRNO_LOGIN_FAILED_LICENSING = 318;

    /**
     * Cannot login because of a license restriction.
     */
    int ERRNO_LICENSE_RESTRICTED = 319;

    /** Request sent to a non-active node (master or backup). */
    int ERRNO_NON_ACTIVE_NODE = 320;

    int ERRNO_PASSWORD_EXPIRED = 321;

    /**
     * Cannot login, the user cancelled the login request.
     */
    int ERRNO_LOGIN_CANCELLED = 322;

    // resource forbidden for the user
    int ERRNO_NOT_AUTHORIZED = 403;

    int ERRNO_INTERNAL = 500;

    /** Errno for communication errors. */
    int ERRNO_COMM_ERROR = 600;

    int ERRNO_CONNECTION_MODE = 601;

    /** Disconnected connection mode. */
    int MODE_DISCONNECTED = 1;

    /** Read-only connection mode. */
    int MODE_READ_ONLY = 2;

    /** Full connection mode. */
    int MODE_FULL = 3;

    int ERRNO_TRIAL_EXPIRED = 9999;

    // Default connect timeout for opening sockets.
    int CONNECT_TIMEOUT = 10000;

    // Default read timeout for reading from sockets.
    int SOCKET_TIMEOUT = 60000;
    /**
     * Given in milliseconds like the socket timeouts above, so this is 120 seconds.
     */
    int OPC_BROWSE_TIMEOUT = 120000;

    /**
     * lowest errno value for an error related to browsing.
     */
    int ERRNO_BROWSE_ERROR = 50000;

    /**
     * The anonymous subclass keeps the generic List<Locale> type for Gson, which erasure would
     * otherwise lose.
     */
    TypeToken<List<Locale>> LOCALE_LIST = new TypeToken<List<Locale>>() {};


    /**
     * Shared Gson instance with the platform's type adapters registered.
     */
    Gson GSON = new GsonBuilder()
        .registerTypeAdapter(AuthenticatedUser.class, new AuthenticatedUser.GsonAdapter())
        .registerTypeAdapter(User.class, new User.GsonAdapter())
        .registerTypeAdapter(ScheduleAdjustment.class, new ScheduleAdjustment.GsonAdapter())
        .registerTypeAdapter(ContactInfo.class, new ContactInfo.GsonAdapter())
        .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
        .registerTypeAdapter(AuthChallenge.class, new ClientAuthChallengeDeserializer())
        .registerTypeAdapter(AuthAttempt.class, new AuthAttempt.GsonAdapter())
        .registerTypeHierarchyAdapter(HandshakeResponse.class, new HandshakeResponse.GsonAdapter())
        .registerTypeAdapter(LicenseState.class, new LicenseState.GsonAdapter())
        .registerTypeAdapter(LicenseDetails.class, new LicenseDetails.GsonAdapter())
        .registerTypeAdapter(Locale.class, new JsonUtilities.LocaleAdapter())
        .registerTypeAdapter(Date.class, new DateGsonAdapter())
        .create();


    /**
     * Deserializer that can deserialize auth challenges into their proper type.
     */
    class ClientAuthChallengeDeserializer implements JsonDeserializer<AuthChallenge> {

        /**
         * The caller must pass a JSON object; getAsJsonObject throws IllegalStateException for
         * arrays and primitives.
         */
        @Override
        public AuthChallenge deserialize(JsonElement jsonElement, Type type,
                                         JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = jsonElement.getAsJsonObject();

            // a domain indicates an AD SSO challenge
            if (object.has("domain")) {
                // The concrete class is passed to the context so Gson deserializes it by
                // reflection; passing AuthChallenge.class here would call this deserializer again
                // without end.
                return context.deserialize(jsonElement, ADSSOAuthChallenge.class);
            } else {
                return context.deserialize(jsonElement, SimpleAuthChallenge.class);
            }
        }
    }
}
