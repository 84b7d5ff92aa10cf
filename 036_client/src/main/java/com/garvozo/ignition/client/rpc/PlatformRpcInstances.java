/*
 * Gives client code typed handles to Gateway RPC interfaces in the "ignition" namespace, plus
 * helpers for email and tag history. Each handle is built once, when the class is initialized, by
 * pairing a serializer with an interface class through GatewayConnection.getRpcInterface.
 * QUERY_RPC is the exception: it is a plain QueryRpcInstance. The two sendEmail overloads run
 * SWING_RPC.sendEmail as a background task bounded by a timeout, wait for it, and rethrow the
 * task's own exception. The three tag history helpers skip the proxies: each builds an RpcCall,
 * writes parameters with TagHistoryBridgeRpc.SERIALIZER into a raw invocation on the current
 * Gateway interface, and streams a Dataset back, wrapping failures in GatewayException.
 */
package com.garvozo.ignition.client.rpc;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.gateway_interface.ProtoStreamingDatasetReader;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.GatewaySec;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.audit.rpc.AuditRpcFunctions;
import com.garvozo.ignition.common.historian.rpc.TagHistoryBridgeRpc;
import com.garvozo.ignition.common.i18n.LocalizationRpc;
import com.garvozo.ignition.common.project.ProjectsRpc;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.rpc.RpcException;
import com.garvozo.ignition.common.rpc.impl.AutocompleteRpc;
import com.garvozo.ignition.common.rpc.impl.DatasourceRpc;
import com.garvozo.ignition.common.rpc.impl.GatewayInfoRpc;
import com.garvozo.ignition.common.rpc.impl.GatewayNetworkFunctionsRpc;
import com.garvozo.ignition.common.rpc.impl.IALabsTagRpc;
import com.garvozo.ignition.common.rpc.impl.NamedQueryRpc;
import com.garvozo.ignition.common.rpc.impl.OpcSystemRpc;
import com.garvozo.ignition.common.rpc.impl.SecurityFunctionsRpc;
import com.garvozo.ignition.common.rpc.impl.SwingRpc;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.script.rpc.ScriptMessagingRpc;
import com.garvozo.ignition.common.secrets.rpc.SecretsRpc;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.rpc.impl.PushNotificationRpc;
import com.garvozo.ignition.common.tags.rpc.TagProviderRpc;
import com.garvozo.ignition.common.tags.rpc.TagProviderRpcSerializer;
import com.garvozo.ignition.common.user.rpc.HolidayRpc;
import com.garvozo.ignition.common.user.rpc.ScheduleRpc;
import com.garvozo.ignition.common.user.rpc.UsersRpc;
import com.garvozo.ignition.common.util.Flags;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Client-side RPC interface instances for the common "ignition" namespace, plus helpers
 * for email and tag history calls.
 * <p>
 * @see QueryRpcInstance
 */
public final class PlatformRpcInstances {

    /**
     * Every handle here targets the "ignition" namespace. The serializer given with each one must
     * match how the Gateway decodes that interface, so changing a serializer changes the encoding
     * on the wire.
     */
    public static final AutocompleteRpc AUTOCOMPLETE_RPC = GatewayConnection.getRpcInterface(
        AutocompleteRpc.SERIALIZER, "ignition",
        AutocompleteRpc.class
    );
    public static final GatewayInfoRpc GATEWAY_INFO_RPC = GatewayConnection.getRpcInterface(
        ProtoRpcSerializer.DEFAULT_INSTANCE, "ignition",
        GatewayInfoRpc.class
    );

    public static final GatewayNetworkFunctionsRpc GATEWAY_NETWORK_RPC = GatewayConnection.getRpcInterface(
        ProtoRpcSerializer.DEFAULT_INSTANCE, "ignition",
        GatewayNetworkFunctionsRpc.class
    );

    public static final HolidayRpc HOLIDAY_RPC = GatewayConnection.getRpcInterface(
        HolidayRpc.SERIALIZER, "ignition",
        HolidayRpc.class
    );
    public static final LocalizationRpc LOCALIZATION_RPC = GatewayConnection.getRpcInterface(
        LocalizationRpc.SERIALIZER, "ignition",
        LocalizationRpc.class
    );
    /**
     * This handle reuses OpcSystemRpc.SERIALIZER rather than a serializer of its own, so its
     * encoding is the same as OPC_SYSTEM_RPC's.
     */
    public static final IALabsTagRpc IALABS_TAG_RPC = GatewayConnection.getRpcInterface(
        OpcSystemRpc.SERIALIZER, "ignition",
        IALabsTagRpc.class
    );
    public static final NamedQueryRpc NAMED_QUERY_RPC = GatewayConnection.getRpcInterface(
        NamedQueryRpc.SERIALIZER, "ignition",
        NamedQueryRpc.class
    );
    public static final OpcSystemRpc OPC_SYSTEM_RPC = GatewayConnection.getRpcInterface(
        OpcSystemRpc.SERIALIZER, "ignition",
        OpcSystemRpc.class
    );
    public static final PushNotificationRpc PUSH_NOTIFICATION_RPC = GatewayConnection.getRpcInterface(
        PushNotificationRpc.SERIALIZER, "ignition",
        PushNotificationRpc.class
    );
    public static final ProjectsRpc PROJECTS_RPC = GatewayConnection.getRpcInterface(
        ProjectsRpc.SERIALIZER, "ignition",
        ProjectsRpc.class
    );
    public static final ScheduleRpc SCHEDULE_RPC = GatewayConnection.getRpcInterface(
        ScheduleRpc.SERIALIZER, "ignition",
        ScheduleRpc.class
    );

    /**
     * Only this handle and SECURITY_FUNCTIONS_RPC pass Integer.MAX_VALUE as a fourth argument to
     * getRpcInterface. Every other handle uses the three-argument form.
     */
    public static final ScriptMessagingRpc SCRIPT_MESSAGING_RPC = GatewayConnection.getRpcInterface(
        ScriptMessagingRpc.SERIALIZER, "ignition",
        ScriptMessagingRpc.class, Integer.MAX_VALUE
    );

    public static final SecurityFunctionsRpc SECURITY_FUNCTIONS_RPC = GatewayConnection.getRpcInterface(
        ProtoRpcSerializer.DEFAULT_INSTANCE, "ignition",
        SecurityFunctionsRpc.class, Integer.MAX_VALUE
    );

    public static final SwingRpc SWING_RPC = GatewayConnection.getRpcInterface(
        ProtoRpcSerializer.DEFAULT_INSTANCE, "ignition",
        SwingRpc.class
    );

    public static final AuditRpcFunctions AUDIT_RPC = GatewayConnection.getRpcInterface(
        ProtoRpcSerializer.DEFAULT_INSTANCE, "ignition",
        AuditRpcFunctions.class
    );

    public static final UsersRpc USERS_RPC = GatewayConnection.getRpcInterface(
        UsersRpc.SERIALIZER, "ignition",
        UsersRpc.class
    );

    public static final DatasourceRpc DATASOURCE_RPC = GatewayConnection.getRpcInterface(
        DatasourceRpc.SERIALIZER, "ignition",
        DatasourceRpc.class
    );

    /**
     * This is an ordinary object rather than an RPC proxy. It holds its own timing metrics, so all
     * callers that go through this one static instance add to, and read, the same metrics.
     */
    public static final QueryRpcInstance QUERY_RPC = new QueryRpcInstance();

    public static final TagProviderRpc TAG_PROVIDER_RPC = GatewayConnection.getRpcInterface(
        TagProviderRpcSerializer.INSTANCE, "ignition",
        TagProviderRpc.class
    );

    public static final SecretsRpc SECRETS_RPC = GatewayConnection.getRpcInterface(
        ProtoRpcSerializer.DEFAULT_INSTANCE, "ignition",
        SecretsRpc.class
    );

    /**
     * Sends an email through the Gateway using the given SMTP host. The password, if a username is also given,
     * is encrypted before it is sent. The call is abandoned once the given timeout (in milliseconds) elapses.
     */
    public static void sendEmail(
        String smtpHost,
        String from,
        String subject,
        String body,
        String contentType,
        String[] recips,
        String username,
        String password,
        String priority,
        String[] attachNames,
        String[] attachData,
        int timeout,
        String[] replyTo) throws Exception {
        // runAsync with no executor runs the lambda on the common ForkJoinPool. orTimeout
        // completes the future with a TimeoutException once timeout milliseconds pass. For
        // example, with 5000 the caller gets a TimeoutException after 5 s, even though the lambda
        // itself is not stopped by that.
        var future = CompletableFuture.runAsync(() -> {
            var attachments = validateAttachments(
                attachNames, attachData);

            String pwEncrypt = null;
            // The password is encrypted and sent only when a username is also given. A password
            // passed without a username is dropped, and pwEncrypt stays null.
            if (username != null && password != null) {
                try {
                    pwEncrypt = GatewaySec.encrypt(password);
                } catch (Exception e1) {
                    // A Runnable lambda cannot throw checked exceptions, so the encryption failure
                    // is wrapped. After unwrapping at 204, the caller sees this RuntimeException,
                    // with the encryption error as its cause.
                    throw new RuntimeException(e1);
                }
            }

            // This overload fills the host slot and leaves the profile name null, sends no CC or
            // BCC lists, and passes 0 retries. Arrays.asList(recips) throws a NullPointerException
            // inside the task when recips is null, and join then surfaces it to the caller.
            SWING_RPC.sendEmail(
                smtpHost,
                null,
                Arrays.asList(recips),
                null,
                null,
                attachments.names(),
                attachments.data(),
                from,
                subject,
                body,
                contentType,
                username,
                pwEncrypt,
                timeout,
                priority,
                replyTo != null ? Arrays.asList(replyTo) : null,
                0);
        }).orTimeout(
            timeout,
            TimeUnit.MILLISECONDS);

        // join blocks the calling thread until the task ends or the timeout fires. Failures arrive
        // wrapped in a CompletionException, so the cause is unwrapped to give callers the
        // underlying exception.
        try {
            future.join();
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            // A cause that is not an Exception, such as an Error, is wrapped so it fits the
            // method's throws Exception signature.
            if (cause instanceof Exception) {
                throw (Exception) cause;
            } else {
                throw new RuntimeException(cause);
            }
        }
    }

    /**
     * Both lists come back null unless both arrays are non-null, the names array is non-empty, and
     * the two lengths are equal. For example, two names with one data entry yield (null, null),
     * and the email goes out without any attachments and with no error. Arrays.asList gives
     * fixed-size list views backed by the arrays.
     */
    private static @NonNull Attachments validateAttachments(
        String[] attachNames,
        String[] attachData) {
        List<String> attachmentNames = null;
        List<String> attachmentData = null;

        if (attachNames != null
            && attachData != null
            && attachNames.length > 0
            && attachData.length == attachNames.length) {
            attachmentNames = Arrays.asList(attachNames);
            attachmentData = Arrays.asList(attachData);
        }
        return new Attachments(attachmentNames, attachmentData);
    }

    /**
     * Sends an email through the named SMTP profile on the Gateway, with CC and BCC recipients and retries.
     * The call is abandoned after 60 seconds.
     */
    public static void sendEmail(
        String smtpProfileName,
        String from,
        String subject,
        String body,
        String contentType,
        String[] recipients,
        String[] ccRecipients,
        String[] bccRecipients,
        String[] attachNames,
        String[] attachData,
        int timeout,
        int retries,
        String priority,
        String[] replyTo) throws Exception {
        // This overload ignores its timeout parameter on the client side. The client always gives
        // up after 60 s, while timeout is only forwarded to the Gateway. A timeout of 120000, for
        // instance, still fails locally at 60 s.
        var future = CompletableFuture.runAsync(() -> {
            var attachments = validateAttachments(
                attachNames, attachData);

            // This is the mirror of the host-based call: the host is null and the profile name is
            // set, with no username or password. Recipients, CC and BCC are each passed through
            // Arrays.asList without a null check, so a null array fails inside the task with a
            // NullPointerException.
            SWING_RPC.sendEmail(
                null,
                smtpProfileName,
                Arrays.asList(recipients),
                Arrays.asList(ccRecipients),
                Arrays.asList(bccRecipients),
                attachments.names(),
                attachments.data(),
                from,
                subject,
                body,
                contentType,
                null,
                null,
                timeout,
                priority,
                replyTo != null ? Arrays.asList(replyTo) : null,
                retries);
        }).orTimeout(
            60,
            TimeUnit.SECONDS);

        try {
            future.join();
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            } else {
                throw new RuntimeException(cause);
            }
        }
    }

    /**
     * Delegates to the full overload, using the connection manager's current socket timeout as the
     * call timeout.
     */
    public static Dataset runTagHistoryQuery(
        Collection<? extends Path> paths, Date startDate, Date endDate,
        int returnSize, Aggregate aggregationMode, ReturnFormat format,
        List<String> aliases, List<? extends Aggregate> colAggModes, Flags queryFlags
    ) throws GatewayException {

        return runTagHistoryQuery(paths,startDate,endDate,returnSize,aggregationMode,format,
                                  aliases,colAggModes,queryFlags,
                                  GatewayConnectionManager.getInstance().getSocketTimeout());
    }

    public static Dataset runTagHistoryQuery(
        Collection<? extends Path> paths, Date startDate, Date endDate,
        int returnSize, Aggregate aggregationMode, ReturnFormat format,
        List<String> aliases, List<? extends Aggregate> colAggModes, Flags queryFlags,
        int timeoutMillis
    ) throws GatewayException {

        // The three parts are the namespace, the handler and the method name that the Gateway
        // dispatches on.
        RpcCall call = new RpcCall("ignition", "historian", "queryTagHistory");
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();

        // invokeRaw calls back with an output stream, into which the serializer writes the
        // positional parameters. Their order must match what the Gateway reads. timeoutMillis
        // serves twice: as the client call timeout and as the last parameter sent. Flags travel as
        // their raw value. try-with-resources closes the response stream on every exit path.
        try (
            InputStream inputStream =
                gi.invokeRaw(
                    call,
                    timeoutMillis,
                    os -> TagHistoryBridgeRpc.SERIALIZER.writeParameters(
                        os, call,
                        new Object[]{ paths, startDate, endDate, returnSize, aggregationMode,
                                      format, aliases, colAggModes, queryFlags.getRawValue(),
                                      timeoutMillis })
                )
        ) {
            // The reader decodes the streamed response with the same serializer that encoded the
            // request.
            ProtoStreamingDatasetReader reader = new ProtoStreamingDatasetReader(
                inputStream, TagHistoryBridgeRpc.SERIALIZER
            );

            // read must finish before the try block closes the stream, so the whole Dataset is
            // built here.
            return reader.read();
        } catch (RpcException rpcException) {
            // An RpcException keeps the Gateway's own error code and message. Any other failure,
            // from invoking, writing or reading, becomes a generic 500.
            throw new GatewayException(rpcException.getErrorCode(), rpcException.getMessage(), rpcException);
        } catch (Exception e) {
            throw new GatewayException(500, e);
        }
    }

    public static Dataset runTagCalculationQuery(
        List<? extends Path> paths, List<? extends Aggregate> calculations, Date startDate, Date endDate,
        List<String> aliases, Flags queryFlags
    ) throws GatewayException {

        // There is no timeout overload here: the call always uses the socket timeout. Parameters
        // are sent in the order paths, calculations, start, end, aliases, raw flags.
        RpcCall call = new RpcCall("ignition", "historian", "queryTagCalculations");
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();

        try (
            InputStream inputStream =
                gi.invokeRaw(
                    call,
                    GatewayConnectionManager.getInstance().getSocketTimeout(),
                    os -> TagHistoryBridgeRpc.SERIALIZER.writeParameters(
                        os, call,
                        new Object[]{ paths, calculations, startDate, endDate, aliases, queryFlags.getRawValue() })
                )
        ) {
            ProtoStreamingDatasetReader reader = new ProtoStreamingDatasetReader(
                inputStream, TagHistoryBridgeRpc.SERIALIZER
            );

            return reader.read();
        } catch (RpcException rpcException) {
            throw new GatewayException(rpcException.getErrorCode(), rpcException.getMessage(), rpcException);
        } catch (Exception e) {
            throw new GatewayException(500, e);
        }
    }

    public static Dataset runTagDensityQuery(
        Collection<? extends Path> paths, Date startDate, Date endDate
    ) throws GatewayException {

        // This query sends only the paths and the date range, with no aggregation, flags or
        // aliases.
        RpcCall call = new RpcCall("ignition", "historian", "queryTagDensity");
        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();

        try (
            InputStream inputStream =
                gi.invokeRaw(
                    call,
                    GatewayConnectionManager.getInstance().getSocketTimeout(),
                    os -> TagHistoryBridgeRpc.SERIALIZER.writeParameters(
                        os, call,
                        new Object[]{ paths, startDate, endDate })
                )
        ) {
            ProtoStreamingDatasetReader reader = new ProtoStreamingDatasetReader(
                inputStream, TagHistoryBridgeRpc.SERIALIZER
            );

            return reader.read();
        } catch (RpcException rpcException) {
            throw new GatewayException(rpcException.getErrorCode(), rpcException.getMessage(), rpcException);
        } catch (Exception e) {
            throw new GatewayException(500, e);
        }
    }

    /**
     * validateAttachments only ever builds this with both lists null or both lists set, which
     * keeps names and data paired by index.
     */
    private record Attachments(@Nullable List<String> names, @Nullable List<String> data) {
    }

    /**
     * Throwing here also blocks instantiation through reflection, not only through normal code.
     */
    private PlatformRpcInstances() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
}
