// Stands in for com.garvozo.metro.impl.queues.QueueFactory of the gateway network library.
package com.garvozo.metro.impl.queues;

import com.garvozo.metro.api.MessageQueue;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Makes message queues from their properties ("name" is the queue id, "impl" the queue class) and
 * keeps the settings of each queue id: the properties it was configured with, and overrides that
 * take precedence over both the configured and the requested properties.
 */
public class QueueFactory {
    private static final QueueFactory INSTANCE = new QueueFactory();

    private final Map<String, Properties> queueProps = new ConcurrentHashMap<>();
    private final Map<String, Properties> overrideProps = new ConcurrentHashMap<>();
    private final Map<String, Consumer<QueueCreateSettings>> createdListeners = new ConcurrentHashMap<>();
    private volatile ClassLoader classLoader = QueueFactory.class.getClassLoader();

    /**
     * The settings of a queue id seen for the first time.
     */
    public record QueueCreateSettings(String queueId, int maxActive, long timeoutMillis, String friendlyName,
                                      String description) {
    }

    public static QueueFactory get() {
        return INSTANCE;
    }

    /**
     * The class loader that queue classes named by "impl" are loaded with.
     */
    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void setQueueProps(String queueId, Properties props) {
        queueProps.put(queueId, props);
    }

    public void setQueueOverrideProps(String queueId, Properties props) {
        overrideProps.put(queueId, props);
    }

    public void clearQueueOverrideProps(String queueId) {
        overrideProps.remove(queueId);
    }

    /**
     * The configured properties of every queue id known here, by id.
     */
    public Map<String, Properties> getAllDefaultQueueProps() {
        Map<String, Properties> all = new LinkedHashMap<>();
        queueProps.forEach((id, props) -> all.put(id, (Properties) props.clone()));
        return all;
    }

    public void registerCreatedListener(String key, Consumer<QueueCreateSettings> listener) {
        createdListeners.put(key, listener);
    }

    public void unregisterCreatedListener(String key) {
        createdListeners.remove(key);
    }

    /**
     * The properties a queue of this id runs with: the requested ones, then the configured ones,
     * then the overrides, each later one winning.
     */
    public Properties effectiveProps(String queueId, Properties requested) {
        Properties effective = new Properties();
        if (requested != null) {
            effective.putAll(requested);
        }
        Properties configured = queueProps.get(queueId);
        if (configured != null) {
            effective.putAll(configured);
        }
        Properties override = overrideProps.get(queueId);
        if (override != null) {
            effective.putAll(override);
        }
        effective.setProperty("name", queueId);
        return effective;
    }

    /**
     * Makes the queue that the properties describe: of the "impl" class (a StandardQueue without
     * one), which needs a constructor taking the properties.
     */
    public MessageQueue createQueue(Properties requested) {
        String queueId = requested.getProperty("name", "default");
        boolean firstSeen = !queueProps.containsKey(queueId);
        Properties props = effectiveProps(queueId, requested);
        if (firstSeen) {
            queueProps.put(queueId, (Properties) props.clone());
            QueueCreateSettings settings = new QueueCreateSettings(queueId,
                Integer.parseInt(props.getProperty("maxActive", "1")),
                Long.parseLong(props.getProperty("tasktimeout", "60000")),
                props.getProperty("friendlyName", queueId), props.getProperty("description", ""));
            createdListeners.values().forEach(l -> l.accept(settings));
        }
        String impl = props.getProperty("impl");
        if (impl == null || impl.isBlank()) {
            return new StandardQueue(props);
        }
        try {
            Class<?> clazz = Class.forName(impl, true, classLoader);
            Constructor<?> c = clazz.getConstructor(Properties.class);
            return (MessageQueue) c.newInstance(props);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Could not create queue '%s' of class '%s'".formatted(queueId, impl), e);
        }
    }
}
