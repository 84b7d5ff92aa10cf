/*
 * Keeps one provider's tag groups as wrappers in a concurrent map, keyed by the lowercased group
 * name. Saves and deletes go to the resource handler, and the map changes only when the handler
 * reports events to onResourceEvent, which startup subscribes. Listeners and tasks can ask for a
 * group before any config exists. That creates an empty wrapper, which a later config event fills
 * in. Lookups and changes that must agree lock on the map itself. A single-thread scheduled
 * executor made in the constructor is handed to each group when config is applied, and shutdown
 * stops it.
 */
package com.garvozo.ignition.gateway.tags.evaluation.groups;

import com.google.common.collect.Maps;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.CommonTagGroupProperties;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.config.storage.resource.TagGroupResourceHandler;
import com.garvozo.ignition.gateway.tags.resource.TagGroupResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

public class TagGroupManagerImpl implements TagGroupManager {
    public static final String MDC_TAG_GROUP = "tagGroup";
    public static final String LOGGER_NAME = "tags.execution.groups";

    private static final LoggerEx logger = LoggerEx.newBuilder().build(LOGGER_NAME);

    private final String providerName;
    private final GatewayContext context;
    /**
     * Read only when the Initial event arrives, so setup must run before that event for the flag
     * to count.
     */
    private final AtomicBoolean isNewProvider = new AtomicBoolean(false);
    private final TagGroupResourceHandler resources;
    /**
     * Wrappers may exist here without any config, created only to hold listeners or tasks.
     */
    private final Map<String, ExecutingTagGroupWrapper> groups = Maps.newConcurrentMap();
    /**
     * Held in an AtomicReference so shutdown can take it exactly once; afterwards get() returns
     * null.
     */
    private final AtomicReference<ScheduledExecutorService> grpSvc = new AtomicReference<>();
    private final TagGroupFactory factory;

    public TagGroupManagerImpl(String providerName, GatewayContext context, TagGroupResourceHandler resources) {
        this.providerName = providerName;
        this.resources = resources;
        this.context = context;
        factory = new TagGroupFactory(providerName);

        // A provider named "p1" gives the thread factory the name "tag-group-manager-p1"; a null
        // provider gives "tag-group-manager".
        String tpcName = providerName != null ? "-" + providerName : "";
        grpSvc.set(Executors.newSingleThreadScheduledExecutor(
            TPC.newThreadFactory("tag-group-manager" + tpcName, "Tags")));
    }

    public void setup(boolean isNew) {
        isNewProvider.set(isNew);
    }

    public void startup() {
        // From here on, every handler event is routed to onResourceEvent.
        resources.startup(this::onResourceEvent);
    }

    public void shutdown() {
        resources.shutdown();

        // Swapping in null means a repeated shutdown finds nothing and stops the executor only
        // once.
        var svc = grpSvc.getAndSet(null);
        if (svc != null) {
            svc.shutdown();
        }
    }

    /**
     * Failures are returned as an Error_Exception quality carrying the exception message instead
     * of being thrown.
     */
    public QualityCode register(TagGroupConfiguration config) {
        try {
            resources.register(config);
            return QualityCode.Good;
        } catch (Exception e) {
            return QualityCode.Error_Exception.derive(e.getMessage());
        }
    }

    public QualityCode delete(String group) {
        try {
            resources.delete(group);
            return QualityCode.Good;
        } catch (Exception e) {
            return QualityCode.Error_Exception.derive(e.getMessage());
        }
    }

    private void onResourceEvent(TagGroupResourceHandler.Event event) {
        // Default groups are created only when the initial load is empty and either the provider
        // or its configuration is new; otherwise each existing config is loaded, and an empty list
        // loads nothing.
        if (event instanceof TagGroupResourceHandler.Event.Initial initial) {
            if (initial.getConfigs().isEmpty() &&
                (isNewProvider.get() || initial.isNewConfiguration())) {

                registerDefaultTagGroups();
            } else {
                initial.getConfigs().forEach(this::internalAddGroup);
            }
        } else if (event instanceof TagGroupResourceHandler.Event.Added added) {
            internalAddGroup(added.getConfig());
        } else if (event instanceof TagGroupResourceHandler.Event.Removed removed) {
            internalDeleteGroup(removed.getName());
        } else if (event instanceof TagGroupResourceHandler.Event.Updated updated) {
            // Updates reuse the add path because getOrCreateTagGroup finds the existing wrapper
            // and applyConfig applies the new config to it.
            internalAddGroup(updated.getNewConfig());
        }
    }

    private void registerDefaultTagGroups() {
        logger.debugf("Registering default tag groups.");

        // Fails at once with a NullPointerException if the rate property has no default.
        var defaultRate = Objects.requireNonNull(CommonTagGroupProperties.Rate.getDefaultValue());

        // register returns a QualityCode, which is the result of the save action.
        register(TagGroupResource.createDefaultTagGroup("Default", defaultRate));
        register(TagGroupResource.createDefaultTagGroup("Default Historical", 10_000));
    }

    private void internalAddGroup(TagGroupConfiguration config) {
        var name = config.getName();
        // The MDC entry, for example "p1/Default", is removed when the try block ends. Exceptions
        // are logged per group, so one bad config does not stop the rest of an Initial batch from
        // loading.
        try (var c = MDC.putCloseable(MDC_TAG_GROUP, String.format("%s/%s", providerName, name))) {
            updateOrCreateTagGroup(name, config);
            logger.debugf("Loaded tag group: %s", config);
        } catch (Exception e) {
            logger.error(String.format("Exception thrown when loading tag group '%s'",
                config.getName()), e);
        }
    }

    /**
     * Only wrappers reporting valid are included, each rebuilt from its target; a new mutable list
     * is returned on each call.
     */
    public List<TagGroupConfiguration> getGroupConfigurations() {
        return groups.values().stream()
            .filter(TagGroup::isValid)
            .map(tg -> new TagGroupConfiguration(tg.getTarget(), false))
            .collect(Collectors.toCollection(ArrayList::new));
    }

    public List<String> getGroupNames() {
        return groups.values().stream()
            .filter(ExecutingTagGroupWrapper::isValid)
            .map(ExecutingTagGroupWrapper::getName)
            .collect(Collectors.toList());
    }

    /**
     * Counts every wrapper, including ones that are not valid and so are left out of
     * getGroupNames.
     */
    public int getGroupCount() {
        return groups.size();
    }

    public TagGroup get(String name) {
        return groups.get(StringUtils.lowerCase(name));
    }

    /**
     * Get or create a {@link TagGroup} by Name.
     * Adds the assigned listener after putting the tag group in the collection, thus it's guaranteed to be seen there.
     * Returns null if the tag group hasn't been started yet.
     *
     * @param groupName tag group name
     * @param listener  the tag group listener to be added
     * @return the {@link TagGroup}, or null if it hasn't been started yet
     */
    @Override
    public TagGroup addListener(String groupName, TagGroupListener listener) {
        // Creating the wrapper on demand keeps a listener registered before its config arrives;
        // the caller gets the group only once it has started.
        var g = getOrCreateTagGroup(groupName);
        g.addListener(listener);

        return g.started() ? g : null;
    }

    @Override
    public TagGroup removeListener(String groupName, TagGroupListener listener) {
        // Removing the last listener leaves the wrapper in the map; only internalDeleteGroup's
        // cleanup removes wrappers.
        synchronized (groups) {
            ExecutingTagGroupWrapper g = groups.get(StringUtils.lowerCase(groupName));
            if (g != null) {
                g.removeListener(listener);

                return g;
            } else {
                return null;
            }
        }
    }

    @Override
    public void requestExecution(String name) {
        var key = StringUtils.lowerCase(name);
        var grp = groups.get(key);
        if (grp != null) {
            // Names with no wrapper are ignored.
            grp.run(AbstractExecutingTagGroup.ExecState.Request);
            grp.requestExecution();
        }
    }

    private ExecutingTagGroupWrapper getOrCreateTagGroup(String name) {
        var key = StringUtils.lowerCase(name);
        ExecutingTagGroupWrapper g;
        // The check and the put happen under one lock, so concurrent callers share a single
        // wrapper. The wrapper keeps the caller's casing, so "Default" is stored under the key
        // "default".
        synchronized (groups) {
            g = groups.get(key);
            if (g == null) {
                g = new ExecutingTagGroupWrapper(name, factory);
                groups.put(key, g);
            }
        }
        return g;
    }

    private void updateOrCreateTagGroup(String name, TagGroupConfiguration config) {
        var g = getOrCreateTagGroup(name);
        // With a null config this only ensures that the wrapper exists.
        if (config != null) {
            g.applyConfig(this.context, grpSvc.get(), config);
        }
    }

    private void internalDeleteGroup(String group) {
        logger.debugf("Removing tag group: %s", group);
        ExecutingTagGroupWrapper g;

        synchronized (groups) {
            String groupName = StringUtils.lowerCase(group);
            g = groups.get(groupName);
        }

        if (g != null) {
            try (var ignored = MDC.putCloseable(MDC_TAG_GROUP, g.getId())) {
                // The wrapper is deleted first and then dropped from the map only if nothing still
                // uses it. A later config with the same name then reuses a wrapper that was kept.
                g.delete();

                //may be able to delete it from the collection
                maybeRemoveGroup(g);
            } catch (Exception e) {
                logger.errorf("Error deleting tag group '%s'", group, e);
            }

        }
    }

    private void maybeRemoveGroup(ExecutingTagGroupWrapper group) {
        if (group == null) {
            return;
        }

        // The wrapper stays in the map while it still has tasks or listeners or reports valid, so
        // the callers holding it keep a registered group.
        synchronized (groups) {
            //We have no work to do, hence no tasks or listeners.
            if (group.taskCount() == 0 && !group.isValid() && !group.hasListeners()) {
                groups.remove(StringUtils.lowerCase(group.getName()));
            }
        }
    }

    @Override
    public GroupTaskHandle registerTask(String groupName, GroupTask task) {
        // Like addListener, this creates an empty wrapper when the group is not known yet.
        return getOrCreateTagGroup(groupName).addTask(task);
    }
}
