// Stand-in for io.stepfunc.dnp3.MasterChannel of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import org.joou.UShort;

/**
 * A master channel over TCP with its associations and polls. This stand-in has no protocol stack:
 * it reaches no outstation. Enabling it reports CONNECTING and then WAIT_AFTER_FAILED_CONNECT to
 * its listener; polls are kept but never run, and reads, operates, freezes, time syncs and link
 * status checks complete exceptionally with {@link RequestError#NO_CONNECTION}.
 */
public final class MasterChannel {
    private final Runtime runtime;
    private final EndpointList endpoints;
    private final ClientStateListener listener;
    private final Map<AssociationId, AssociationConfig> associations = new ConcurrentHashMap<>();
    private final Map<PollId, Request> polls = new ConcurrentHashMap<>();
    private final AtomicLong nextPollId = new AtomicLong();
    private volatile ClientState state = ClientState.DISABLED;
    private volatile DecodeLevel decodeLevel = new DecodeLevel();

    private MasterChannel(Runtime runtime, EndpointList endpoints, ClientStateListener listener) {
        this.runtime = runtime;
        this.endpoints = endpoints;
        this.listener = listener;
    }

    public static MasterChannel createTcpChannel(Runtime runtime, LinkErrorMode linkErrorMode,
                                                 MasterChannelConfig config, EndpointList endpoints,
                                                 ConnectStrategy connectStrategy, ClientStateListener listener) {
        // The link error mode, channel config and connect strategy are ignored here; the library
        // uses them for framing errors, the master's own address and reconnect timing.
        return new MasterChannel(runtime, endpoints, listener);
    }

    public synchronized void enable() {
        if (state != ClientState.DISABLED) {
            return;
        }
        setState(ClientState.CONNECTING);
        Logging.log(LogLevel.WARN, "cannot connect to " + endpoints + ": no DNP3 protocol stack is installed");
        setState(ClientState.WAIT_AFTER_FAILED_CONNECT);
    }

    public synchronized void disable() {
        if (state != ClientState.SHUTDOWN && state != ClientState.DISABLED) {
            setState(ClientState.DISABLED);
        }
    }

    public synchronized void shutdown() {
        if (state != ClientState.SHUTDOWN) {
            associations.clear();
            polls.clear();
            setState(ClientState.SHUTDOWN);
        }
    }

    public void setDecodeLevel(DecodeLevel decodeLevel) {
        // Stored, but nothing in this stub reads it; in the library it changes what the channel
        // logs.
        this.decodeLevel = decodeLevel;
    }

    public AssociationId addAssociation(UShort address, AssociationConfig config, ReadHandler readHandler,
                                        AssociationHandler associationHandler,
                                        AssociationInformation associationInformation) {
        AssociationId id = new AssociationId(address);
        associations.put(id, config);
        return id;
    }

    public void removeAssociation(AssociationId id) {
        associations.remove(id);
        polls.keySet().removeIf(p -> p.association.equals(id));
    }

    public PollId addPoll(AssociationId id, Request request, Duration period) {
        PollId pollId = new PollId(id, nextPollId.incrementAndGet());
        polls.put(pollId, request);
        return pollId;
    }

    public void removePoll(PollId pollId) {
        polls.remove(pollId);
    }

    /** Runs the poll now if the channel is connected; this stand-in never is, so it does nothing. */
    public void demandPoll(PollId pollId) {
        if (state == ClientState.CONNECTED && polls.containsKey(pollId)) {
            Logging.log(LogLevel.DEBUG, "demand poll " + pollId + ": " + polls.get(pollId));
        }
    }

    public CompletionStage<Nothing> read(AssociationId id, Request request) {
        return fail(id);
    }

    public CompletionStage<Nothing> readWithHandler(AssociationId id, Request request, ReadHandler handler) {
        return fail(id);
    }

    public CompletionStage<Nothing> operate(AssociationId id, CommandMode mode, CommandSet commands) {
        return fail(id);
    }

    public CompletionStage<Nothing> checkLinkStatus(AssociationId id) {
        return fail(id);
    }

    public CompletionStage<Nothing> synchronizeTime(AssociationId id, TimeSyncMode mode) {
        return fail(id);
    }

    /** Sends a request (a freeze, for example) whose response carries no objects. */
    public CompletionStage<Nothing> sendAndExpectEmptyResponse(AssociationId id, FunctionCode function, Request headers) {
        return fail(id);
    }

    private CompletionStage<Nothing> fail(AssociationId id) {
        RequestError error;
        if (state == ClientState.SHUTDOWN) {
            error = RequestError.SHUTDOWN;
        } else if (!associations.containsKey(id)) {
            error = RequestError.NO_SUCH_ASSOCIATION;
        } else {
            error = RequestError.NO_CONNECTION;
        }
        return CompletableFuture.failedFuture(new RequestException(error));
    }

    private void setState(ClientState newState) {
        state = newState;
        try {
            runtime.executor.execute(() -> listener.onChange(newState));
        } catch (RejectedExecutionException e) {
            // the runtime is shut down: nobody is told of the change any more
        }
    }
}
