// Stands in for com.garvozo.metro.impl.Server of the gateway network library.
package com.garvozo.metro.impl;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.metro.api.DiagnosticIdentifier;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.MessageStatistics;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.codecs.CodecAdaptation;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityContextThreadLocal;
import com.garvozo.metro.impl.queues.AbstractQueue;
import com.garvozo.metro.impl.queues.QueueFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * A server of the network and its message queues. Messages to this gateway itself are delivered
 * to the intents registered here, on the manager's threads; every other server can only be
 * reached through a connection, and messages to one without a connection fail at once.
 */
public class Server implements ServerInterface {
    private final CentralManagerImpl manager;
    private final ServerId address;
    private final Map<String, MessageQueue> queues = new ConcurrentHashMap<>();
    private final Map<String, String> metaProps = new ConcurrentHashMap<>();
    private final Map<DiagnosticIdentifier, MessageStatistics> outgoing = new ConcurrentHashMap<>();
    private final Map<DiagnosticIdentifier, MessageStatistics> incoming = new ConcurrentHashMap<>();

    Server(CentralManagerImpl manager, ServerId address) {
        this.manager = manager;
        this.address = address;
    }

    @Override
    public ServerId getServerAddress() {
        return address;
    }

    boolean isLocal() {
        return address.equals(manager.getServerAddress());
    }

    @Override
    public ServerState getState() {
        if (isLocal()) {
            return ServerState.Connected;
        }
        return manager.getConnectionForServer(address) != null ? ServerState.Connected : ServerState.Defined_NeverConnected;
    }

    public Optional<String> getServerMetaProp(String key) {
        return Optional.ofNullable(metaProps.get(key));
    }

    public void setServerMetaProp(String key, String value) {
        if (value == null) {
            metaProps.remove(key);
        } else {
            metaProps.put(key, value);
        }
    }

    /**
     * How messages to this server are encoded: "local" for this gateway, where nothing is encoded.
     */
    public String getSerializer() {
        return isLocal() ? "local" : "none";
    }

    public MetricRegistry getMetricRegistry() {
        return manager.getMetricRegistry();
    }

    @Override
    public MessageQueue createQueue(Properties properties) {
        String id = properties.getProperty("name", "default");
        return queues.computeIfAbsent(id, k -> {
            Properties props = (Properties) properties.clone();
            props.setProperty(AbstractQueue.SERVER_PROP, address.toDescriptiveString());
            MessageQueue queue = QueueFactory.get().createQueue(props);
            if (queue instanceof AbstractQueue aq) {
                aq.setDataAvailableListener(() -> drain(aq));
            }
            return queue;
        });
    }

    @Override
    public void destroyQueue(MessageQueue queue) {
        if (queue != null && queues.remove(queue.getId(), queue) && queue instanceof AbstractQueue aq) {
            aq.deInitialize();
        }
    }

    @Override
    public Optional<MessageQueue> getQueue(String queueId) {
        return Optional.ofNullable(queues.get(queueId));
    }

    @Override
    public List<MessageQueue> getAvailableQueues() {
        return new ArrayList<>(queues.values());
    }

    private MessageQueue defaultQueue() {
        Properties p = new Properties();
        p.setProperty("name", "default");
        return createQueue(p);
    }

    @Override
    public void post(String intentName, Object data) {
        defaultQueue().post(Message.MessageBuilder.newMessage(intentName).data(data).build());
    }

    @Override
    public <R> void send(Message message, BiConsumer<R, Throwable> callback) {
        defaultQueue().call(message, callback);
    }

    @Override
    public void updateQueueSettings(String queueId, Properties properties) {
        MessageQueue queue = queues.get(queueId);
        if (queue instanceof AbstractQueue aq && properties != null) {
            aq.applyPropertyChange(properties);
        }
    }

    @Override
    public void applyQueueOverride(String queueId, Properties properties) {
        MessageQueue queue = queues.get(queueId);
        if (queue instanceof AbstractQueue aq) {
            aq.applyPropertyChange(QueueFactory.get().effectiveProps(queueId,
                properties == null ? aq.getProperties() : properties));
        }
    }

    @Override
    public Collection<MessageStatistics> getOutgoingCallStatistics() {
        return List.copyOf(outgoing.values());
    }

    @Override
    public Collection<MessageStatistics> getIncomingCallStatistics() {
        return List.copyOf(incoming.values());
    }

    void shutdown() {
        for (MessageQueue queue : new ArrayList<>(queues.values())) {
            destroyQueue(queue);
        }
    }

    /**
     * Takes the waiting tasks of the queue and delivers them.
     */
    private void drain(AbstractQueue queue) {
        AbstractQueue.TaskHolder holder;
        while ((holder = queue.takeNext()) != null) {
            AbstractQueue.TaskHolder h = holder;
            MessageTask<?> task = h.getTask();
            task.whenComplete((r, t) -> queue.taskDone(h));
            if (!isLocal()) {
                task.error(new IOException("Gateway network server '%s' is not connected".formatted(address)));
                continue;
            }
            manager.getExecutor().execute(() -> deliverLocally(queue, task));
        }
    }

    private void deliverLocally(AbstractQueue queue, MessageTask<?> task) {
        Message message = task.getMessage();
        DiagnosticIdentifier id = message.getDiagnosticId();
        if (id.getSourceQueue() == null) {
            id.sourceQueue(queue.getId());
        }
        MessageStatTracker.MessageOperation op = manager.getStatTracker().newOperation(id, address.getServerName());
        task.setMessageOperation(op);
        task.messageSent();
        long start = System.nanoTime();
        @SuppressWarnings("rawtypes")
        Optional<Intent> intent = manager.retrieveIntent(task.getTargetIntent());
        if (intent.isEmpty()) {
            task.error(new IllegalStateException("No intent named '%s' is registered".formatted(task.getTargetIntent())));
            return;
        }
        Object data = task.getData();
        if (data instanceof CodecAdaptation adaptation) {
            data = adaptation.getData();
        }
        SecurityContext previous = SecurityContextThreadLocal.instance().get();
        SecurityContextThreadLocal.instance().set(manager.localSecurityContext());
        try {
            manager.checkAccess(intent.get().getClass(), null);
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object result = ((Intent) intent.get()).receive(address, data);
            task.deliveryAck();
            if (task.expectsResponse()) {
                task.responseReceived(result);
            }
        } catch (Exception e) {
            task.error(e);
        } finally {
            SecurityContextThreadLocal.instance().set(previous);
            long elapsed = System.nanoTime() - start;
            outgoing.computeIfAbsent(id, MessageStatistics::new).getTimer().update(elapsed, TimeUnit.NANOSECONDS);
            incoming.computeIfAbsent(id, MessageStatistics::new).getTimer().update(elapsed, TimeUnit.NANOSECONDS);
        }
    }
}
