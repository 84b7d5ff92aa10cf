/*
 * Runs the gateway side of alarming. Alarm definitions become evaluators, and every state
 * transition passes through a shelf check, a state-model update, journal storage and listener
 * dispatch, in that order. Shelving records each expiration time in a sorted map, and a single
 * rescheduled cleaner unshelves alarms when their time is reached. Status queries and
 * acknowledgements fan out over a list of providers whose first entry is the local state model. An
 * inner provider syncs alarm events with the redundant peer through snapshots and queued runtime
 * updates, and it pauses evaluation while a full transfer runs. setup must run before startup,
 * because startup uses the redundancy provider, settings handler and aggregator that setup
 * creates.
 */
package com.garvozo.ignition.gateway.alarming;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.BasicMetricValue;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmFilterBuilder;
import com.garvozo.ignition.common.alarming.AlarmListener;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.AlarmSystemEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.ShelvedFilter;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.CommonProperties;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyModelContributor;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.TagEditResources;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alarming.aggregation.AlarmAggregatorImpl;
import com.garvozo.ignition.gateway.alarming.config.GeneralAlarmSettingsConfig;
import com.garvozo.ignition.gateway.alarming.evaluation.Alarm;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmController;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmEvaluator;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmObserver;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmStateSummary;
import com.garvozo.ignition.gateway.alarming.evaluation.BasicAlarmStateSummary;
import com.garvozo.ignition.gateway.alarming.evaluation.conditions.AlarmConditionFactory;
import com.garvozo.ignition.gateway.alarming.journal.AbstractAlarmJournalManager;
import com.garvozo.ignition.gateway.alarming.journal.AlarmJournalManager;
import com.garvozo.ignition.gateway.alarming.journal.AlarmJournalManagerImpl;
import com.garvozo.ignition.gateway.alarming.journal.EdgeJournalManager;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalService;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalServiceImpl;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalStorageIntent;
import com.garvozo.ignition.gateway.alarming.status.AlarmStateModel;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancyDiff;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyChangeOp;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyDiff;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySignature;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySyncException;
import com.garvozo.ignition.gateway.redundancy.types.SnapshotStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.MDC;
import org.jspecify.annotations.NonNull;

/**
 * Acts as the alarm manager, the controller that alarms report transitions to, the resolver for
 * alarm property ids, and a contributor of allowed values to the tag property model.
 */
public class AlarmManagerImpl implements AlarmManager, AlarmController, PropertyResolver, PropertyModelContributor {
   public static final String API_GROUP_NAME = "Alarming";
   /**
    * Delay in milliseconds, 5000 or five seconds, between attempts to deliver events queued while
    * the gateway is still starting.
    */
   private static final long FLUSH_QUEUE_EVENT_RATE = 5000L;
   /**
    * Set by the constructor and replaced by setup, so the context passed to setup is the one used
    * from then on.
    */
   private GatewayContext context;
   /**
    * The two shorter constructors hand this same shelf to the state model, so both read and write
    * one set of shelved paths.
    */
   private final AlarmShelf shelf;
   /**
    * Epoch milliseconds of the expiration the current cleaner will process. It is 0 when nothing
    * is scheduled, and ShelfCleaner uses it as the inclusive upper bound of the groups it expires.
    */
   private final AtomicLong nextExpirationClean;
   /**
    * Future of the pending cleaner task. It is cancelled and replaced whenever a different
    * expiration becomes the earliest one.
    */
   private Future<?> shelfChecker;
   private final AlarmStateModel stateModel;
   private final AbstractAlarmJournalManager<?> journalManager;
   /**
    * Created in setup and registered with the redundancy manager in startup.
    */
   private RedundantAlarmStateProvider redundantState;
   private final LoggerEx log;
   /**
    * Set by shutdown and by the JVM shutdown hook, and read by registerDeadbandCheck, so no
    * deadband executor is created once shutdown has begun.
    */
   private volatile boolean shutdown;
   /**
    * Created on first use by registerDeadbandCheck. It is guarded by this object's monitor, and
    * shutdown also clears it under that monitor.
    */
   private ExecutionManager deadbandChecker;
   /**
    * Monitor guarding isPaused. checkExecution waits on it and setPaused(false) wakes those
    * waiters.
    */
   private final Object pauseLock;
   private boolean isPaused;
   /**
    * Extended alarm properties, keyed by the owner id in lower case so that owner lookup ignores
    * case. The map object itself serves as the lock.
    */
   private final Map<String, List<AlarmProperty<?>>> extendedProps;
   /**
    * Starts at 5 and is replaced by the live-event limit from the general alarm settings when they
    * load.
    */
   private int maxLiveEvents;
   /**
    * When true, events flagged as initial are delivered to every listener instead of only to
    * listeners that ask for initial events.
    */
   private boolean notifyInitial;
   /**
    * Synchronized list. Readers copy it while holding its lock before they stream over it, so
    * registration can run at the same time. The state model is always added first.
    */
   private final List<AlarmProvider> alarmProviders;
   /**
    * Active events raised during gateway startup. Access is guarded by the list's own monitor.
    */
   private final List<AlarmEvent> startupEventQueue;
   private AlarmAggregatorImpl alarmAggregator;
   private SingletonResourceHandler<GeneralAlarmSettingsConfig> generalAlarmSettingsHandler;
   /**
    * Maps an expiration time in epoch milliseconds to the paths shelved until that time. The
    * skip-list keeps the keys ascending, so the first key is always the soonest expiration.
    */
   private final ConcurrentSkipListMap<Long, List<Path>> managerShelfGroups;

   /**
    * Edge editions get an EdgeJournalManager and all other editions get AlarmJournalManagerImpl.
    */
   private static AbstractAlarmJournalManager<?> createJournalManager(GatewayContext context) {
      return PlatformEdition.isEdge() ? new EdgeJournalManager(context) : new AlarmJournalManagerImpl(context);
   }

   public AlarmManagerImpl(GatewayContext context) {
      this(context, new AlarmShelf());
   }

   /**
    * Builds the state model on the same shelf instance, so shelf evaluation during transitions and
    * state-model queries agree.
    */
   public AlarmManagerImpl(GatewayContext context, AlarmShelf shelf) {
      this(context, shelf, AlarmLoggers.Manager, new AlarmStateModel(shelf), createJournalManager(context));
   }

   /**
    * Fields get their defaults before the injected collaborators are stored. The state model is
    * registered as the first provider, so local alarms are tried before any other provider in
    * status queries and acknowledgements.
    */
   public AlarmManagerImpl(GatewayContext context, AlarmShelf shelf, LoggerEx log, AlarmStateModel stateModel, AbstractAlarmJournalManager<?> journalManager) {
      this.nextExpirationClean = new AtomicLong();
      this.shutdown = false;
      this.deadbandChecker = null;
      this.pauseLock = new Object();
      this.isPaused = false;
      this.extendedProps = new HashMap();
      this.maxLiveEvents = 5;
      this.notifyInitial = false;
      this.alarmProviders = Collections.synchronizedList(new ArrayList());
      this.startupEventQueue = new ArrayList();
      this.generalAlarmSettingsHandler = null;
      this.managerShelfGroups = new ConcurrentSkipListMap();
      this.context = context;
      this.shelf = shelf;
      this.log = log;
      this.stateModel = stateModel;
      this.journalManager = journalManager;
      this.alarmProviders.add(stateModel);
   }

   public boolean isRemote() {
      return false;
   }

   /**
    * Order matters here. The redundancy provider must exist before stateModel.setup receives it,
    * and the aggregator is built last on top of the state model that has just been set up.
    */
   public void setup(GatewayContext context) throws Exception {
      this.context = context;
      context.getTagManager().getConfigManager().registerTagPropertyContributor(this);
      this.journalManager.setup();
      this.redundantState = new RedundantAlarmStateProvider(context, "alarm-system");
      // Settings changes go to updateSettings, which copies the live-event limit and the
      // initial-event flag and passes the config on to the state model.
      this.generalAlarmSettingsHandler = SingletonResourceHandler.newBuilder(GeneralAlarmSettingsConfig.META).configurationManager(context.getConfigurationManager()).onChange(this::updateSettings).build();
      context.getConfigurationManager().getResourceTypeMetaRegistry().register(GeneralAlarmSettingsConfig.META);
      this.stateModel.setup(context, this.redundantState);
      this.alarmAggregator = AlarmAggregatorImpl.create(context.getScheduledExecutorService(), this.stateModel);
   }

   /**
    * The shelf and state model start before the journal writes the startup event. The settings
    * handler starts last, and its current resource is applied at once so the limits are in force
    * from startup; updateSettings ignores a null resource.
    */
   public void startup() {
      this.shutdown = false;
      IgnitionGateway.get().getShutdownManager().addShutdownHook(new ShutdownHook());
      this.shelf.startup(this.context);
      this.stateModel.startup();
      this.journalManager.startup();
      // The startup system event is written only after journalManager.startup, so the journal is
      // ready to store it.
      this.journalManager.storeSystemEvent(AlarmSystemEvent.System_Startup.getId(), new EventData());
      this.alarmAggregator.startup();
      this.context.getRedundancyManager().registerSynchronizedStateProvider(this.redundantState);
      this.context.getGatewayNetworkManager().registerIntent(new JournalStorageIntent(this.context));
      JournalServiceImpl journalService = new JournalServiceImpl(this.context);
      this.context.getGatewayNetworkManager().getServiceManager().registerService(JournalService.class, journalService);
      this.generalAlarmSettingsHandler.startup();
      this.updateSettings(this.generalAlarmSettingsHandler.getResource());
   }

   /**
    * The flag is set first so that deadband checks registered during teardown are refused. The
    * shutdown event is stored before the journal itself is shut down.
    */
   public void shutdown() {
      this.shutdown = true;
      this.journalManager.storeSystemEvent(AlarmSystemEvent.System_Shutdown.getId(), new EventData());
      this.journalManager.shutdown();
      this.stateModel.shutdown();
      this.context.getRedundancyManager().unregisterSynchronizedStateProvider("alarm-system");
      this.shelf.shutdown();
      this.alarmAggregator.shutdown();
      // Clears the deadband executor under the same monitor registerDeadbandCheck uses, so a
      // concurrent registration cannot create it again after this point.
      synchronized(this) {
         if (this.deadbandChecker != null) {
            this.deadbandChecker.shutdown();
            this.deadbandChecker = null;
         }
      }

      this.context.getGatewayNetworkManager().unregisterIntent("JOURNAL_STORAGE|2");
      this.context.getGatewayNetworkManager().getServiceManager().unregisterService(JournalService.class);
      this.generalAlarmSettingsHandler.shutdown();
   }

   /**
    * Providers are appended, so acknowledgement tries them after the state model and after any
    * provider registered earlier.
    */
   public void registerAlarmProvider(AlarmProvider provider) {
      this.alarmProviders.add(provider);
      this.log.infof("Registered alarm provider '%s'", new Object[]{provider.getName()});
   }

   public void unregisterAlarmProvider(AlarmProvider provider) {
      this.alarmProviders.remove(provider);
      this.log.infof("Unregistered alarm provider '%s'", new Object[]{provider.getName()});
   }

   public AlarmAggregator getAlarmAggregator() {
      return this.alarmAggregator;
   }

   /**
    * A null config leaves the current limit, the initial-event flag and the state-model settings
    * unchanged.
    */
   protected void updateSettings(GeneralAlarmSettingsConfig config) {
      if (config != null) {
         this.maxLiveEvents = config.getLiveEventLimit();
         this.notifyInitial = config.sendInitialEvents();
         this.stateModel.updateSettings(config);
      }
   }

   public int getLiveEventLimit() {
      return this.maxLiveEvents;
   }

   protected boolean isActive() {
      return this.context.getRedundancyManager().isActive();
   }

   public GatewayContext getContext() {
      return this.context;
   }

   /**
    * Reports whether alarm evaluation may proceed. It returns false at once on a node that is not
    * the active redundancy node, and returns false if it is interrupted while waiting for a pause
    * to end.
    */
   public boolean checkExecution() {
      if (!this.context.getRedundancyManager().isActive()) {
         return false;
      } else {
         // Blocks while the alarm system is paused for a redundancy state transfer.
         synchronized(this.pauseLock) {
            while(this.isPaused) {
               try {
                  // The 10-second timeout makes the loop check isPaused again periodically, even
                  // if a notifyAll is missed.
                  this.pauseLock.wait(10000L);
               } catch (InterruptedException e) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   /**
    * Setting the current value again does nothing. Only the change to unpaused notifies, because
    * that is the only change blocked threads wait for.
    */
   protected void setPaused(boolean value) {
      synchronized(this.pauseLock) {
         if (this.isPaused == value) {
            return;
         }

         this.log.debugf("Setting alarm system paused: %s", new Object[]{value});
         this.isPaused = value;
         if (!value) {
            this.pauseLock.notifyAll();
         }
      }

   }

   @NonNull
   public List<String> getAvailableJournalProfiles() {
      return this.journalManager.getAvailableJournalProfiles();
   }

   /**
    * Builds one Alarm per definition and registers each with the state model. It then unregisters
    * the alarms for sourcePath that are not in the new list, so registering a source again
    * replaces its earlier alarms. The returned evaluator wraps exactly this new list.
    */
   public AlarmEvaluator registerAlarm(QualifiedPath sourcePath, PropertyValueSource parentProperties, AlarmConfiguration configuration, ExpressionParseContext expressionContext) {
      List<Alarm> alarms = new ArrayList();

      for (AlarmDefinition def : configuration.getDefinitions()) {
         Alarm alm = Alarm.create(sourcePath, this, def, expressionContext, parentProperties, AlarmConditionFactory::create);
         alarms.add(alm);
         this.stateModel.register(alm);
      }

      this.stateModel.unregisterRemovedAlarms(sourcePath, alarms);
      Collection<AlarmListener> targets = this.stateModel.getAllListenersFor(sourcePath);
      if (targets != null) {
         // Only listeners that implement AlarmListenerEx and ask for initial events are told about
         // the newly registered alarms. Other listeners are skipped.
         targets.stream().filter((target) -> {
            return target instanceof AlarmListenerEx alarmListenerEx && alarmListenerEx.includeInitialEvents();
         }).map(AlarmListenerEx.class::cast).forEach((listenerEx) -> {
            listenerEx.alarmRegistered(alarms);
         });
      }

      return new AlarmEvaluatorImpl(alarms);
   }

   /**
    * Groups the qualified paths by their "prov" component; a missing component becomes the
    * empty-string group, and entries that are not QualifiedPath are dropped. Each group is shelved
    * locally if the state model knows any of its alarms, and otherwise remotely. Returns true only
    * when no path failed. For example, paths x and y under provider a and z under provider b make
    * two groups: "a" with two paths and "b" with one.
    */
   public Boolean shelve(Collection<Path> paths, int timeoutSeconds, QualifiedPath userId) {
      long start = System.currentTimeMillis();
      HashSet<String> failedShelvePaths = new HashSet();
      Map<String, List<Path>> alarmPathsPerProvider = (Map)paths.stream().filter(QualifiedPath.class::isInstance).map(QualifiedPath.class::cast).collect(Collectors.groupingBy((qp) -> {
         return StringUtils.defaultString(qp.getPathComponent("prov"));
      }));
      Iterator<List<Path>> groupIterator = alarmPathsPerProvider.values().iterator();

      // The outer loop body runs once. The inner loop drains every provider group, and the return
      // statement follows it.
      while(true) {
         while(groupIterator.hasNext()) {
            List<Path> alarmPaths = groupIterator.next();
            // allowShelved lets already shelved alarms match, so a shelve call can also renew or
            // remove an existing shelf.
            AlarmFilter filter = (new AlarmFilterBuilder()).sourceOrDisplayPath(alarmPaths).allowShelved().build();
            AlarmQueryResult localAlarms = this.stateModel.query(filter);
            if (localAlarms.isEmpty()) {
               // With no local matches, the group counts as shelved if any remote shelf manager
               // accepts it. If none does, every path in the group is recorded as failed.
               if (this.shelveRemotely(alarmPaths, timeoutSeconds, userId)) {
                  this.log.debugf("Completed remote shelving operation in %s. {Timeout = %d, Total Alarms = %d}", new Object[]{FormatUtil.formatDurationSince(start), timeoutSeconds, alarmPaths.size()});
               } else {
                  alarmPaths.stream().map(Object::toString).forEach(failedShelvePaths::add);
               }
            } else {
               List<QualifiedPath> localAlarmQPaths = (List)localAlarms.stream().map(AlarmEvent::getSource).toList();
               // Any attempted path that is not exactly the source of one of the returned alarms
               // is recorded as failed.
               alarmPaths.stream().filter(QualifiedPath.class::isInstance).map(QualifiedPath.class::cast).filter((attemptedPath) -> {
                  return !localAlarmQPaths.contains(attemptedPath);
               }).forEach((path) -> {
                  failedShelvePaths.add(path.toString());
               });
               this.shelveLocally(localAlarms, timeoutSeconds, userId);
               // A timeout of zero or less is journaled as ShelveRemoved and a positive one as
               // ShelveApplied. The filter text and user are stored with the event.
               this.journalManager.storeSystemEvent((timeoutSeconds <= 0 ? AlarmSystemEvent.ShelveRemoved : AlarmSystemEvent.ShelveApplied).getId(), new EventData(BasicPropertySet.of(new PropertyValue[]{new PropertyValue(CommonProperties.UserPath, userId), new PropertyValue((Property)CommonAlarmProperties.Filter, filter.toString()), new PropertyValue((Property)CommonAlarmProperties.IsShelved, true)})));
               this.log.debugf("Completed local shelving operation in %s. {Filter = %s, Timeout = %d, Total Alarms = %d}", new Object[]{FormatUtil.formatDurationSince(start), filter.toString(), timeoutSeconds, localAlarms.size()});
            }
         }

         failedShelvePaths.forEach((path) -> {
            this.log.warnf("Alarm '%s' could not be shelved.", new Object[]{path});
         });
         // Runs after every shelve call, so a newly added earliest expiration can pull the cleaner
         // forward.
         this.maybeScheduleShelfCleanup();
         return failedShelvePaths.isEmpty();
      }
   }

   /**
    * Only events whose ShelvingAllowed property is TRUE take part. A non-null date from
    * shelf.register means the alarms are now shelved until that date. A null date unshelves them,
    * and their paths are then removed from every expiration group.
    */
   private void shelveLocally(List<AlarmEvent> localAlarms, int timeoutSeconds, QualifiedPath userId) {
      List<Path> localAlarmPaths = (List)localAlarms.stream().filter((event) -> {
         return Boolean.TRUE.equals(event.getOrDefault((Property)CommonAlarmProperties.ShelvingAllowed));
      }).map(AlarmEvent::getSource).map(Path.class::cast).collect(Collectors.toList());
      Date expire = this.shelf.register(localAlarmPaths, userId, timeoutSeconds);
      // Used as an identity set, so shelvedStateChanged runs once per Alarm object even if several
      // events map to the same alarm.
      IdentityHashMap<Alarm, Void> affectedAlarms = new IdentityHashMap();

      for (AlarmEvent evt : localAlarms) {
         if (!Boolean.TRUE.equals(evt.getOrDefault((Property)CommonAlarmProperties.ShelvingAllowed))) {
            continue;
         }

         // IsShelved follows whether the shelf returned an expiration, so the same code both
         // applies and removes a shelf.
         evt.set((Property)CommonAlarmProperties.IsShelved, expire != null);
         evt.set((Property)CommonAlarmProperties.ShelfExpiration, expire);
         evt.set((Property)CommonAlarmProperties.ShelfUser, userId);
         Collection<AlarmListener> targets = this.stateModel.getAllListenersFor(evt.getSource());
         if (targets != null) {
            targets.forEach((alarmListener) -> {
               alarmListener.onShelved(evt);
            });
         }

         Alarm a = this.stateModel.getAlarm(evt.getSource());
         if (a != null) {
            affectedAlarms.put(a, null);
         }
      }

      if (expire != null) {
         synchronized(this.managerShelfGroups) {
            // Paths sharing an expiration time go into one group. For example, two shelve calls
            // that both expire at 1700 ms leave a single key 1700 holding both path lists.
            this.managerShelfGroups.merge(expire.getTime(), localAlarmPaths, (currentPaths, newPaths) -> {
               currentPaths.addAll((Collection)newPaths);
               return currentPaths;
            });
         }
      } else {
         synchronized(this.managerShelfGroups) {
            // Unshelved paths are taken out of every group, and groups left empty are dropped so
            // they do not trigger a cleaner run.
            this.managerShelfGroups.values().removeIf((paths) -> {
               paths.removeAll(localAlarmPaths);
               return paths.isEmpty();
            });
         }
      }

      affectedAlarms.keySet().forEach(Alarm::shelvedStateChanged);
   }

   /**
    * Copies the providers under the list lock, then offers the group to remote shelf managers in
    * order. anyMatch stops at the first one that accepts, so later managers are not asked. Returns
    * false if there is no remote manager or none accepts.
    */
   private boolean shelveRemotely(List<Path> pathGroup, int timeoutSeconds, QualifiedPath userId) {
      List<AlarmProvider> providersList;
      synchronized(this.alarmProviders) {
         providersList = new ArrayList(this.alarmProviders);
      }

      return providersList.stream().filter(AlarmShelfManager.class::isInstance).map(AlarmShelfManager.class::cast).filter(AlarmShelfManager::isRemote).anyMatch((provider) -> {
         return provider.shelve(pathGroup, timeoutSeconds, userId);
      });
   }

   /**
    * The no-argument form includes remote providers.
    */
   public List<ShelvedPath> getShelvedPaths() {
      return this.getShelvedPaths(true);
   }

   /**
    * Combines the local shelf with the paths from every provider that manages shelves, whether
    * remote or local, all read with the same filter.
    */
   public List<ShelvedPath> getShelvedPaths(ShelvedFilter filter) {
      List<AlarmProvider> providersList;
      synchronized(this.alarmProviders) {
         providersList = new ArrayList(this.alarmProviders);
      }

      ArrayList<ShelvedPath> allShelves = new ArrayList(this.shelf.getShelvedPaths(filter));
      providersList.stream().filter(AlarmShelfManager.class::isInstance).map(AlarmShelfManager.class::cast).flatMap((provider) -> {
         return provider.getShelvedPaths(filter).stream();
      }).forEach(allShelves::add);
      return allShelves;
   }

   /**
    * The local shelf is always included. Providers are included only when their isRemote value
    * equals includeRemote, so false adds only local shelf managers and true adds only remote ones.
    */
   public List<ShelvedPath> getShelvedPaths(boolean includeRemote) {
      List<AlarmProvider> providersList;
      synchronized(this.alarmProviders) {
         providersList = new ArrayList(this.alarmProviders);
      }

      ArrayList<ShelvedPath> allShelves = new ArrayList(this.shelf.getShelvedPaths());
      providersList.stream().filter(AlarmShelfManager.class::isInstance).map(AlarmShelfManager.class::cast).filter((provider) -> {
         return provider.isRemote() == includeRemote;
      }).forEach((provider) -> {
         allShelves.addAll(provider.getShelvedPaths());
      });
      return allShelves;
   }

   /**
    * True only when every id was acknowledged by some provider.
    */
   public boolean acknowledge(Collection<UUID> eventIds, EventData ackData) {
      return this.acknowledgeBulk(eventIds, ackData).isEmpty();
   }

   /**
    * Each query provider acknowledges the ids it knows and returns the ids still unacknowledged,
    * which become the input to the next provider. For example, for ids {A, B, C}, if the state
    * model acknowledges A and B it returns {C}, and only C is passed on. The loop stops early once
    * nothing remains, and the leftover ids are logged and returned.
    */
   public Set<UUID> acknowledgeBulk(Collection<UUID> eventIds, EventData ackData) {
      List<AlarmProvider> providersList;
      synchronized(this.alarmProviders) {
         providersList = new ArrayList(this.alarmProviders);
      }

      Set<UUID> remainingUnackedIds = new HashSet(eventIds);
      // Providers whose getQueryProvider is empty are skipped.
      Iterator<AlarmQueryProvider> providerIterator = providersList.stream().map(AlarmProvider::getQueryProvider).flatMap(Optional::stream).iterator();

      // Each provider acknowledges what it can and hands back the ids it did not know.
      while(providerIterator.hasNext() && !remainingUnackedIds.isEmpty()) {
         AlarmQueryProvider provider = providerIterator.next();
         remainingUnackedIds = provider.acknowledge(remainingUnackedIds, ackData);
      }

      remainingUnackedIds.forEach((id) -> {
         this.log.warnf("An alarm could not be acknowledged. It may no longer be registered. Event details: %s / {%s}", new Object[]{id, ackData});
      });
      return new HashSet(remainingUnackedIds);
   }

   public void addListener(QualifiedPath path, AlarmListener listener) {
      this.stateModel.addListener(path, listener);
   }

   public void removeListener(QualifiedPath path, AlarmListener listener) {
      this.stateModel.removeListener(path, listener);
   }

   @NonNull
   public List<AlarmEvent> getEvents(Collection<UUID> ids) {
      return this.stateModel.getEvents(ids);
   }

   /**
    * Returns true when the event is not shelved. A null shelf is treated as no shelving.
    */
   protected boolean processShelf(AlarmEvent evt) {
      Date shelfVal = this.shelf == null ? null : this.shelf.evaluate(evt);
      return shelfVal == null;
   }

   /**
    * Tags the log context with the alarm name and source for the whole transition. Finished events
    * are removed and marked canceled on every node. On the active node only, the event is also
    * shelf-checked, stored in the model, journaled and dispatched to listeners.
    */
   public void transitionAlarm(@NonNull AlarmEvent evt, AlarmStateTransition transition) {
      MDC.put("alarm-name", evt.getName());
      MDC.put("alarm-source", evt.getSource().toStringSimple());
      if (this.log.isDebugEnabled()) {
         this.log.debug(String.format("Processing alarm transition: %s->%s, id: %s", evt.getSource(), transition, evt.getId()));
      }

      if (this.log.isTraceEnabled()) {
         this.log.trace(String.format("Event Data:%n Active: %s%n Cleared: %s%n Acked: %s", evt.getActiveData(), evt.getClearedData(), evt.getAckData()));
      }

      if (transition == AlarmStateTransition.Finished) {
         // Removal and cancellation happen before the redundancy check, so a backup node also
         // drops finished events from its model.
         this.stateModel.remove(evt);
         evt.set((Property)CommonAlarmProperties.EventCanceled, true);
         // A finished event that was caused by disabling the alarm is journaled as a Disabled
         // transition. A journal failure is logged and does not stop the transition.
         if (evt.getNonNull((Property)CommonAlarmProperties.IsDisabledEvent, false)) {
            try {
               this.journalManager.storeAlarmEvent(evt, AlarmStateTransition.Disabled);
            } catch (Exception e) {
               this.log.errorf("Unable to store disabled alarm '%s/%s' to journal", new Object[]{evt.getSource(), evt.getId(), e});
            }
         }
      }

      if (!this.isActive()) {
         this.log.debugf("Ignoring transition for '%s', not the active redundancy node.", new Object[]{evt.getId()});
         MDC.remove("alarm-name");
         MDC.remove("alarm-source");
      } else {
         boolean notShelved = true;
         // Finished events skip the shelf check, the model update and journaling, and notShelved
         // stays true, so listeners always receive onFinished.
         if (transition != AlarmStateTransition.Finished) {
            notShelved = this.processShelf(evt);
            this.stateModel.update(evt);

            try {
               // An event flagged as an enable is first journaled as Enabled, and the flag is then
               // removed so the enable is recorded only once.
               if (evt.getNonNull((Property)CommonAlarmProperties.IsEnabledEvent, false)) {
                  this.journalManager.storeAlarmEvent(evt, AlarmStateTransition.Enabled);
                  evt.remove((Property)CommonAlarmProperties.IsEnabledEvent);
               }

               // The transition is journaled only when IsJournaled is absent or false, and the
               // property is removed after storing.
               if (!evt.getNonNull((Property)CommonAlarmProperties.IsJournaled, false)) {
                  this.journalManager.storeAlarmEvent(evt, transition);
                  evt.remove((Property)CommonAlarmProperties.IsJournaled);
               }
            } catch (Exception e) {
               this.log.errorf("Unable to store alarm '%s/%s' to journal", new Object[]{evt.getSource(), evt.getId(), e});
            }
         }

         if (notShelved) {
            this.maybeFireEvent(evt, transition);
         } else {
            this.log.debugf("Will not fire event for alarm '%s/%s': the alarm has been shelved.", new Object[]{evt.getSource(), evt.getId()});
         }

         // The disabled flag is cleared only after listeners have seen the event.
         if (evt.contains((Property)CommonAlarmProperties.IsDisabledEvent)) {
            evt.remove((Property)CommonAlarmProperties.IsDisabledEvent);
         }

         MDC.remove("alarm-name");
         MDC.remove("alarm-source");
      }

   }

   /**
    * Copies the provider list under its lock, queries every provider that has a query provider
    * with the same filter, and merges the results into one AlarmQueryResult.
    */
   @NonNull
   public AlarmQueryResult queryStatus(AlarmFilter filter) {
      List<AlarmProvider> providersList;
      synchronized(this.alarmProviders) {
         providersList = new ArrayList(this.alarmProviders);
      }

      List<AlarmQueryResult> queryResults = (List)providersList.stream().map(AlarmProvider::getQueryProvider).flatMap(Optional::stream).map((provider) -> {
         return provider.query(filter);
      }).toList();
      return AlarmQueryResultImpl.buildFrom(queryResults);
   }

   /**
    * Checked exceptions from the journal query are rethrown wrapped in a RuntimeException.
    */
   @NonNull
   public AlarmQueryResult queryJournal(String profile, AlarmFilter filter) {
      try {
         return this.journalManager.query(profile, filter);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   public AlarmJournalManager getJournalManager() {
      return this.journalManager;
   }

   /**
    * Requests are ignored once shutdown has begun. The executor is created under this object's
    * monitor on the first request, and the check is then scheduled outside the lock to run once
    * after delayMS milliseconds.
    */
   public void registerDeadbandCheck(Runnable check, long delayMS) {
      synchronized(this) {
         if (this.shutdown) {
            return;
         }

         if (this.deadbandChecker == null) {
            this.deadbandChecker = this.context.createExecutionManager("Alarm Manager", 1);
            AlarmLoggers.AlarmExecDeadbands.debug("Time deadband exec manager initialized.");
         }
      }

      this.deadbandChecker.executeOnce(check, delayMS);
   }

   /**
    * An event passes the initial-event rule when notifyInitial is on or when it is not flagged as
    * initial. Passing Active events raised while the gateway is STARTING are queued. Everything
    * else is dispatched straight to the source's listeners.
    */
   protected void maybeFireEvent(AlarmEvent evt, AlarmStateTransition state) {
      boolean initialPasses = this.notifyInitial || !evt.getNonNull((Property)CommonAlarmProperties.IsInitialEvent, false);
      // Active events raised while the gateway is starting are queued and delivered once it is running.
      if (initialPasses && this.context.getState() == ContextState.STARTING && state.equals(AlarmStateTransition.Active)) {
         synchronized(this.startupEventQueue) {
            // Only the add into an empty queue schedules a flush, so at most one flush is pending
            // for each batch of queued events.
            if (this.startupEventQueue.isEmpty()) {
               this.context.getExecutionManager().executeOnce(this::flushQueuedEvents, FLUSH_QUEUE_EVENT_RATE);
            }

            this.startupEventQueue.add(evt);
         }

      } else {
         Collection<AlarmListener> targets = this.stateModel.getAllListenersFor(evt.getSource());
         if (targets != null) {
            for (AlarmListener alarmListener : targets) {
               // Listeners that ask for initial events still receive events that failed the rule.
               // For example, with notifyInitial false, an initial Active event reaches only those
               // listeners.
               if (initialPasses || alarmListener.includeInitialEvents()) {
                  switch (state) {
                     case Active:
                        alarmListener.onActive(evt);
                        break;
                     case Clear:
                        alarmListener.onClear(evt);
                        break;
                     case Ack:
                        alarmListener.onAcknowledge(evt);
                        break;
                     case Finished:
                        alarmListener.onFinished(evt);
                        break;
                     // Transition kinds without a listener callback, such as Enabled or Disabled,
                     // are not dispatched.
                     default:
                        break;
                  }
               }
            }

         }
      }
   }

   /**
    * Returns a new set holding the union of every owner's properties, so the same property
    * registered twice appears once.
    */
   @NonNull
   public Collection<AlarmProperty<?>> getExtendedConfigProperties() {
      synchronized(this.extendedProps) {
         Set<AlarmProperty<?>> ret = new HashSet();

         for (List<AlarmProperty<?>> alarmPropertyList : this.extendedProps.values()) {
            ret.addAll(alarmPropertyList);
         }

         return ret;
      }
   }

   /**
    * Calls with a null owner, or with null or empty props, are ignored. Repeated calls for the
    * same owner, in any letter case, append to that owner's list rather than replace it.
    */
   public void registerExtendedConfigProperties(String ownerId, AlarmProperty<?>... props) {
      if (ownerId != null && props != null && props.length > 0) {
         synchronized(this.extendedProps) {
            String key = ownerId.toLowerCase();
            List<AlarmProperty<?>> alarmPropertyList = this.extendedProps.computeIfAbsent(key, (k) -> {
               return new ArrayList();
            });
            alarmPropertyList.addAll(Arrays.asList(props));
         }
      }

   }

   /**
    * Removes everything registered under the owner id, matched regardless of case.
    */
   public void unregisterExtendedConfigProperties(String ownerId) {
      if (ownerId != null) {
         synchronized(this.extendedProps) {
            this.extendedProps.remove(ownerId.toLowerCase());
         }
      }

   }

   /**
    * Gathers pipeline names from every provider that supplies notification pipelines. The set
    * removes duplicates, and the order of the returned list is not defined.
    */
   protected List<String> getRemotePipelines() {
      Set<String> ret = new HashSet();

      for (AlarmProvider p : this.alarmProviders) {
         if (p instanceof AlarmNotificationProvider) {
            AlarmNotificationProvider anp = (AlarmNotificationProvider)p;
            ret.addAll(anp.getAvailablePipelines());
         }
      }

      return new ArrayList(ret);
   }

   public PropertyResolver getPropertyResolver() {
      return this;
   }

   /**
    * Looks up the id in the well-known alarm property directory first. It falls back to extended
    * properties whose name equals the id ignoring case, and returns null when neither has a match.
    */
   public Property<?> resolve(String id) {
      Object o = WellKnownAlarmPropertyDirectory.get(id);
      if (o == null) {
         synchronized(this.extendedProps) {
            for (List<AlarmProperty<?>> alarmPropertyList : this.extendedProps.values()) {
               for (AlarmProperty<?> p : alarmPropertyList) {
                  if (p.getName().equalsIgnoreCase(id)) {
                     o = p;
                     break;
                  }
               }
            }
         }
      }

      return (Property)o;
   }

   /**
    * When running, delivers each queued event using its last event state rather than Active, so an
    * alarm that cleared during startup is reported as cleared. Because the state is no longer
    * STARTING, maybeFireEvent dispatches these events instead of queuing them again.
    */
   protected void flushQueuedEvents() {
      if (this.context.getState() == ContextState.RUNNING) {
         synchronized(this.startupEventQueue) {
            this.startupEventQueue.forEach((alarmEvent) -> {
               AlarmStateTransition state = alarmEvent.getLastEventState();
               this.maybeFireEvent(alarmEvent, state);
            });
            this.startupEventQueue.clear();
         }
      } else {
         // Still starting up; try again later.
         this.context.getExecutionManager().executeOnce(this::flushQueuedEvents, FLUSH_QUEUE_EVENT_RATE);
      }

   }

   /**
    * Pipelines are restricted to the providers' list only when at least one pipeline exists.
    * Extended properties are always offered and marked immutable.
    */
   public void configure(MutableConfigurationPropertyModel model) {
      List<String> pipelines = this.getRemotePipelines();
      if (!pipelines.isEmpty()) {
         model.registerAllowedValues(TagEditResources.ALARM_PIPELINE_RESOURCE, pipelines);
         model.markImmutable(TagEditResources.ALARM_PIPELINE_RESOURCE);
      }

      model.setAllowedValues(TagEditResources.ALARM_EXT_PROP_RESOURCE, new ArrayList(this.getExtendedConfigProperties()));
      model.markImmutable(TagEditResources.ALARM_EXT_PROP_RESOURCE);
   }

   /**
    * Synchronized so concurrent shelve calls and cleaner runs agree on one schedule. For example,
    * if now is 1000 and the earliest group is 6000, the cleaner is set for a 5000 ms delay; if the
    * earliest group is 900, it runs immediately. An empty map resets nextExpirationClean to 0.
    */
   private synchronized void maybeScheduleShelfCleanup() {
      if (this.managerShelfGroups.isEmpty()) {
         this.log.tracef("`maybeScheduleShelfCleanup` called with nothing to schedule", new Object[0]);
         this.nextExpirationClean.set(0L);
      } else {
         long now = System.currentTimeMillis();
         Optional<Long> newExpDate = this.findNextExpirationDate();
         if (this.log.isDebugEnabled() && newExpDate.isPresent()) {
            this.log.debugf("`maybeScheduleShelfCleanup` called. Next expiration group is %s with size %s.", new Object[]{newExpDate.get(), ((List)this.managerShelfGroups.get(newExpDate.get())).size()});
         }

         if (newExpDate.isPresent() && (Long)newExpDate.get() - now > 0L) {
            this.handleFutureExpiration((Long)newExpDate.get(), now);
         } else {
            this.handleImmediateExpiration(now);
         }

      }
   }

   /**
    * Because the map is sorted ascending, the first key is the soonest expiration.
    */
   private Optional<Long> findNextExpirationDate() {
      return this.managerShelfGroups.keySet().stream().findFirst();
   }

   /**
    * When the earliest expiration is already the scheduled one, nothing changes. This avoids
    * cancelling and rescheduling on every shelve that adds a later expiration.
    */
   private void handleFutureExpiration(long newExpDate, long now) {
      long nearestTime = newExpDate;
      if (nearestTime != this.nextExpirationClean.get()) {
         long delay = nearestTime - now;
         this.log.tracef("Incoming delay: %s millis", new Object[]{delay});
         if (nearestTime > now) {
            this.nextExpirationClean.set(nearestTime);
            this.rescheduleShelfChecker(delay);
         }
      } else {
         this.log.tracef("Nearest time is still the same as nextExpirationClean. No-Op", new Object[0]);
      }

   }

   /**
    * Setting the bound to now lets the cleaner expire every group whose time has already passed.
    */
   private void handleImmediateExpiration(long now) {
      long delay = 0L;
      this.nextExpirationClean.set(now);
      this.log.debug("Detected expired shelf time. New cleaner scheduled to run immediately.");
      this.rescheduleShelfChecker(delay);
   }

   /**
    * The previous cleaner is cancelled with interruption allowed before the new one is scheduled,
    * so only one pending cleaner exists at a time.
    */
   private void rescheduleShelfChecker(long delay) {
      if (this.shelfChecker != null) {
         this.shelfChecker.cancel(true);
         this.log.debugf("Cancelled previously scheduled cleaner. New cleaner scheduled to run in %s millis", new Object[]{delay});
      }

      this.schedule(delay);
   }

   /**
    * The scheduled task only submits a ShelfCleaner to the general executor, so the cleaning
    * itself does not run on the scheduler thread.
    */
   private void schedule(long delay) {
      this.shelfChecker = this.context.getScheduledExecutorService().schedule(() -> {
         this.context.getExecutorService().submit(new ShelfCleaner());
      }, delay, TimeUnit.MILLISECONDS);
      if (this.log.isDebugEnabled()) {
         this.log.debugf("Scheduling alarm shelf property cleaner in %s millis", new Object[]{delay});
      }

   }

   /**
    * When the JVM shuts down, this hook marks the manager as shut down and asks the state model to
    * persist its alarm states.
    */
   protected class ShutdownHook extends Thread {
      ShutdownHook() {
         super("gateway-alarm-manager-shutdown-hook");
      }

      public void run() {
         AlarmManagerImpl.this.shutdown = true;
         AlarmManagerImpl.this.stateModel.persistStates();
      }
   }

   /**
    * Evaluator for the alarms of one source, held in an array fixed at creation. It also serves as
    * the browse node named "Alarms", with each alarm as a child node.
    */
   protected class AlarmEvaluatorImpl implements AlarmEvaluator {
      private final Alarm[] alarms;

      public AlarmEvaluatorImpl(List<Alarm> alarms) {
         this.alarms = alarms.toArray(new Alarm[0]);
      }

      public void evaluate(QualifiedValue value) {
         for (Alarm a : this.alarms) {
            a.evaluate(value);
         }

      }

      /**
       * Each alarm is unregistered from the state model before it is released.
       */
      public void release() {
         for (Alarm a : this.alarms) {
            AlarmManagerImpl.this.stateModel.unregister(a);
            a.release();
         }

      }

      /**
       * Evaluation is turned off while an alarm reattaches and is registered again, and it is
       * turned back on only if it was on before, so no evaluation runs against a half-attached
       * alarm.
       */
      public void reattach() {
         for (Alarm a : this.alarms) {
            boolean isEvalEnabled = a.isEvaluationEnabled();
            if (isEvalEnabled) {
               a.setEvaluationEnabled(false);
            }

            a.reattach();
            AlarmManagerImpl.this.stateModel.register(a);
            if (isEvalEnabled) {
               a.setEvaluationEnabled(true);
            }
         }

      }

      public void addAlarmObserver(AlarmObserver alarmObserver) {
         for (Alarm a : this.alarms) {
            a.addAlarmObserver(alarmObserver);
         }

      }

      public void removeAlarmObserver(AlarmObserver alarmObserver) {
         for (Alarm a : this.alarms) {
            a.removeAlarmObserver(alarmObserver);
         }

      }

      /**
       * Combines each alarm's state summary into one summary for the source.
       */
      public AlarmStateSummary getState() {
         List<AlarmStateSummary> states = new ArrayList();

         for (Alarm a : this.alarms) {
            states.add(a.getState());
         }

         return BasicAlarmStateSummary.fromStates(states);
      }

      public void setEvaluationEnabled(boolean value) {
         for (Alarm a : this.alarms) {
            a.setEvaluationEnabled(value);
         }

      }

      /**
       * Reads only the first alarm, so it assumes at least one alarm and that setEvaluationEnabled
       * has kept all alarms in step.
       */
      public boolean isEvaluationEnabled() {
         return this.alarms[0].isEvaluationEnabled();
      }

      /**
       * Each alarm writes into a sub-sample named by the last component of its path.
       */
      public void sampleDiagnostics(DiagnosticsSample sample) {
         for (Alarm a : this.alarms) {
            a.sampleDiagnostics(sample.getSubSample(a.getPath().getLastPathComponent()));
         }

      }

      public boolean hasChildren() {
         return true;
      }

      /**
       * Finds a child alarm by name, ignoring case, and returns null when none matches.
       */
      public Node getChildNode(String name) {
         for (Alarm a : this.alarms) {
            if (TypeUtilities.equalsIgnoreCase(a.getName(), name)) {
               return a;
            }
         }

         return null;
      }

      public Node getPropertyNode(Property<?> property) {
         return null;
      }

      public NodeDescription getBrowseInfo() {
         return NodeDescription.newBuilder().objectType(TagObjectType.Node).name("Alarms").hasChildren(true).build();
      }

      /**
       * Adds every alarm's browse description and always reports Good. The filter, offsets and
       * security context are not consulted.
       */
      public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int startingOffset, AtomicInteger currentOffset, SecurityContext securityContext) {
         for (Alarm a : this.alarms) {
            results.add(a.getBrowseInfo());
         }

         return QualityCode.Good;
      }

      /**
       * A subscription to this node receives a single UNSUPPORTED value, because the node has no
       * value of its own.
       */
      public void setSubscription(NodeSubscription subscription) {
         if (subscription != null) {
            subscription.valueChanged(QualifiedValue.UNSUPPORTED.derive());
         }

      }

      public void setLeased(boolean value) {
      }
   }

   /**
    * Serializable record of one alarm event change for the redundancy provider. isRemove marks a
    * deletion; otherwise the event is a create or update.
    */
   public static class RedundantAlarmUpdate implements Serializable {
      AlarmEvent event;
      boolean isRemove;

      public RedundantAlarmUpdate(AlarmEvent event, boolean isRemove) {
         this.event = event;
         this.isRemove = isRemove;
      }

      public AlarmEvent getEvent() {
         return this.event;
      }

      public boolean isRemove() {
         return this.isRemove;
      }

      public String toString() {
         return String.format("[isRemoved=%s, event=%s/%s]", this.isRemove, this.event.getId(), this.event.getState());
      }
   }

   /**
    * Syncs alarm events, keyed by UUID, with the redundant peer in both directions. Runtime
    * changes collect in pendingUpdates up to maxRuntimeUpdates. Past that limit fullPullNeeded
    * forces the next partial pull to report out-of-date, so the peer does a full pull.
    */
   private class RedundantAlarmStateProvider extends SnapshotStateProvider<AlarmEvent> implements RuntimeAlarmUpdate {
      private static final String METRIC_ID = "redundancy.runtime-updates.alarming.alarmEvents.pendingUpdates";
      private static final String METRIC_QUEUED_UPDATE_RATE = "redundancy.runtime-updates.alarming.alarmEvents.queuedUpdatesPerSec";
      private static final String METRIC_DISPATCHED_UPDATE_RATE = "redundancy.runtime-updates.alarming.alarmEvents.dispatchedUpdatesPerSec";
      private final String friendlyName;
      private final BasicMetricValue mvPendingUpdates;
      private final BasicMetricValue mvQueuedUpdatesPerSec;
      private final BasicMetricValue mvDispatchedUpdatesPerSec;
      private final Gauge<Integer> queueSize;
      private final Meter queuedUpdateThroughput;
      private final Meter dispatchedUpdateThroughput;
      /**
       * Limit on queued runtime updates, read from a system property once at construction.
       */
      private final int maxRuntimeUpdates;
      private final ArrayList<RedundantAlarmUpdate> pendingUpdates;
      /**
       * Set when the update queue overflows, and cleared only by a completed pullFull.
       */
      private volatile boolean fullPullNeeded;
      /**
       * Copies of the events captured with the latest generated snapshot. newCreateOp and
       * newModifyOp read from it while a diff is being built, and pullFull empties it when it
       * finishes.
       */
      private volatile Map<UUID, AlarmEvent> snapshotState;

      public RedundantAlarmStateProvider(GatewayContext context, String id) {
         super(context, id);
         this.friendlyName = BundleUtil.i18n("redundancy.metrics.alarmEvents.sysName");
         this.mvPendingUpdates = new BasicMetricValue("redundancy.metrics.alarmEvents.pendingUpdates", "redundancy.metrics.units.pendingUpdates");
         this.mvQueuedUpdatesPerSec = new BasicMetricValue("redundancy.metrics.alarmEvents.queuedUpdatesPerSec", "redundancy.metrics.units.queuedUpdatesPerSec");
         this.mvDispatchedUpdatesPerSec = new BasicMetricValue("redundancy.metrics.alarmEvents.dispatchedUpdatesPerSec", "redundancy.metrics.units.dispatchedUpdatesPerSec");
         this.pendingUpdates = new ArrayList();
         this.fullPullNeeded = false;
         this.snapshotState = new HashMap();
         MetricRegistry registry = context.getMetricRegistry();
         this.maxRuntimeUpdates = SystemProps.MAX_ALARM_RUNTIME_UPDATES.getValue();
         // Each metric is removed before being registered again, so a newly built provider gets
         // fresh meters and a gauge tied to its own pending list.
         registry.remove("redundancy.runtime-updates.alarming.alarmEvents.queuedUpdatesPerSec");
         this.queuedUpdateThroughput = registry.meter("redundancy.runtime-updates.alarming.alarmEvents.queuedUpdatesPerSec");
         registry.remove("redundancy.runtime-updates.alarming.alarmEvents.dispatchedUpdatesPerSec");
         this.dispatchedUpdateThroughput = registry.meter("redundancy.runtime-updates.alarming.alarmEvents.dispatchedUpdatesPerSec");
         registry.remove("redundancy.runtime-updates.alarming.alarmEvents.pendingUpdates");
         MetricBuilder metricBuilder = MetricBuilder.newBuilder().registry(registry);
         this.queueSize = metricBuilder.name("redundancy.runtime-updates.alarming.alarmEvents.pendingUpdates").units(this.friendlyName).getOrAddGauge(this.pendingUpdates::size);
      }

      protected LoggerEx createLogger() {
         return LoggerEx.newBuilder().mdcContext(new Object[]{"redundant-provider", "alarm-system"}).build("alarm.Redundancy");
      }

      public boolean isBidirectional() {
         return true;
      }

      /**
       * Returns the saved snapshot unless regeneration is requested or none is saved. Regeneration
       * captures copied events together with a new snapshot and saves the snapshot.
       */
      public RedundancySnapshot getSnapshot(boolean snapshotRegenerationRequired) {
         RedundancySnapshot savedSnapshot = this.getSavedSnapshot();
         if (!snapshotRegenerationRequired && savedSnapshot != null) {
            return savedSnapshot;
         } else {
            AlarmStateModel.TempAlarmSnapshot tas = AlarmManagerImpl.this.stateModel.generateLocalSnapshot();
            this.snapshotState = tas.copiedEvents();
            this.saveSnapshot(tas.snapshot());
            return tas.snapshot();
         }
      }

      public boolean supportsEmptySnapshots() {
         return true;
      }

      /**
       * Pauses evaluation so checkExecution blocks while the model is captured. It saves temporary
       * state, builds a fresh snapshot and diffs it against the remote one. Pending updates are
       * then discarded because the full diff covers them, a new version is set and the overflow
       * flag is cleared. The finally block clears the copied events and resumes evaluation even
       * when this fails.
       */
      public com.garvozo.ignition.gateway.redundancy.types.State<RedundancyDiff> pullFull(RedundancySnapshot remoteSnapshot) {
         AlarmManagerImpl.this.setPaused(true);

         com.garvozo.ignition.gateway.redundancy.types.State result;
         try {
            VersionToken newVersion = VersionToken.newToken();
            AlarmManagerImpl.this.stateModel.saveTempState();
            RedundancySnapshot newLocalSnapshot = this.getSnapshot(true);
            BasicRedundancyDiff diff = this.calculateDiff(newLocalSnapshot, remoteSnapshot);
            if (this.getLogger().isTraceEnabled()) {
               this.getLogger().tracef("Providing full alarm model diff for redundancy. Version=%s, diff=%s", new Object[]{newVersion, diff});
            } else if (this.getLogger().isDebugEnabled()) {
               this.getLogger().debugf("Providing full alarm model diff for redundancy. Version=%s, diff=%d entries", new Object[]{newVersion, diff.getChangeOps().size()});
            }

            synchronized(this.pendingUpdates) {
               this.pendingUpdates.clear();
            }

            super.setVersion(newVersion);
            this.fullPullNeeded = false;
            result = new com.garvozo.ignition.gateway.redundancy.types.State(diff, newVersion);
         } finally {
            this.snapshotState.clear();
            AlarmManagerImpl.this.setPaused(false);
         }

         return result;
      }

      /**
       * Returns out-of-date while a full pull is pending, and does a full pull when the peer sends
       * a populated snapshot. Otherwise it drains the queue, keeping the last update per id in
       * separate update and removal maps. For example, [update A, update A, remove B] gives
       * itemCount 3, one CreateOp for the second A and one DeleteOp for B, and the meter is marked
       * by 3.
       */
      public com.garvozo.ignition.gateway.redundancy.types.State<RedundancyDiff> pullPartial(VersionToken version, RedundancySnapshot snapshot) throws RedundancySyncException {
         if (this.fullPullNeeded) {
            this.getLogger().debugf("Full transfer of alarm model state is needed, will not return alarm runtime updates.", new Object[0]);
            return com.garvozo.ignition.gateway.redundancy.types.State.outOfDateFullPullPending();
         } else {
            BasicRedundancySnapshot remoteSnapshot = (BasicRedundancySnapshot)snapshot;
            if (!remoteSnapshot.isEmptySnapshot()) {
               this.getLogger().debug("Remote sent a fully populated snapshot. Will execute full pull and return a complete diff");
               return this.pullFull(snapshot);
            } else {
               int itemCount = 0;
               Map<UUID, AlarmEvent> alarmUpdates = new HashMap();
               Map<UUID, AlarmEvent> alarmRemovals = new HashMap();
               synchronized(this.pendingUpdates) {
                  for (RedundantAlarmUpdate pendingUpdate : this.pendingUpdates) {
                     if (pendingUpdate.isRemove) {
                        alarmRemovals.put(pendingUpdate.event.getId(), pendingUpdate.event);
                     } else {
                        alarmUpdates.put(pendingUpdate.event.getId(), pendingUpdate.event);
                     }

                     ++itemCount;
                  }

                  this.pendingUpdates.clear();
               }

               // Signatures are computed only for updated events. They are then indexed by id so
               // each CreateOp can update its entry in the saved local snapshot.
               List<RedundancySignature> updatedSignatures = AlarmManagerImpl.this.stateModel.generateSnapshotSignatures(alarmUpdates.values().toArray(new AlarmEvent[0]));
               Map<Comparable<?>, RedundancySignature> map = new HashMap();
               updatedSignatures.forEach((sig) -> {
                  map.put(sig.id(), sig);
               });
               List<RedundancyChangeOp> changeOps = new ArrayList();
               BasicRedundancyDiff diff;
               // Holding this provider's monitor keeps other work on the saved snapshot from
               // interleaving with these signature edits and digest calculations.
               synchronized(this) {
                  BasicRedundancySnapshot basicLocalSnapshot = (BasicRedundancySnapshot)this.getPreviousSavedSnapshot();
                  String originalManifest = basicLocalSnapshot.calculateSnapshotDigest("alarm-system");

                  for (AlarmEvent event : alarmUpdates.values()) {
                     changeOps.add(new RedundancyChangeOp.CreateOp(event));
                     this.getLogger().tracef("Updating local snapshot with created alarm event '%s'", new Object[]{event});
                     basicLocalSnapshot.updateSignature(map.get(event.getId()));
                  }

                  for (AlarmEvent event : alarmRemovals.values()) {
                     Optional<RedundancySignature> opt = basicLocalSnapshot.getSignature(event.getId());
                     // A removal whose id has no signature in the saved snapshot throws
                     // NoSuchElementException from orElseThrow.
                     RedundancySignature deleteSignature = opt.orElseThrow();
                     changeOps.add(new RedundancyChangeOp.DeleteOp(deleteSignature));
                     this.getLogger().tracef("Updating local snapshot with removed alarm event '%s'", new Object[]{event});
                     basicLocalSnapshot.removeSignature(event.getId());
                  }

                  // The digest after the edits travels with the diff as its manifest. The earlier
                  // digest is only logged for comparison.
                  String updatedManifest = basicLocalSnapshot.calculateSnapshotDigest("alarm-system");
                  this.getLogger().debugf("Local snapshot changed: original manifest='%s', updated manifest='%s'", new Object[]{originalManifest, updatedManifest});
                  this.getLogger().tracef("Local snapshot contents: %s", new Object[]{basicLocalSnapshot});
                  diff = new BasicRedundancyDiff(changeOps, updatedManifest);
               }

               if (this.getLogger().isTraceEnabled()) {
                  this.getLogger().tracef("Providing partial alarm model state for redundancy. diff=%s", new Object[]{diff});
               } else if (this.getLogger().isDebugEnabled()) {
                  this.getLogger().debugf("Providing partial alarm model state for redundancy. diff=%d entries", new Object[]{diff.getChangeOps().size()});
               }

               this.dispatchedUpdateThroughput.mark((long)itemCount);
               // The returned version keeps the state id the peer sent.
               return new com.garvozo.ignition.gateway.redundancy.types.State(diff, new VersionToken(version.getStateId()));
            }
         }
      }

      /**
       * Pauses evaluation while the received diff is applied to the last saved snapshot. The
       * result is saved, queued updates are discarded and the version is adopted from the received
       * state. Evaluation resumes in finally whether or not the diff applied.
       */
      public void applyFullState(com.garvozo.ignition.gateway.redundancy.types.State<RedundancyDiff> state) throws RedundancySyncException {
         AlarmManagerImpl.this.setPaused(true);

         try {
            this.getLogger().debugf("Received full alarm model state from redundancy: %s", new Object[]{state});
            RedundancySnapshot updatedSnapshot = this.applyDiff(this.getPreviousSavedSnapshot(), state.getData());
            this.saveSnapshot(updatedSnapshot);
            synchronized(this.pendingUpdates) {
               this.pendingUpdates.clear();
            }

            this.setVersion(new VersionToken(state.getVersion().getStateId()));
         } finally {
            AlarmManagerImpl.this.setPaused(false);
         }

      }

      /**
       * Applies a non-empty diff to the last saved snapshot. A diff with no change operations is
       * only logged.
       */
      public void applyPartialState(com.garvozo.ignition.gateway.redundancy.types.State<RedundancyDiff> state) throws RedundancySyncException {
         RedundancyDiff diff = state.getData();
         if (!diff.getChangeOps().isEmpty()) {
            if (this.getLogger().isTraceEnabled()) {
               this.getLogger().tracef("Received the following alarm runtime updates with version %s: '%s'", new Object[]{state.getVersion(), diff});
            } else if (this.getLogger().isDebugEnabled()) {
               this.getLogger().debugf("Received %d alarm runtime updates with version %s", new Object[]{diff.getChangeOps().size(), state.getVersion()});
            }

            this.applyDiff(this.getPreviousSavedSnapshot(), diff);
         } else {
            this.getLogger().debugf("Received alarm runtime update with version %s, but state data was null.", new Object[]{state.getVersion()});
         }

      }

      protected boolean hasChanges() {
         synchronized(this.pendingUpdates) {
            return !this.pendingUpdates.isEmpty();
         }
      }

      /**
       * Updates are dropped while a restore is running. Otherwise the update is queued, the
       * throughput meter is marked and new data is signalled. For example, with a limit of 1000
       * and 1000 already queued, the next update is not queued and fullPullNeeded is set instead.
       */
      public void onAlarmRuntimeUpdate(RedundantAlarmUpdate rau) {
         if (this.isRestoreInProgress()) {
            this.getLogger().debugf("Restore operation is currently being performed on the backup, skipping this update.", new Object[0]);
         } else {
            synchronized(this.pendingUpdates) {
               int currentItemCount = this.pendingUpdates.size();
               // Past the limit, stop queuing and request a full state transfer instead.
               if (currentItemCount >= this.maxRuntimeUpdates) {
                  LogUtil.logOncePerMinute(this.getLogger(), Level.WARN, String.format("%d pending alarm runtime updates found, which exceeds the max limit. A full alarm state transfer will be performed instead.", currentItemCount));
                  this.fullPullNeeded = true;
               } else {
                  this.pendingUpdates.add(rau);
                  this.queuedUpdateThroughput.mark();
                  this.setNewDataAvailable();
               }

            }
         }
      }

      protected void setNewDataAvailable() {
         super.setNewDataAvailable();
      }

      /**
       * Every version set through this provider is rebuilt from its state id alone.
       */
      protected void setVersion(VersionToken version) {
         super.setVersion(new VersionToken(version.getStateId()));
      }

      public String getFriendlyName() {
         return this.friendlyName;
      }

      /**
       * Publishes the pending-update count and the one-minute rates of queued and dispatched
       * updates.
       */
      public void appendMetrics(List<MetricValue> metrics) {
         metrics.add(this.mvPendingUpdates.updateValue(this.queueSize.getValue()));
         metrics.add(this.mvQueuedUpdatesPerSec.updateValue(this.queuedUpdateThroughput.getOneMinuteRate()));
         metrics.add(this.mvDispatchedUpdatesPerSec.updateValue(this.dispatchedUpdateThroughput.getOneMinuteRate()));
      }

      /**
       * Looks the event up in snapshotState, so it yields a value only while the copied events of
       * the latest generated snapshot are still held.
       */
      protected RedundancyChangeOp.CreateOp<AlarmEvent> newCreateOp(Comparable<?> id) {
         return new RedundancyChangeOp.CreateOp(this.snapshotState.get((UUID)id));
      }

      protected RedundancyChangeOp.ModifyOp<AlarmEvent> newModifyOp(Comparable<?> id, RedundancySignature remoteSignature) {
         return new RedundancyChangeOp.ModifyOp(this.snapshotState.get((UUID)id), remoteSignature);
      }

      /**
       * Created and modified events are both written into the state model with the delete flag
       * false.
       */
      protected void applyCreateOps(List<RedundancyChangeOp.CreateOp<AlarmEvent>> createOps) {
         createOps.forEach((createOp) -> {
            AlarmEvent newAlarm = createOp.getValue();
            this.getLogger().tracef("Redundancy sync added new alarm event '%s'", new Object[]{newAlarm});
            AlarmManagerImpl.this.stateModel.forceUpdateEvent(newAlarm, false);
         });
      }

      protected void applyModifyOps(List<RedundancyChangeOp.ModifyOp<AlarmEvent>> modifyOps) {
         modifyOps.forEach((modifyOp) -> {
            AlarmEvent updatedEvent = modifyOp.getValue();
            this.getLogger().tracef("Redundancy sync updated alarm event '%s'", new Object[]{updatedEvent});
            AlarmManagerImpl.this.stateModel.forceUpdateEvent(updatedEvent, false);
         });
      }

      /**
       * The event for each deleted id is fetched from the state model and forced out with the
       * delete flag true. Ids not present on this gateway are only traced.
       */
      protected void applyDeleteOps(List<RedundancyChangeOp.DeleteOp> deleteOps) {
         deleteOps.forEach((deleteOp) -> {
            AlarmEvent toDelete = AlarmManagerImpl.this.stateModel.getEvent((UUID)deleteOp.getSignature().id());
            if (toDelete == null) {
               this.getLogger().tracef("Redundancy sync requested that alarm event with id '%s' be deleted, but the alarm event is not present on this gateway", new Object[]{deleteOp.getSignature().id()});
            } else {
               this.getLogger().tracef("Redundancy sync deleted alarm event '%s'", new Object[]{toDelete});
               AlarmManagerImpl.this.stateModel.forceUpdateEvent(toDelete, true);
            }

         });
      }
   }

   /**
    * Callback for alarm event changes destined for the redundant peer. RedundantAlarmStateProvider
    * queues them as runtime updates.
    */
   public interface RuntimeAlarmUpdate {
      void onAlarmRuntimeUpdate(RedundantAlarmUpdate update);
   }

   /**
    * Expires every group whose key is at or below nextExpirationClean. It queries each group
    * through the gateway's alarm manager, unshelves the events found, removes those keys, and then
    * schedules the next cleanup.
    */
   private class ShelfCleaner implements Runnable {
      public void run() {
         if (AlarmManagerImpl.this.log.isTraceEnabled()) {
            AlarmManagerImpl.this.log.tracef("Running shelf cleaner for expiration date: %s", new Object[]{AlarmManagerImpl.this.nextExpirationClean.get()});
         }

         // The range includes both ends, from 0 up to and including the scheduled expiration, so a
         // group due exactly at that time is processed.
         ConcurrentNavigableMap<Long, List<Path>> expired = AlarmManagerImpl.this.managerShelfGroups.subMap(0L, true, AlarmManagerImpl.this.nextExpirationClean.get(), true);
         expired.values().forEach((e) -> {
            AlarmFilter fltr = (new AlarmFilterBuilder()).sourceOrDisplayPath(e).allowShelved().build();
            this.evaluateAndUpdateShelf(AlarmManagerImpl.this.context.getAlarmManager().queryStatus(fltr));
         });
         synchronized(AlarmManagerImpl.this.managerShelfGroups) {
            expired.keySet().forEach(AlarmManagerImpl.this.managerShelfGroups::remove);
         }

         AlarmManagerImpl.this.maybeScheduleShelfCleanup();
      }

      /**
       * Clears the shelved flag and expiration on each event and notifies its listeners. It then
       * calls shelvedStateChanged for each event's alarm, skipping events whose alarm is not found
       * in the state model.
       */
      private void evaluateAndUpdateShelf(AlarmQueryResult alarms) {
         List<Alarm> affectedAlarms = new ArrayList();

         for (AlarmEvent evt : alarms) {
            if (AlarmManagerImpl.this.log.isDebugEnabled()) {
               AlarmManagerImpl.this.log.debugf("Setting shelf expiration properties for: " + evt, new Object[0]);
            }

            evt.set((Property)CommonAlarmProperties.IsShelved, false);
            evt.set((Property)CommonAlarmProperties.ShelfExpiration, (Date)null);
            Collection<AlarmListener> targets = AlarmManagerImpl.this.stateModel.getAllListenersFor(evt.getSource());
            if (targets != null) {
               targets.forEach((alarmListener) -> {
                  alarmListener.onShelved(evt);
               });
            }

            affectedAlarms.add(AlarmManagerImpl.this.stateModel.getAlarm(evt.getSource()));
         }

         affectedAlarms.stream().filter(Objects::nonNull).forEach(Alarm::shelvedStateChanged);
      }
   }
}
