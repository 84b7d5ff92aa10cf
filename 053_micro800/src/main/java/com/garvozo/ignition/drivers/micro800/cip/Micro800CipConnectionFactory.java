/*
 * Opens and closes CIP connections through a CipClient by sending Forward Open, Large Forward Open
 * or Forward Close as unconnected messages. open chooses the request type from the configured
 * connection size and derives the RPI and timeout multiplier from the configured timeout. It then
 * turns the target's reply into a CipConnection holding the connection ids and serial numbers.
 * close later builds a Forward Close from that CipConnection along the same route, so it expects a
 * connection that open produced. Each returned future is completed from the client's response
 * callback, which also releases the response buffer.
 */
package com.garvozo.ignition.drivers.micro800.cip;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool.CipConnection;
import com.digitalpetri.enip.cip.CipConnectionPool.CipConnectionFactory;
import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath.PaddedEPath;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.services.ForwardCloseService;
import com.digitalpetri.enip.cip.services.ForwardOpenService;
import com.digitalpetri.enip.cip.services.LargeForwardOpenService;
import com.digitalpetri.enip.cip.structs.ForwardCloseRequest;
import com.digitalpetri.enip.cip.structs.ForwardCloseResponse;
import com.digitalpetri.enip.cip.structs.ForwardOpenRequest;
import com.digitalpetri.enip.cip.structs.ForwardOpenResponse;
import com.digitalpetri.enip.cip.structs.LargeForwardOpenRequest;
import com.digitalpetri.enip.cip.structs.LargeForwardOpenResponse;
import com.digitalpetri.enip.cip.structs.NetworkConnectionParameters;
import com.digitalpetri.enip.cip.structs.NetworkConnectionParameters.ConnectionType;
import com.digitalpetri.enip.cip.structs.NetworkConnectionParameters.Priority;
import com.digitalpetri.enip.cip.structs.NetworkConnectionParameters.SizeType;

import io.netty.util.ReferenceCountUtil;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

public class Micro800CipConnectionFactory implements CipConnectionFactory {

    /**
     * Appended to the configured route on every open and close, so both requests travel the same
     * path and close reaches the connection that open created.
     */
    private static final PaddedEPath MESSAGE_ROUTER_CP_PATH =
        new PaddedEPath(
            new LogicalSegment.ClassId(0x0002),
            new LogicalSegment.InstanceId(0x0001)
        );

    /**
     * Static, so it is shared by all factory instances; it is incremented before each open, so the
     * first request in the JVM sends 1 and later ones count up.
     */
    private static final AtomicInteger T2O_CONNECTION_ID = new AtomicInteger(0);
    /**
     * Supplies a fresh connection serial number for each open and is shared across instances.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final CipClient client;
    private final PaddedEPath connectionPath;
    private final int connectionSize;
    /**
     * Milliseconds; used as the request timeout, stored in the CipConnection, and fed to the RPI
     * calculation.
     */
    private final int connectionTimeout;

    public Micro800CipConnectionFactory(CipClient client,
                                        PaddedEPath connectionPath,
                                        int connectionSize,
                                        int connectionTimeout) {

        this.client = client;
        this.connectionPath = connectionPath;
        this.connectionSize = connectionSize;
        this.connectionTimeout = connectionTimeout;
    }

    @Override
    public CompletableFuture<CipConnection> open() {
        // Sizes up to 500 use the standard Forward Open and anything larger uses the Large Forward
        // Open; for example 500 goes to forwardOpen and 501 to largeForwardOpen.
        if (connectionSize <= 500) {
            return forwardOpen();
        } else {
            return largeForwardOpen();
        }
    }

    private CompletableFuture<CipConnection> forwardOpen() {
        CompletableFuture<CipConnection> future = new CompletableFuture<>();

        // One parameter object serves both directions, and both directions also get the same RPI.
        NetworkConnectionParameters params = getNetworkConnectionParameters();
        RpiAndTimeoutMultiplier rpiAndTimeoutMultiplier = calculateRpiAndTimeoutMultiplier(connectionTimeout);

        // The O->T connection id is sent as 0; the ids stored in the CipConnection are read from
        // the response, not taken from this request.
        ForwardOpenRequest request = new ForwardOpenRequest(
            Duration.ofMillis(connectionTimeout),
            0,
            T2O_CONNECTION_ID.incrementAndGet(),
            SECURE_RANDOM.nextInt(),
            client.getConfig().getVendorId(),
            client.getConfig().getSerialNumber(),
            rpiAndTimeoutMultiplier.timeoutMultiplier,
            connectionPath.append(MESSAGE_ROUTER_CP_PATH),
            Duration.ofMillis(rpiAndTimeoutMultiplier.rpi),
            params,
            Duration.ofMillis(rpiAndTimeoutMultiplier.rpi),
            params,
            0xA3
        );

        ForwardOpenService service = new ForwardOpenService(request);

        // The returned future completes only inside this callback; a null buffer means the send
        // failed, and its exception is passed on unchanged.
        client.sendUnconnectedData(service::encodeRequest).whenComplete((buffer, ex) -> {
            if (buffer != null) {
                try {
                    ForwardOpenResponse r = service.decodeResponse(buffer);
                    CipConnection cipConnection = new CipConnection(
                            Duration.ofMillis(connectionTimeout).toNanos(),
                            r.getO2tConnectionId(),
                            r.getT2oConnectionId(),
                            r.getConnectionSerialNumber(),
                            r.getOriginatorVendorId(),
                            r.getOriginatorSerialNumber());

                    // Only ids and serial numbers are kept, so the reply's application data is
                    // released here; the outer buffer is released in finally whether decoding
                    // succeeded or threw.
                    ReferenceCountUtil.release(r.getApplicationReply());

                    future.complete(cipConnection);
                } catch (CipService.PartialResponseException | CipResponseException e) {
                    future.completeExceptionally(e);
                } finally {
                    ReferenceCountUtil.release(buffer);
                }
            } else {
                future.completeExceptionally(ex);
            }
        });

        return future;
    }

    /**
     * This returns the network connection parameters for the forward open request.  Extracted into its own method so that subclasses that need
     * to update these values may do easily.
     *
     * @return The network connection parameters that are used within the Forward Open request packet.  By default, this uses just the connection size
     * that was configured for the connection factory.
     */
    protected NetworkConnectionParameters getNetworkConnectionParameters() {
       return new NetworkConnectionParameters(
            connectionSize,
            SizeType.Variable,
            Priority.Low,
            ConnectionType.PointToPoint,
            false
        );
    }

    /**
     * Mirrors forwardOpen but builds a LargeForwardOpenRequest; open uses it when connectionSize
     * exceeds 500. Response handling and buffer releases match the standard path.
     */
    private CompletableFuture<CipConnection> largeForwardOpen() {
        CompletableFuture<CipConnection> future = new CompletableFuture<>();

        NetworkConnectionParameters params = getNetworkConnectionParameters();
        RpiAndTimeoutMultiplier rpiAndTimeoutMultiplier = calculateRpiAndTimeoutMultiplier(connectionTimeout);

        LargeForwardOpenRequest request = new LargeForwardOpenRequest(
            Duration.ofMillis(connectionTimeout),
            0,
            T2O_CONNECTION_ID.incrementAndGet(),
            SECURE_RANDOM.nextInt(),
            client.getConfig().getVendorId(),
            client.getConfig().getSerialNumber(),
            rpiAndTimeoutMultiplier.timeoutMultiplier,
            connectionPath.append(MESSAGE_ROUTER_CP_PATH),
            Duration.ofMillis(rpiAndTimeoutMultiplier.rpi),
            params,
            Duration.ofMillis(rpiAndTimeoutMultiplier.rpi),
            params,
            0xA3
        );

        LargeForwardOpenService service = new LargeForwardOpenService(request);

        client.sendUnconnectedData(service::encodeRequest).whenComplete((buffer, ex) -> {
            if (buffer != null) {
                try {
                    LargeForwardOpenResponse r = service.decodeResponse(buffer);
                    CipConnection cipConnection = new CipConnection(
                            Duration.ofMillis(connectionTimeout).toNanos(),
                            r.getO2tConnectionId(),
                            r.getT2oConnectionId(),
                            r.getConnectionSerialNumber(),
                            r.getOriginatorVendorId(),
                            r.getOriginatorSerialNumber());

                    ReferenceCountUtil.release(r.getApplicationReply());

                    future.complete(cipConnection);
                } catch (CipService.PartialResponseException | CipResponseException e) {
                    future.completeExceptionally(e);
                } finally {
                    ReferenceCountUtil.release(buffer);
                }
            } else {
                future.completeExceptionally(ex);
            }
        });

        return future;
    }



    @Override
    public CompletableFuture<ForwardCloseResponse> close(CipConnection connection) {
        CompletableFuture<ForwardCloseResponse> future = new CompletableFuture<>();

        // The timeout is rebuilt from the nanoseconds stored at open, and the serial number and
        // originator fields come from the open response, so the target can match this close to
        // that connection.
        ForwardCloseRequest request = new ForwardCloseRequest(
            Duration.ofNanos(connection.getTimeoutNanos()),
            connection.getSerialNumber(),
            connection.getOriginatorVendorId(),
            connection.getOriginatorSerialNumber(),
            connectionPath.append(MESSAGE_ROUTER_CP_PATH)
        );

        ForwardCloseService service = new ForwardCloseService(request);

        // Unlike open, the decoded response goes to the caller as is; only the raw buffer is
        // released here.
        client.sendUnconnectedData(service::encodeRequest).whenComplete((buffer, ex) -> {
            if (buffer != null) {
                try {
                    ForwardCloseResponse r = service.decodeResponse(buffer);

                    future.complete(r);
                } catch (CipService.PartialResponseException | CipResponseException e) {
                    future.completeExceptionally(e);
                } finally {
                    ReferenceCountUtil.release(buffer);
                }
            } else {
                future.completeExceptionally(ex);
            }
        });

        return future;
    }

    /**
     * rpi is in milliseconds and timeoutMultiplier is the exponent in the timeout equation.
     */
    private record RpiAndTimeoutMultiplier(int rpi, int timeoutMultiplier) { }

    // Determines the Connection Timeout Multiplier and RPI values using the
    // equation Connection_Timeout = (RPI * 4) * 2^TimeoutMultiplier.
    //
    // To calculate the RPI and TimeoutMultiplier, the equation solves to RPI = Connection_Timeout / 2^(TimeoutMultiplier + 2)
    // To simplify the equation we use 4 * 2^(TimeoutMultiplier) for the divisor. By changing the TimeoutMultiplier starting from 0
    // to 6, we can calculate different RPI values associated with that TimeoutMultiplier. The first RPI value of at most
    // 2,000ms is selected before breaking and returning a new RPI and TimeoutMultiplier object.
    private RpiAndTimeoutMultiplier calculateRpiAndTimeoutMultiplier(int connectionTimeout) {
        // These defaults are returned only when no divisor works; for 1000000 ms even divisor 256
        // gives 3907, so the result is RPI 2000 with multiplier 1.
        int rpi = 2000;
        int timeoutMultiplier = 1;
        int divisor = 4;
        // For 5000 ms, divisor 4 gives (5000 + 4) / 4 = 1251, so RPI is 1251 and multiplier 0; for
        // 10000 ms, divisor 4 gives 2501, which is too large, and divisor 8 gives 1251 with
        // multiplier 1.
        for(int i = 0; i <= 6; i++) {
            // Adding the divisor before dividing makes the result one more than connectionTimeout
            // / divisor in integer arithmetic, so a timeout of 0 still yields an RPI of 1 rather
            // than 0.
            if (((connectionTimeout + divisor) / divisor) <= 2000) {
                rpi = (connectionTimeout + divisor) / divisor;
                timeoutMultiplier = i;
                break;
            }
            divisor <<= 1;
        }
        return  new RpiAndTimeoutMultiplier(rpi, timeoutMultiplier);
    }
}
