/*
 * Lets client code reach the Gateway's tag providers by provider name. get() hands out one cached
 * GatewayProviderProxy per lower-cased name, and each proxy turns tag calls into named
 * TagProviderRpc calls over the gateway connection, with the result or exception placed into a
 * CompletableFuture. Before paths are sent, a blank path source is filled with the current default
 * provider name. Subscriptions from every proxy go to one shared subscription manager. A scheduled
 * poll pings the gateway while the connection is up, and shutdown() stops both the subscriptions
 * and the poll.
 */
package com.garvozo.ignition.client.tags.impl;

import com.google.common.collect.Lists;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.tags.model.ClientTagProvider;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.rpc.TagProviderRpc;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves every provider name. It owns the proxy cache, the current default provider
 * name, the poll schedule and the subscription manager that all proxies share.
 */
public class GatewayTagInterface {
    /**
     * Static, so the inner proxy classes log through the same logger as the enclosing interface.
     */
    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.manager.gwinterface");
    /**
     * A single stateless instance that get() returns for any provider name while defaultProvider
     * is null. It answers every call locally and sends nothing to the gateway.
     */
    private static final ErrorClientTagProvider ERROR_PROVIDER = new ErrorClientTagProvider();

    /**
     * Set in the constructor and replaced by the property listener. get() reads it for blank
     * provider names and clean() reads it for blank path sources, each at the moment of the call.
     */
    private String defaultProvider;
    /**
     * Created once per interface. subscribeAsync and unsubscribeAsync on every proxy pass straight
     * through to it.
     */
    private final ClientTagSubscriptionManager subscriptionMgr;

    /**
     * Keyed by lower-cased provider name. get() adds entries, nothing here removes them, and get()
     * also uses the map itself as its lock.
     */
    private Map<String, GatewayProviderProxy> gwProviders = new HashMap<>();

    private ClientContext context;

    /**
     * Null whenever no poll is scheduled; setPollingDelay treats null as "must schedule" even if
     * the delay is unchanged.
     */
    private ScheduledFuture pollingFuture;
    /**
     * Milliseconds between polls. It starts at 250, but the first setPollingDelay call still
     * schedules because pollingFuture is null at that point.
     */
    private int pollDelay = 250;

    /**
     * Gets a timestamp on every poll tick, including ticks that return early without pinging. It
     * is read through getPollingMetric.
     */
    private StatMetric pollingMetric = new StatMetric();

    /**
     * The Gateway's tag provider functions.
     */
    private final TagProviderRpc tagProviderRpc;

    /**
     * Order matters here: this.context must be assigned before the final setPollingDelay call,
     * because scheduling goes through context.getExecutionManager(). That last call always
     * schedules the first poll, since pollingFuture is still null.
     */
    public GatewayTagInterface(ClientContext context, TagProviderRpc tagProviderRpc) {
        // A project without a default tag provider (null, or blank as the project routes store it)
        // takes "default", as the listener below does.
        defaultProvider = StringUtils.defaultIfBlank(context.getDefaultTagProviderName(), "default");

        this.context = context;
        this.tagProviderRpc = tagProviderRpc;

        // A null or blank new value falls back to "default". Proxies already cached under the old
        // default name keep serving that name; only later lookups with a blank name see the change.
        context.addPropertyChangeListener(
            "defaultSQLTagsProviderName",
            evt -> defaultProvider = StringUtils.defaultIfBlank((String) evt.getNewValue(),
                "default"));

        // The listener re-reads context.getTagPollRate() instead of using the event value.
        // setPollingDelay then leaves the schedule alone when the clamped rate equals the current
        // delay.
        context.addPropertyChangeListener("tagPollRate",
            evt -> setPollingDelay(context.getTagPollRate()));
        subscriptionMgr = new ClientTagSubscriptionManager(context);

        // Example: a poll rate of 1000 schedules runPoll with 1000 ms as both the initial delay
        // and the delay between runs.
        setPollingDelay(context.getTagPollRate());
    }

    /**
     * Subscriptions are shut down first, then the poll is cancelled. Cached proxies remain in
     * gwProviders.
     */
    public void shutdown() {
        subscriptionMgr.shutdown();

        stopPolling();
    }

    /**
     * cancel(false) lets a runPoll that is already executing finish rather than interrupting it.
     * Clearing the field lets a later setPollingDelay schedule again.
     */
    protected void stopPolling() {
        if (pollingFuture != null) {
            pollingFuture.cancel(false);
            pollingFuture = null;
        }
    }

    protected void setPollingDelay(int millis) {
        // Clamps the delay to at least 50 ms. Example: 20 becomes 50, while 250 stays 250.
        int newDelay = Math.max(50, millis);

        // Reschedules only when the clamped delay differs or nothing is scheduled. Example:
        // pollDelay 250 with a live future and an input of 250 does nothing, so nothing is logged
        // either.
        if (newDelay != pollDelay || pollingFuture == null) {
            pollDelay = newDelay;

            // The old schedule is cancelled first so that it does not keep firing alongside the
            // new one.
            stopPolling();

            pollingFuture = context.getExecutionManager().scheduleWithFixedDelay(this::runPoll, pollDelay,
                    pollDelay, TimeUnit.MILLISECONDS);

            logger.infof("Tag poll rate changed to %d ms", pollDelay);
        }
    }

    /**
     * Runs on each scheduled tick. The only gateway traffic it makes is the ping, and no tag
     * values are read here.
     */
    protected void runPoll() {
        // just return if we're down
        try {
            // Recorded before the connection checks, so the metric counts ticks even while the
            // connection is down.
            pollingMetric.update(System.currentTimeMillis());

            logger.debug("Executing tag poll...");

            // Each tick looks up the GatewayConnectionManager singleton again, so a changed
            // connection state is seen on the next tick.
            if (!GatewayConnectionManager.getInstance().isConnectionUp()) {
                logger.debug("... poll canceled, connection is not up.");
                return;
            }

            // connection mode 1 is the client mode
            if (GatewayConnectionManager.getInstance().getConnectionMode() == 1) {
                logger.debug("... poll canceled, client mode does not allow reading.");
                return;
            }

            // Reached only when the connection is up and the mode is not 1.
            GatewayConnectionManager.getInstance().getGatewayInterface().ping();

            logger.debug("...poll finished.");
        } catch (Exception e) {
            // Every exception is caught inside the task, so a failed tick is logged and the method
            // returns normally to the scheduler.
            logger.error("Error executing tag poll.", e);
        }
    }

    /**
     * Null in gives null out. A path whose source is non-blank, such as "Sim", comes back as the
     * same object.
     */
    protected TagPath clean(TagPath path) {
        if (path == null) {
            return null;
        }
        // A blank source gets wrapped in a SourceAlteredTagPath carrying the default name current
        // at this call. Example: with defaultProvider "default", a path with an empty source is
        // sent with source "default".
        return StringUtils.isBlank(path.getSource()) ? new SourceAlteredTagPath(path, defaultProvider) : path;
    }

    /**
     * Always builds a new ArrayList of the same size and order. Null elements stay null, and a
     * null list throws from forEach.
     */
    protected ArrayList<TagPath> clean(List<TagPath> paths) {
        ArrayList<TagPath> ret = new ArrayList<>();
        paths.forEach(p -> ret.add(clean(p)));
        return ret;
    }

    /**
     * Resolves a provider name to its proxy under the gwProviders lock, so concurrent callers
     * asking for the same name receive the same proxy instance.
     */
    public ClientTagProvider get(String providerName) {
        synchronized (gwProviders) {
            if (defaultProvider == null) {
                // we don't have a default provider yet. because it's async,
                // we'll get a future update to this and will be able to give
                // them the right proxy at that point.
                return ERROR_PROVIDER;
            } else {
                // Keys are lower-cased, so "Sim" and "SIM" share one proxy. A blank name uses
                // defaultProvider; for example, "Default" as the default gives key "default". The
                // proxy keeps the lower-cased key as its provider name.
                return gwProviders.computeIfAbsent(
                        (StringUtils.isBlank(providerName) ? defaultProvider : providerName).toLowerCase(),
                        (key) -> new GatewayProviderProxy(key));
            }
        }
    }

    /**
     * The gateway call runs on the caller's thread, so the returned future is already complete.
     * root and filter are sent exactly as given.
     */
    public CompletableFuture<Results<Result>> browseHistoricalTagsAsync(QualifiedPath root,
                                                                        BrowseFilter filter) {
        CompletableFuture<Results<Result>> future = new CompletableFuture<>();
        try {
            Results<Result> ret = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                    "TagProviderRpc.browseHistoricalTagsAsync",
                    root, filter
            );
            future.complete(ret);
        } catch (Exception e) {
            future.completeExceptionally(e);
        }

        return future;
    }

    /**
     * The provider name is sent as passed; proxies pass their own lower-cased name. The future is
     * complete on return, holding either the result or any exception.
     */
    public CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(String provider,
                                                                               BrowseElement root,
                                                                               BrowseFilter filter) {
        CompletableFuture<Results<BrowseElement>> future = new CompletableFuture<>();
        try {
            Results<BrowseElement> ret = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                    "TagProviderRpc.browseTagDataSources",
                    provider, root, filter
            );
            future.complete(ret);
        } catch (Exception e) {
            future.completeExceptionally(e);
        }

        return future;
    }

    /**
     * Blank sources in the list are filled with the default provider by clean() before the call.
     * Nothing is returned to the caller.
     */
    public void copyTagsToClipboard(List<TagPath> tagPaths, boolean removeOriginalTags) {
        try {
            GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                    "TagProviderRpc.copyTagsToClipboard",
                    clean(tagPaths), removeOriginalTags
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Synchronous like the other gateway calls here: the future is already completed or failed
     * when it is returned.
     */
    public CompletableFuture<List<QualityCode>> pasteFromClipboard(TagPath destination) {
        CompletableFuture<List<QualityCode>> future = new CompletableFuture<>();
        try {
            List<QualityCode> results = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                    "TagProviderRpc.pasteFromClipboard",
                    destination
            );
            future.complete(results);
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * The tag list is cleaned into a new ArrayList and the destination is cleaned on its own. copy
     * and collisionPolicy are sent unchanged, and any exception fails the future.
     */
    public CompletableFuture<List<QualityCode>> moveTagsAsync(List<TagPath> tags, TagPath destination,
                                                              boolean copy,
                                                              CollisionPolicy collisionPolicy,
                                                              SecurityContext securityContext) {
        CompletableFuture<List<QualityCode>> future = new CompletableFuture<>();
        try {
            List<QualityCode> ret = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                    "TagProviderRpc.moveTags",
                    clean(tags),
                    clean(destination), copy,
                    collisionPolicy
            );
            future.complete(ret);
        }  catch (Exception e) {
            future.completeExceptionally(e);
        }

        return future;
    }

    /**
     * Only the tag path is cleaned; newName and the collision policy are sent unchanged.
     */
    public CompletableFuture<QualityCode> renameTagAsync(TagPath tag, String newName, CollisionPolicy collisionPolicy) {
        CompletableFuture<QualityCode> future = new CompletableFuture<>();
        try {
            QualityCode ret = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                    "TagProviderRpc.renameTag",
                    clean(tag),
                    newName,
                    collisionPolicy
            );
            future.complete(ret);
        }  catch (Exception e) {
            future.completeExceptionally(e);
        }

        return future;
    }

    /**
     * Package-private access to the metric that runPoll updates on each tick.
     */
    StatMetric getPollingMetric() {
        return pollingMetric;
    }

    /**
     * Taken from the shared subscription manager, not tracked by this class.
     */
    StatMetric getValueChangeMetric() {
        return subscriptionMgr.getValueChangeMetric();
    }

    /**
     * Stands for one Gateway tag provider, named by the lower-cased key it was created under. Most
     * methods send a TagProviderRpc call on the calling thread and return a future that is already
     * complete. readAsync and writeAsync are the two that hand the call to another thread.
     */
    protected class GatewayProviderProxy implements ClientTagProvider {
        /**
         * Lower-cased by get() before construction. Calls that name the provider explicitly send
         * this value.
         */
        String provider;
        /**
         * Null until a getPropertiesAsync call succeeds with a non-null value; reads and writes
         * synchronize on the proxy.
         */
        TagProviderProps providerProps = null;

        public GatewayProviderProxy(String provider) {
            this.provider = provider;
        }

        /**
         * Empty: polling and subscriptions are started and stopped by the enclosing interface, not
         * per proxy.
         */
        @Override
        public void startup() {
        }

        @Override
        public void shutdown() {
        }

        @Override
        public CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(
                BrowseElement root, BrowseFilter filter) {
            // Delegates to the enclosing method with this proxy's lower-cased name.
            return GatewayTagInterface.this.browseTagDataSourcesAsync(provider, root, filter);
        }

        @Override
        public CompletableFuture<QualityCode> importTagDataSourcesAsync(TagPath target, List<BrowseElement> elements) {
            CompletableFuture<QualityCode> future = new CompletableFuture<>();
            try {
                // The collision policy is fixed to Rename whatever the caller wants. The elements
                // are copied into a new ArrayList before being sent.
                QualityCode ret = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                        "TagProviderRpc.importReferenceTags",
                        target, CollisionPolicy.Rename, Lists.newArrayList(elements)
                );
                future.complete(ret);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }

            return future;
        }

        @Override
        public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath tagPath, BrowseFilter filter) {
            CompletableFuture<Results<NodeDescription>> future = new CompletableFuture<>();

            long start = System.currentTimeMillis();
            try {
                 Results<NodeDescription> tags = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                        "TagProviderRpc.browse",
                        clean(tagPath),
                        filter
                );
                future.complete(tags);
            } catch (GatewayException e) {
                future.completeExceptionally(e);
            }
            logger.debugf("Browse completed in %s", FormatUtil.formatDurationSince(start));
            return future;
        }

        @Override
        public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> tagPaths, SecurityContext security) {
            CompletableFuture<List<QualifiedValue>> future = new CompletableFuture<>();
            CompletableFuture.runAsync(() -> {
                try {
                    List<QualifiedValue> values = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                            "TagProviderRpc.read",
                            clean(tagPaths));
                    future.complete(values);
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            });

            return future;
        }

        @Override
        public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> tagPaths, List<QualifiedValue> values,
                                                               SecurityContext security) {
            CompletableFuture<List<QualityCode>> future = new CompletableFuture<>();
            // Any exception from the gateway call fails the returned future.
            CompletableFuture.runAsync(() -> {
                try {
                    List<QualityCode> results = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                            "TagProviderRpc.write",
                            clean(tagPaths),
                            Lists.newArrayList(values)
                    );
                    future.complete(results);
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            });
            return future;
        }

        @Override
        public CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(
            List<TagPath> tagPaths, boolean recursive, boolean localOnly) {
            CompletableFuture<List<TagConfigurationModel>> future = new CompletableFuture<>();
            try {
                List<TagConfigurationModel> tagConfigs = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                        "TagProviderRpc.getTagConfigs",
                        clean(tagPaths),
                        recursive,
                        localOnly
                );
                future.complete(tagConfigs);
            } catch (GatewayException e) {
                future.completeExceptionally(e);
            }

            return future;
        }

        @Override
        public CompletableFuture<List<QualityCode>> saveTagConfigsAsync(
            List<TagConfiguration> tagConfigs, CollisionPolicy policy, SecurityContext securityContext) {
            CompletableFuture<List<QualityCode>> future = new CompletableFuture<>();
            try {
                List<QualityCode> results = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                        "TagProviderRpc.saveTagConfigs",
                        provider, Lists.newArrayList(tagConfigs), policy
                );

                future.complete(results);
            } catch (GatewayException e) {
                future.completeExceptionally(e);
            }

            return future;
        }

        @Override
        public CompletableFuture<List<QualityCode>> removeTagConfigsAsync(
            List<TagPath> tagPaths, SecurityContext securityContext) {
            CompletableFuture<List<QualityCode>> future = new CompletableFuture<>();
            try {
                List<QualityCode> results = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                        "TagProviderRpc.removeTagConfigs",
                        clean(tagPaths));

                future.complete(results);
            } catch (GatewayException e) {
                future.completeExceptionally(e);
            }

            return future;
        }

        @Override
        public CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync() {
            CompletableFuture<List<TagGroupConfiguration>> future = new CompletableFuture<>();
            try {
                List<TagGroupConfiguration> groups = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                        "TagProviderRpc.getTagGroups",
                        provider
                );

                future.complete(groups);
            } catch (GatewayException e) {
                future.completeExceptionally(e);
            }

            return future;
        }

        @Override
        public CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> tagGroups) {
            CompletableFuture<List<QualityCode>> future = new CompletableFuture<>();
            try {
                List<QualityCode> results = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                        "TagProviderRpc.saveTagGroups",
                        Lists.newArrayList(tagGroups)
                );

                future.complete(results);
            } catch (GatewayException e) {
                future.completeExceptionally(e);
            }

            return future;
        }

        @Override
        public CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> tagGroupNames) {
            CompletableFuture<List<QualityCode>> future = new CompletableFuture<>();
            try {
                List<QualityCode> results = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                        "TagProviderRpc.removeTagGroups",
                        Lists.newArrayList(tagGroupNames)
                );

                future.complete(results);
            } catch (GatewayException e) {
                future.completeExceptionally(e);
            }

            return future;
        }

        @Override
        public CompletableFuture<TagProviderProps> getPropertiesAsync() {
            // Provider properties are cached once they have been loaded
            synchronized (this) {
                if (providerProps != null) {
                    return CompletableFuture.completedFuture(providerProps);
                }
            }

            CompletableFuture<TagProviderProps> future = new CompletableFuture<>();
            try {
                TagProviderProps properties = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                        "TagProviderRpc.getProperties",
                        provider
                );
                future.complete(properties);
            } catch (GatewayException e) {
                future.completeExceptionally(e);
            }

            // whenComplete returns a new future with the same outcome. Because this future is
            // already complete, the callback runs right here, so the cache is set before the
            // method returns. A failure or null result is not cached, and the next call fetches
            // again.
            return future.whenComplete((p, t) -> {
                if (p != null) {
                    synchronized (this) {
                        providerProps = p;
                    }
                }
            });
        }

        //  ======== conn mgmt / subscriptions ========

        @Override
        public CompletableFuture<Void> subscribeAsync(List<TagPath> tagPaths, List<TagChangeListener> listeners) {
            // The paths are passed to the manager as given. The returned future is already
            // complete with null once the manager call returns.
            subscriptionMgr.subscribe(tagPaths, listeners);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<Void> unsubscribeAsync(List<TagPath> tagPaths, List<TagChangeListener> listeners) {
            subscriptionMgr.unsubscribe(tagPaths, listeners);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync() {
            CompletableFuture<ConfigurationPropertyModel> future = new CompletableFuture<>();
            try {
                ConfigurationPropertyModel results = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                        "TagProviderRpc.getTagGroupConfigModel",
                        provider
                );

                future.complete(results);
            } catch (GatewayException e) {
                future.completeExceptionally(e);
            }

            return future;
        }

        @Override
        public CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync() {
            CompletableFuture<ConfigurationPropertyModel> future = new CompletableFuture<>();
            try {
                ConfigurationPropertyModel results = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                        "TagProviderRpc.getTagConfigModel",
                        provider
                );

                future.complete(results);
            } catch (GatewayException e) {
                future.completeExceptionally(e);
            }

            return future;
        }

        @Override
        public CompletableFuture<TagDiagnostics> getDiagnosticsAsync(TagPath path) {
            CompletableFuture<TagDiagnostics> future = new CompletableFuture<>();
            try {
                TagDiagnostics value = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                        "TagProviderRpc.getTagDiagnostics",
                        clean(path)
                );

                future.complete(value);
            } catch (GatewayException e) {
                future.completeExceptionally(e);
            }

            return future;
        }

        @Override
        public CompletableFuture<TagProviderInformation> getStatusInformation() {
            CompletableFuture<TagProviderInformation> future = new CompletableFuture<>();
            try {
                TagProviderInformation value = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                        "TagProviderRpc.getStatusInformation",
                        provider
                );

                future.complete(value);
            } catch (GatewayException e) {
                future.completeExceptionally(e);
            }

            return future;
        }

        @Override
        public CompletableFuture<List<QualityCode>> importTagsAsync(
            TagPath basePath, String importText, String importType, CollisionPolicy cp) {
            CompletableFuture<List<QualityCode>> future = new CompletableFuture<>();
            try {
                List<QualityCode> qc = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                        "TagProviderRpc.importTags",
                        basePath, importText, importType, cp
                );
                future.complete(qc);
            } catch (GatewayException e) {
                future.completeExceptionally(e);
            }
            return future;
        }


        /**
         * Blocks on getPropertiesAsync, which is already complete, either cached or fetched on
         * this thread. The name comes from the gateway's properties, not from the lower-cased key.
         * A failed fetch or null properties ends in the catch and returns null.
         */
        @Override
        public String getName() {
            try {
                TagProviderProps props = getPropertiesAsync().get();
                return props.getName();
            } catch (Exception ignored) {
            }

            return null;
        }

        /**
         * Throws for every call. The RPC for moving tags is sent by the enclosing
         * GatewayTagInterface.moveTagsAsync.
         */
        @Override
        public CompletableFuture<List<QualityCode>> moveTagsAsync(List<TagPath> tags, TagPath destination,
                                                                  boolean copy,
                                                                  CollisionPolicy collisionPolicy,
                                                                  SecurityContext securityContext) {
            throw new UnsupportedOperationException();
        }

        /**
         * The Gateway applies the security of this client's session.
         */
        @Override
        public CompletableFuture<List<QualityCode>> importTagsAsync(
            TagPath basePath, String importText, String importType, CollisionPolicy cp, SecurityContext context) {
            return importTagsAsync(basePath, importText, importType, cp);
        }

        @Override
        public CompletableFuture<List<QualityCode>> importTagsZippedAsync(
            TagPath basePath, byte[] raw, String importType, CollisionPolicy cp, SecurityContext context) {
            CompletableFuture<List<QualityCode>> future = new CompletableFuture<>();
            try {
                future.complete(tagProviderRpc.importTagsZipped(clean(basePath), raw, importType, cp));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
            return future;
        }

        /**
         * The Gateway applies the security of this client's session.
         */
        @Override
        public CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> tagGroups,
                                                                       SecurityContext securityContext) {
            return saveTagGroupsAsync(tagGroups);
        }

        /**
         * The Gateway applies the security of this client's session.
         */
        @Override
        public CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> tagGroupNames,
                                                                         SecurityContext securityContext) {
            return removeTagGroupsAsync(tagGroupNames);
        }

        /**
         * A failure is logged; the Gateway ignores groups that do not exist.
         */
        @Override
        public void requestTagGroupExecution(String groupName) {
            try {
                GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                    "TagProviderRpc.requestTagGroupExecution", provider, groupName);
            } catch (GatewayException e) {
                logger.errorf("Error requesting execution of tag group '%s' of provider '%s'", groupName, provider, e);
            }
        }

        @Override
        public CompletableFuture<List<QualityCode>> reinitializeTagsAsync(List<TagPath> paths) {
            CompletableFuture<List<QualityCode>> future = new CompletableFuture<>();
            try {
                List<QualityCode> results = GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                    "TagProviderRpc.reinitializeTags",
                    new ArrayList<>(paths)
                );

                future.complete(results);
            } catch (GatewayException e) {
                future.completeExceptionally(e);
            }

            return future;
        }

    }

    /**
     * Stateless and gateway-free. Calls that act on a list return one Bad_NotFound per input item,
     * so the results line up with the inputs by position. Queries return null or an empty list,
     * which callers must handle.
     */
    protected static class ErrorClientTagProvider implements ClientTagProvider {
        @Override
        public CompletableFuture<Void> subscribeAsync(List<TagPath> tagPaths, List<TagChangeListener> listeners) {
            // Listeners are not stored, so no change events will ever come from this provider.
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<Void> unsubscribeAsync(List<TagPath> tagPaths, List<TagChangeListener> listeners) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<QualityCode> importTagDataSourcesAsync(TagPath location, List<BrowseElement> elements) {
            // One code for the whole import, whatever the number of elements.
            return CompletableFuture.completedFuture(QualityCode.Bad_NotFound);
        }

        @Override
        public CompletableFuture<List<QualityCode>> moveTagsAsync(List<TagPath> tags, TagPath destination,
                                                                  boolean copy,
                                                                  CollisionPolicy collisionPolicy,
                                                                  SecurityContext securityContext) {
            // Example: three tags give [Bad_NotFound, Bad_NotFound, Bad_NotFound]. An empty list
            // gives an empty list, and a null list throws.
            return CompletableFuture.completedFuture(
                    tags.stream()
                            .map(tp -> QualityCode.Bad_NotFound)
                            .collect(Collectors.toList())
            );
        }

        @Override
        public void startup() {
        }

        @Override
        public void shutdown() {
        }

        @Override
        public CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(
                BrowseElement root, BrowseFilter filter) {
            // Completes with null rather than an empty Results.
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath tagPath, BrowseFilter filter) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> tagPaths,
                                                                 SecurityContext securityContext) {
            // One QualifiedValue.NOT_FOUND per path, in the same order as the paths.
            return CompletableFuture.completedFuture(
                    tagPaths.stream()
                            .map(tp -> QualifiedValue.NOT_FOUND)
                            .collect(Collectors.toList())
            );
        }

        @Override
        public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> tagPaths, List<QualifiedValue> values,
                                                               SecurityContext securityContext) {
            // The size follows tagPaths, not values.
            return CompletableFuture.completedFuture(
                    tagPaths.stream()
                            .map(tp -> QualityCode.Bad_NotFound)
                            .collect(Collectors.toList())
            );
        }

        @Override
        public CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(
            List<TagPath> tagPaths, boolean recursive, boolean localPropsOnly) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<List<QualityCode>> saveTagConfigsAsync(
            List<TagConfiguration> tagEdits, CollisionPolicy collisionPolicy, SecurityContext securityContext) {
            // One Bad_NotFound per edit, in order.
            return CompletableFuture.completedFuture(
                    tagEdits.stream()
                            .map(tp -> QualityCode.Bad_NotFound)
                            .collect(Collectors.toList())
            );
        }

        @Override
        public CompletableFuture<List<QualityCode>> removeTagConfigsAsync(
            List<TagPath> tagPaths, SecurityContext securityContext) {
            return CompletableFuture.completedFuture(
                    tagPaths.stream()
                            .map(tp -> QualityCode.Bad_NotFound)
                            .collect(Collectors.toList())
            );
        }

        @Override
        public CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync() {
            // An empty list, unlike the null that other queries here return.
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        @Override
        public CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> tagGroups) {
            return CompletableFuture.completedFuture(
                    tagGroups.stream()
                            .map(tp -> QualityCode.Bad_NotFound)
                            .collect(Collectors.toList())
            );
        }

        @Override
        public CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> tagGroupNames) {
            return CompletableFuture.completedFuture(
                    tagGroupNames.stream()
                            .map(tp -> QualityCode.Bad_NotFound)
                            .collect(Collectors.toList())
            );
        }

        @Override
        public CompletableFuture<TagProviderProps> getPropertiesAsync() {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync() {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync() {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<TagDiagnostics> getDiagnosticsAsync(TagPath path) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<TagProviderInformation> getStatusInformation() {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<List<QualityCode>> importTagsAsync(
            TagPath basePath, String importText, String importType, CollisionPolicy cp) {
            // Empty whatever the import text holds.
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        @Override
        public CompletableFuture<List<QualityCode>> importTagsAsync(
            TagPath basePath, String importText, String importType, CollisionPolicy cp, SecurityContext context) {
            return importTagsAsync(basePath, importText, importType, cp);
        }

        @Override
        public CompletableFuture<List<QualityCode>> importTagsZippedAsync(
            TagPath basePath, byte[] raw, String importType, CollisionPolicy cp, SecurityContext context) {
            // The bytes are not read; this delegates with null text, which also yields an empty
            // list.
            return importTagsAsync(basePath, null, importType, cp);
        }

        @Override
        public CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> tagGroups,
                                                                       SecurityContext securityContext) {
            // The security context is dropped and the answer is the same per-group Bad_NotFound
            // list.
            return saveTagGroupsAsync(tagGroups);
        }

        @Override
        public CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> tagGroupNames,
                                                                         SecurityContext securityContext) {
            // The security context is dropped and the answer is the same per-name Bad_NotFound
            // list.
            return removeTagGroupsAsync(tagGroupNames);
        }

        /**
         * There is no provider whose group could run.
         */
        @Override
        public void requestTagGroupExecution(String groupName) {
            logger.debugf("No tag provider known yet; not executing tag group '%s'", groupName);
        }

        @Override
        public String getName() {
            // There is no provider to name, so null is returned, matching what a proxy's getName
            // returns on failure.
            return null;
        }
    }
}
