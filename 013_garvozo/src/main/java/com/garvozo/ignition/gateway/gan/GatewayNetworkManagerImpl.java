/*
 * Wires this gateway into the gateway network and tears it down again. setup registers message
 * codecs and protobuf serializers, resource types, the server and client trust list managers and
 * the central manager with its security pieces, then applies init properties and GATEWAY_NETWORK_
 * environment variables. startup then starts the channel manager, comms, network services, status
 * tags and listeners, and shutdown reverses them. The order matters: configureComms creates
 * metroManager before initFromProperties can reach updateServerId, and channelMgrInitSettings
 * gathered in setup is consumed once by startup. Most public query methods delegate to
 * metroManager, and the static updatePersistentRecords carries old settings columns into new ones
 * in the local database.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.StreamingDataset;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.TagCreatorUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmEventInstance;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.ShelvedFilter;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmConfigurationConfig;
import com.garvozo.ignition.common.alarming.config.AlarmConfigurationDiff;
import com.garvozo.ignition.common.alarming.config.AlarmMode;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BasicAlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.config.ExtendedAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.IntersectedAlarmConfiguration;
import com.garvozo.ignition.common.alarming.evaluation.EventPropertyType;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.browsing.TagResult;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicConfigurationProperty;
import com.garvozo.ignition.common.config.BasicConfigurationPropertyModel;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.BasicMutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BoundExtendedPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.EnvironmentVariable;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.document.DocumentNull;
import com.garvozo.ignition.common.document.DocumentPrimitive;
import com.garvozo.ignition.common.document.ExtendedDocument;
import com.garvozo.ignition.common.document.ExtendedDocumentArray;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.protocolbuffers.AuditRecordProto;
import com.garvozo.ignition.common.resourcecollection.EffectiveResource;
import com.garvozo.ignition.common.resourcecollection.ImmutableResource;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.builtin.SendRequestResult;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.AlertAckMode;
import com.garvozo.ignition.common.sqltags.model.types.ClampMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.sqltags.model.types.OpcDataMode;
import com.garvozo.ignition.common.sqltags.model.types.SQLQueryType;
import com.garvozo.ignition.common.sqltags.model.types.ScaleMode;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.ParameterModel;
import com.garvozo.ignition.common.tags.browsing.TypeDefBrowseValue;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.MemoryTagValuePersistence;
import com.garvozo.ignition.common.tags.config.SampleMode;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagExecutionMode;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.SecurityTagPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.model.TagStructureTree;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.tags.tagpaths.SimplifiedTagPath;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmQueryProviderService;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmSubscriptionUpdate;
import com.garvozo.ignition.gateway.alarming.distributed.server.AlarmQueryProviderServiceImpl;
import com.garvozo.ignition.gateway.alarming.journal.encoding.AlarmJournalProto;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecord;
import com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRecord;
import com.garvozo.ignition.gateway.clientcomm.scriptmsg.RemoteScriptMsg;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;
import com.garvozo.ignition.gateway.gan.codecs.StreamingDatasetCodec;
import com.garvozo.ignition.gateway.gan.protoserializers.AuthTokenRecordSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.BasicConfigPropertySerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.BasicDatasetSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.BasicDescriptivePropertySerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.BrowseFilterSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.BrowseResultsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.BrowseValueSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.DatasetSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.DocumentSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.ExtendedPropertySetSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.OpcBrowseElementSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.PathSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.PermissionsConfigSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.PropertySetSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.PyDictionarySerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.PyObjectSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.QualifiedPathSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.QualifiedValueSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.QualityCodeSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.RemoteScriptMsgSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.RemoteScriptResultSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.ResultSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.ResultsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.SecureSubscriptionUpdateSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.StatMetricSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.StringPathSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.TimeUnitsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.TrustListManagerTypeSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.AlarmEnumsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.AlarmEventInstanceSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.AlarmEventSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.AlarmFilterSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.AlarmPropertySerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.AlarmQueryResultSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.AlarmSubscriptionUpdateSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.BasicAlarmEventSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.EventDataSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.JournalEventsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.ShelfPathComparableSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.ShelvedFilterSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.alarm.ShelvedPathSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.audit.AuditQueryPropsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.audit.AuditRecordsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.history.AnnotationSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.history.BatchedHistoryDataSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.history.TagHistoryQueryParamsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.history.TimelineSetSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.history.TypeFilterSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.ComparableResourceIdSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.resource.EffectiveResourceSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.resource.ImmutableResourceSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.resource.ResourceIdSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.resource.ResourcePathSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.resource.ResourceSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.secrets.PlaintextSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.AlarmConfigurationSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.BasicConfigPropModelSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.BasicMutableConfigPropModelSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.BasicTagConfigModelSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.BasicTagConfigurationSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.BasicTagEventScriptsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.BasicTagPermissionsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.NodeDescriptionSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.ParameterModelSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.ParameterValueSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.SecurityContextSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.SecurityTagPathArraySerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.SqlTagEnumsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.TagConfigDefinitionSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.TagDiagnosticsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.TagEnumsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.TagGroupConfigSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.TagPathSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.TagProviderPropsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.TagQueryFilterSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.TagStructureEventSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.TagStructureTreeSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.TypeDefBrowseValueSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.tag.UdtDefinitionInfoSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.user.UserSerializer;
import com.garvozo.ignition.gateway.gan.security.GatewayNetworkSecurityManager;
import com.garvozo.ignition.gateway.gan.services.DiagnosticService;
import com.garvozo.ignition.gateway.gan.services.DiagnosticServiceImpl;
import com.garvozo.ignition.gateway.gan.services.FileService;
import com.garvozo.ignition.gateway.gan.services.FileServiceImpl;
import com.garvozo.ignition.gateway.history.encoding.HistoryDataProto;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.logging.GatewayLoggingManager;
import com.garvozo.ignition.gateway.logging.LogPropertyDescriptorImpl;
import com.garvozo.ignition.gateway.logging.LogPropertyRegistry;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesListener;
import com.garvozo.ignition.gateway.model.SystemPropsRegistry;
import com.garvozo.ignition.gateway.redundancy.state.AbstractStateManager;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.ComparableResourceId;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateAdapter;
import com.garvozo.ignition.gateway.redundancy.util.AlarmSerializationUtil;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryService;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryServiceImpl;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;
import com.garvozo.ignition.gateway.sqltags.system.GatewaySystemTags;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;
import com.garvozo.ignition.gateway.tags.config.UdtConfigDefinition;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureSubscriptionUpdate;
import com.garvozo.ignition.gateway.tags.distributed.server.TagProviderServiceImpl2;
import com.garvozo.ignition.gateway.tags.model.TagStructureEvent;
import com.garvozo.ignition.gateway.tags.model.TagStructureEventImpl;
import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.RouteChangeListener;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerListener;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServerStatus;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.codecs.MessageCodecFactory;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.tags.BoundValueSerializer;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.common.ConnectionRemovedListener;
import com.garvozo.metro.impl.CentralManagerImpl;
import com.garvozo.metro.impl.ConnectionWatcher;
import com.garvozo.metro.impl.ProxyRule;
import com.garvozo.metro.impl.Server;
import com.garvozo.metro.impl.broadcast.BroadcastEventDispatcher;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;
import com.garvozo.metro.impl.queues.JobDump;
import com.garvozo.metro.impl.queues.QueueFactory;
import com.garvozo.metro.impl.queues.StandardQueue;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager;
import com.garvozo.metro.pki.GatewayNetworkTrustManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

/**
 * Manager for the gateway-to-gateway network. Sets up the communication channels, trust lists and
 * network services of this gateway.
 *
 * It is also responsible for updating the persistence schema for the gateway network records.
 */
@SuppressWarnings("SameReturnValue")
public class GatewayNetworkManagerImpl implements GatewayNetworkManager, ConnectionRemovedListener {
    /**
     * Legacy gateway tag service name.
     */
    private static final String LEGACY_TAGPROVIDER_SERVICE =
            "com.garvozo.ignition.gateway.sqltags.distributed.TagProviderService";

    /**
     * Used by every instance method; the static updatePersistentRecords builds its own logger with
     * the same name because it runs without an instance.
     */
    private final LoggerEx logger;

    /**
     * Set in setup and read by almost every other method, so setup must run before startup,
     * shutdown or any delegate that reaches into the context.
     */
    private IgnitionGateway context;
    /**
     * Created in configureComms and never cleared afterwards. Most delegating methods below use it
     * without a null check, so they only work after setup; getLastCommTime and unregisterIntent
     * are the exceptions.
     */
    private CentralManagerImpl metroManager;
    private GatewayNetworkSecurityManager securityManager;
    /**
     * Created in configureComms and installed into the shared ConnectionFactoryRegistry; its
     * incoming-connection handler is the source for noIncomingConnections,
     * getIncomingConnectionsHandler and requestIncomingConnectionRestart.
     */
    private GanConnectionSecurityPlugin ganConnectionSecurityPlugin;
    /**
     * Created lazily in startup and set to null by stop, so a startup after stop builds a fresh
     * instance; isEnabled and updateServerId treat null as not running.
     */
    private WSChannelManager channelMgr;
    /**
     * Channel settings built from init properties and environment variables in initFromProperties,
     * left null when none were applied; startup hands them to the channel manager once and then
     * clears them, so a second startup passes null.
     */
    private WSChannelSettingsResource channelMgrInitSettings;
    /**
     * Pushes channel settings changes into the route manager: AllowedProxyHops becomes the maximum
     * proxy depth and ProxyInterceptServiceCalls the intercept flag. A null settings object is
     * ignored and the previous values stay in force. It is attached in startupComms and detached
     * in shutdownComms.
     */
    private final WSChannelManagerListener wsChannelManagerListener = channelSettings -> {
        if (channelSettings != null) {
            metroManager.getRouteManager().setMaxProxyDepth(channelSettings.getPropertyValue(
                    GatewayNetworkProperties.AllowedProxyHops));
            metroManager.setProxyAllowIntercepts(channelSettings.getPropertyValue(
                    GatewayNetworkProperties.ProxyInterceptServiceCalls));
        }
    };

    /**
     * Holds the ProxyRulesResource; its change callback re-reads all rules through getProxyRules
     * and replaces the route manager's proxy whitelist as a whole rather than merging.
     */
    private SingletonResourceHandler<ProxyRulesResource> proxyRulesHandler;

    /**
     * Built at construction, set to null by stop and rebuilt by startup, which then starts it
     * against the system tags and refreshes it every 5 seconds.
     */
    private ServerStatusSystemTags statusTags = new ServerStatusSystemTags();
    /**
     * Final and reused across restarts; startup adds it to metroManager as a server listener and
     * shutdown removes it again.
     */
    private final RetrieveServerMeta retrieveServerMeta = new RetrieveServerMeta();
    /**
     * Current identity of this gateway on the network, made of the system name and the redundancy
     * role; updateServerId compares against it so an identical id never restarts the channels.
     */
    private ServerId localId;
    /**
     * The network service handlers; configureServices unregisters whichever of these are non-null
     * and, unless shutting down, registers new instances, so each is non-null only while comms are
     * running.
     */
    private TagProviderServiceImpl2 tspHandler2;
    private TagHistoryServiceImpl thHandler;
    private AlarmQueryProviderServiceImpl almHandler;
    private GanNodeDetailsServiceImpl nodeSvc;
    private DiagnosticServiceImpl diagnosticService;
    private FileServiceImpl fileService;

    /**
     * Reacts to a redundancy change in two ways. The new role goes into a ServerId with the
     * current system name, which restarts channels only if that id differs from localId. The
     * activity level is reduced to two values: Active only when the new state is Active, and
     * Inactive for every other level.
     */
    private final RedundancyStateAdapter rsa = new RedundancyStateAdapter() {
        @Override
        public void redundancyStateChanged(RedundancyState newState) {
            updateServerId(new ServerId(context.getSystemPropertiesManager().getSystemName(),
                    toMetroRole(newState.getRole())));
            metroManager.updateActivityLevel(newState.getActivityLevel() == ActivityLevel.Active
                    ? ServerId.ActivityLevel.Active : ServerId.ActivityLevel.Inactive);
        }
    };

    /**
     * When gateway system properties change, rebuilds the id from the new SystemName and the
     * current redundancy role; updateServerId ignores the call if neither part changed.
     */
    private final SystemPropertiesListener listener = gatewayProps -> updateServerId(new ServerId(
            gatewayProps.get(GatewaySystemProperties.SystemName),
            toMetroRole(context.getRedundancyManager().getCurrentState().getRole())));

    /**
     * Returns false rather than throwing while channelMgr is null, that is before startup or after
     * stop.
     */
    public boolean isEnabled() {
        return Optional.ofNullable(channelMgr).map(WSChannelManager::isEnabled).orElse(false);
    }

    /**
     * Null before startup and after stop.
     */
    public WSChannelManager getChannelMgr() {
        return channelMgr;
    }

    /**
     * Everything else waits for setup; only the logger and the queue factory's class loader are
     * set at construction, before setup registers queue settings with that factory.
     */
    public GatewayNetworkManagerImpl() {
        logger = LoggerEx.newBuilder().build("GatewayNetwork.Manager");
        QueueFactory.get().setClassLoader(getClass().getClassLoader());
    }

    /**
     * Called when one direction of a link to a remote system goes away. The server is marked
     * NotDefined, which removes its status tags, only when no link in the other direction remains:
     * removing Outgoing checks incoming resources, removing Incoming checks outgoing connections,
     * and a null direction requires both to be absent. Example: an outgoing link dropped while an
     * incoming resource with the same connection id still exists leaves the tags in place.
     */
    @Override
    public void onConnectionRemoved(
            RemoteSystemId remoteSystemId,
            Connection.@Nullable Direction direction
    ) {
        // If we didn't specify which direction of the connection to remove, we make sure both directions
        // do not exist to set the server state to NotDefined
        boolean noOtherConnections = false;
        if (direction == null) {
            noOtherConnections = noIncomingConnections(remoteSystemId) && noOutgoingConnections(remoteSystemId);
        } else {
            switch (direction) {
                case Outgoing -> noOtherConnections = noIncomingConnections(remoteSystemId);
                case Incoming -> noOtherConnections = noOutgoingConnections(remoteSystemId);
            }
        }
        if (noOtherConnections) {
            // The remote system name is parsed back into a ServerId so it matches the key that
            // ServerStatusSystemTags uses for its tag folders.
            statusTags.serverStateChanged(ServerId.fromString(remoteSystemId.getSystemName()), ServerState.NotDefined);
        }
    }

    /**
     * Only valid after configureComms has created the security plugin.
     */
    public NamedResourceHandler<IncomingConnectionResource> getIncomingConnectionsHandler() {
        return ganConnectionSecurityPlugin.getIncomingConnectionHandler();
    }

    /**
     * True when no configured incoming connection resource carries this connection id; it checks
     * stored resources, not live connections.
     */
    private boolean noIncomingConnections(RemoteSystemId remoteSystemId) {
        return ganConnectionSecurityPlugin.getIncomingConnectionHandler().getResources()
                .stream()
                .map(DecodedResource::config)
                .noneMatch(incoming -> incoming.getConnectionId().equals(remoteSystemId));
    }

    /**
     * True when the channel manager returns no outgoing connection for this id.
     */
    private boolean noOutgoingConnections(RemoteSystemId remoteSystemId) {
        return channelMgr.getConnection(remoteSystemId).isEmpty();
    }

    /**
     * Created and set up in configureComms; null before setup.
     */
    public GatewayNetworkSecurityManager getSecurityManager() {
        return securityManager;
    }

    /**
     * Builds a trust list manager rooted at the role folder's security/pki directory, for example
     * gateway-network/server/security/pki for the server role, with threads named after the role
     * such as server-trust-manager.
     */
    private static GatewayNetworkTrustListManager createTrustListManager(
        ExecutorService executorService, Path pathToGatewayNetworkDataDir, String ganRole
    ) throws IOException {
        Path pathToBaseDir = pathToGatewayNetworkDataDir.resolve(ganRole).resolve("security").resolve("pki");

        ThreadFactory threadFactory =
            TPC.newThreadFactory(String.format("%s-trust-manager", ganRole), "Gateway Network");

        return new GatewayNetworkTrustListManager(executorService, pathToBaseDir, threadFactory, ganRole);
    }

    /**
     * Collects every X.509 certificate in the store, from plain certificate entries and from the
     * full chains of key entries, then keeps only those that
     * GatewayNetworkTrustManager.certificateIsCa accepts. Example: a key entry whose chain is
     * leaf, intermediate CA, root CA yields the two CA certificates, while the leaf is dropped by
     * the final filter. A failure on one alias is logged at debug and moves on to the next alias;
     * a failure listing the aliases returns an empty list.
     */
    private List<X509Certificate> getIssuerCertificates(KeyStore certChainStore) {
        List<X509Certificate> issuerCertificates = new ArrayList<>();

        Enumeration<String> aliases;
        try {
            aliases = certChainStore.aliases();
        } catch (KeyStoreException e) {
            logger.debug("Unable to load aliases from cert-chain-store", e);
            return issuerCertificates;
        }
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();

            boolean certificateEntry;
            try {
                certificateEntry = certChainStore.isCertificateEntry(alias);
            } catch (KeyStoreException e) {
                logger.debugf(
                    "Unable to determine if cert-chain-store entry with alias '%s' is a certificate entry",
                    alias, e
                );
                // Skipping here also skips the key-entry check for this alias.
                continue;
            }
            if (certificateEntry) {
                Certificate certificate;
                try {
                    certificate = certChainStore.getCertificate(alias);
                } catch (KeyStoreException e) {
                    logger.debugf(
                        "Unable to load certificate from cert-chain-store using alias '%s'",
                        alias, e
                    );
                    continue;
                }
                if (certificate instanceof X509Certificate) {
                    issuerCertificates.add(((X509Certificate) certificate));
                }
            }

            // Each alias is tested for both entry kinds independently, so the certificate branch
            // above does not stop this one from running.
            boolean keyEntry;
            try {
                keyEntry = certChainStore.isKeyEntry(alias);
            } catch (KeyStoreException e) {
                logger.debugf(
                    "Unable to determine if cert-chain-store entry with alias '%s' is a key entry",
                    alias, e
                );
                continue;
            }
            if (keyEntry) {
                Certificate[] certificates;
                try {
                    certificates = certChainStore.getCertificateChain(alias);
                } catch (KeyStoreException e) {
                    logger.debugf(
                        "Unable to load certificate chain from cert-chain-store using alias '%s'",
                        alias, e
                    );
                    continue;
                }
                // add any intermediary certificates in the chain
                if (certificates != null) {
                    for (Certificate certificate : certificates) {
                        if (certificate instanceof X509Certificate) {
                            issuerCertificates.add(((X509Certificate) certificate));
                        }
                    }
                }
            }
        }

        // make sure we only migrate CA certificates
         return issuerCertificates.stream()
             .filter(GatewayNetworkTrustManager::certificateIsCa)
             .collect(Collectors.toList());
    }

    /**
     * Opens the file as a KeyStore of the JVM default type, using the password from the
     * METRO_KEYSTORE_PASSWORD system property. Any failure, such as a wrong password or an
     * unreadable file, is logged as a warning and yields an empty Optional instead of an
     * exception.
     */
    private Optional<KeyStore> loadCertChainStore(Path pathToCertChainStore) {
        String keyStoreType = KeyStore.getDefaultType();

        KeyStore certChainStore;
        try {
            certChainStore = KeyStore.getInstance(keyStoreType);
        } catch (KeyStoreException e) {
            logger.warnf("Unable to get a KeyStore instance of type '%s'", keyStoreType, e);
            return Optional.empty();
        }

        String metroKeystorePW = SystemProps.METRO_KEYSTORE_PASSWORD.getValue();
        try (InputStream is = Files.newInputStream(pathToCertChainStore)) {
            certChainStore.load(is, metroKeystorePW.toCharArray());
        }
        catch (Exception e) {
            logger.warnf("Unable to load KeyStore from '%s'", pathToCertChainStore, e);
            return Optional.empty();
        }

        return Optional.of(certChainStore);
    }

    /**
     * Moves the server and client trust list directories from the old data-dir location to the new
     * config location. For each role, an old directory is moved when the new one is absent and
     * deleted when both exist, so an existing new store always wins. The old parent is then
     * deleted only if it is empty. Every exception is logged and swallowed, so a failed migration
     * never stops setup.
     */
    private void migrateTrustStoreLocation(
        Path pathToOldGatewayNetworkDataDir, Path pathToGatewayNetworkDataDir
    ) {
        try {
            // if upgrading from old style gwnetwork trust lists, convert them
            if (Files.exists(pathToOldGatewayNetworkDataDir)) {
                logger.info("Migrating existing trust list stores...");
                // Only these two role folders are handled; any other content left in the old
                // folder keeps it from being deleted below.
                for (String ganRole : List.of("server", "client")) {
                    Path oldPath = pathToOldGatewayNetworkDataDir.resolve(ganRole);
                    Path newPath = pathToGatewayNetworkDataDir.resolve(ganRole);
                    if (Files.exists(oldPath) && Files.notExists(newPath)) {
                        // if the trust list doesn't exist in the new location, just move the old path
                        logger.debugf("Moving %s trust list store from %s to %s", ganRole, oldPath, newPath);
                        // The destination's parent must exist for Files.move to succeed.
                        Files.createDirectories(newPath.getParent());
                        Files.move(oldPath, newPath);
                    } else if (Files.exists(oldPath)) {
                        // if the trust list exists in the new location, just remove the old one
                        logger.infof("Removing existing %s trust list store at %s", ganRole, oldPath);
                        FileUtils.deleteQuietly(oldPath.toFile());
                    }
                }

                try {
                    Files.deleteIfExists(pathToOldGatewayNetworkDataDir);
                } catch (DirectoryNotEmptyException e) {
                    // Should only happen if there are other files left in the gateway-network folder
                    logger.debugf(
                        "Unable to delete old gateway-network directory %s, it is not empty.",
                        pathToOldGatewayNetworkDataDir
                    );
                }
            }
        } catch (Exception e) {
            logger.errorf("Error during gateway network trust list store migration.", e);
        }
    }

    /**
     * Imports certificates from the certificates/gateway_network layout and the cert-chain-store
     * into both trust list managers, then renames each source to a backup. Three steps run in
     * order: quarantined files become rejected certificates, remaining files in gateway_network
     * become trusted certificates, and CA certificates from cert-chain-store become issuers. A
     * file that cannot be parsed is skipped, but a failed rename throws IOException out through
     * setupTrustListManagers into setup.
     */
    private void upgradeLegacyCertificates(
        Path pathToDataDir,
        GatewayNetworkTrustListManager serverTrustListManager,
        GatewayNetworkTrustListManager clientTrustListManager
    ) throws IOException {
        // these are really gw-2-gw comm certs
        Path pathToCertificatesDataDir = pathToDataDir.resolve("certificates");

        Path pathToLegacyCertsDir = pathToCertificatesDataDir.resolve("gateway_network");
        Path pathToLegacyQuarantineDir = pathToLegacyCertsDir.resolve("quarantine");
        // Captured before any move, because the first step renames the quarantine directory away
        // and the second step still needs to know whether it existed.
        boolean pathToLegacyQuarantineDirExists = Files.exists(pathToLegacyQuarantineDir);

        // timestamp used for the backup names
        long now = Instant.now().toEpochMilli();

        // first migrate any rejected certificates to the new format
        if (pathToLegacyQuarantineDirExists) {
            logger.info("Upgrading legacy quarantined certificates");

            List<X509Certificate> rejectedCertificates = new ArrayList<>();
            // Only non-directory entries are read; subdirectories are filtered out.
            try (var ds = Files.newDirectoryStream(pathToLegacyQuarantineDir, path -> !Files.isDirectory(path))) {
                for (Path pathToRejectedCertificate : ds) {
                    X509Certificate rejectedCertificate;
                    try (InputStream is = Files.newInputStream(pathToRejectedCertificate)) {
                        // Only the first certificate in each file is kept; a file holding none
                        // throws in get(0) and is skipped by the catch below.
                        rejectedCertificate = SecurityUtils.parseX509Certificates(is).get(0);
                    } catch (Exception e) {
                        logger.warnf(
                            "Unable to parse rejected certificate from '%s'",
                            pathToRejectedCertificate, e
                        );
                        continue;
                    }
                    rejectedCertificates.add(rejectedCertificate);
                }
            } catch (Exception e) {
                logger.warnf(
                    "Unable to read rejected certificates from '%s'",
                    pathToLegacyQuarantineDir, e
                );
            }

            if (!rejectedCertificates.isEmpty()) {
                // Both managers receive the same certificates, each through its own array.
                serverTrustListManager.addRejectedCertificates(rejectedCertificates.toArray(X509Certificate[]::new));
                clientTrustListManager.addRejectedCertificates(rejectedCertificates.toArray(X509Certificate[]::new));
            }

            // All backups in one call share the same millisecond suffix taken from now, so they
            // can be matched to each other.
            Path pathToLegacyQuarantineBackupDir =
                pathToLegacyCertsDir.resolve(String.format("quarantine-backup-%d", now));

            // move quarantine dir out of the way to backup dir
            Files.move(pathToLegacyQuarantineDir, pathToLegacyQuarantineBackupDir);
        }

        // then migrate any trusted certificates to the new format
        if (pathToLegacyQuarantineDirExists || Files.exists(pathToLegacyCertsDir)) {
            logger.info("Upgrading legacy trusted certificates");

            List<X509Certificate> trustedCertificates = new ArrayList<>();
            // The quarantine directory has already been renamed and subdirectories are filtered
            // anyway, so only top-level files of gateway_network are treated as trusted.
            try (var ds = Files.newDirectoryStream(pathToLegacyCertsDir, path -> !Files.isDirectory(path))) {
                for (Path pathToTrustedCertificate : ds) {
                    X509Certificate trustedCertificate;
                    try (InputStream is = Files.newInputStream(pathToTrustedCertificate)) {
                        trustedCertificate = SecurityUtils.parseX509Certificates(is).get(0);
                    } catch (Exception e) {
                        logger.warnf(
                            "Unable to parse trusted certificate from '%s'",
                            pathToTrustedCertificate, e
                        );
                        continue;
                    }
                    trustedCertificates.add(trustedCertificate);
                }
            } catch (Exception e) {
                logger.warnf(
                    "Unable to read trusted certificates from '%s'",
                    pathToLegacyCertsDir, e
                );
            }

            if (!trustedCertificates.isEmpty()) {
                serverTrustListManager.addTrustedCertificates(trustedCertificates.toArray(X509Certificate[]::new));
                clientTrustListManager.addTrustedCertificates(trustedCertificates.toArray(X509Certificate[]::new));
            }

            // The whole gateway_network directory is renamed, including the quarantine backup
            // created inside it by the first step.
            Path pathToLegacyCertsBackupDir =
                pathToCertificatesDataDir.resolve(String.format("gateway_network-backup-%d", now));

            // move gateway_network dir out of the way to backup dir
            Files.move(pathToLegacyCertsDir, pathToLegacyCertsBackupDir);
        }

        Path pathToCertChainStore = pathToCertificatesDataDir.resolve("cert-chain-store");
        if (Files.exists(pathToCertChainStore)) {
            logger.info("Upgrading legacy issuer certificates");

            // If the store cannot be opened no issuers are imported, but the file is still renamed
            // to a backup below.
            loadCertChainStore(pathToCertChainStore).ifPresent(certChainStore -> {
                List<X509Certificate> issuerCertificates = getIssuerCertificates(certChainStore);

                if (!issuerCertificates.isEmpty()) {
                    serverTrustListManager.addIssuerCertificates(issuerCertificates.toArray(X509Certificate[]::new));
                    clientTrustListManager.addIssuerCertificates(issuerCertificates.toArray(X509Certificate[]::new));
                }
            });

            Path pathToCertChainStoreBackup =
                pathToCertificatesDataDir.resolve(String.format("cert-chain-store-backup-%d", now));

            Files.move(pathToCertChainStore, pathToCertChainStoreBackup);
        }
    }

    /**
     * Creates the server and client trust list managers under the platform config local directory
     * and publishes them as the process-wide defaults that startup and shutdown later look up.
     */
    private void setupTrustListManagers() throws IOException {
        logger.info("Setting up trust list managers...");
        long start = System.nanoTime();

        Path pathToDataDir = context.getSystemManager().getDataDir().toPath().toAbsolutePath();

        Path pathToGatewayNetworkDataDir = context.getSystemManager().getPlatformConfigLocalDir()
            .resolve("gateway-network");
        Path pathToOldGatewayNetworkDataDir = pathToDataDir.resolve("gateway-network");
        // Evaluated before migration, which deletes the old directory; legacy certificate import
        // below runs only when the old gateway-network directory was already absent at the start
        // of this call.
        boolean oldGatewayNetworkDataDirMissing = !Files.exists(pathToOldGatewayNetworkDataDir);

        // migrate old trust list locations to the new config/local folder
        migrateTrustStoreLocation(
            pathToOldGatewayNetworkDataDir,
            pathToGatewayNetworkDataDir
        );

        ExecutorService executorService = context.getExecutorService();

        GatewayNetworkTrustListManager serverTrustListManager =
            createTrustListManager(executorService, pathToGatewayNetworkDataDir, "server");
        GatewayNetworkTrustListManager.setServerDefault(serverTrustListManager);

        GatewayNetworkTrustListManager clientTrustListManager =
            createTrustListManager(executorService, pathToGatewayNetworkDataDir, "client");
        GatewayNetworkTrustListManager.setClientDefault(clientTrustListManager);

        if (oldGatewayNetworkDataDirMissing) {
            upgradeLegacyCertificates(pathToDataDir, serverTrustListManager, clientTrustListManager);
        }

        logger.infof("Trust list managers setup completed in %s",
            FormatUtil.formatDurationSinceNano(start));
    }

    public void setup(IgnitionGateway gatewayContext, Properties initProps) throws Exception {
        // Must run once before startup. Codecs and serializers are registered first, then the
        // context is stored and the resource types are registered before any handler for those
        // types is built later in this method.
        MessageCodecFactory.get().registerCodec(new ModuleSerializationCodec(gatewayContext.getModuleManager()));

        MessageCodecFactory.get().registerCodecForClasses(new StreamingDatasetCodec(1000, true),
            StreamingDataset.class
        );

        registerProtobufSerializers();

        this.context = gatewayContext;

        context.getConfigurationManager()
               .getResourceTypeMetaRegistry()
               .register(WSChannelSettingsResource.META)
               .register(WSConnectionSettingsResource.META)
               .register(IncomingConnectionResource.META)
               .register(QueueSettingsResource.META)
               .register(ProxyRulesResource.META);

        // The order of the next calls matters: configureComms creates metroManager, which
        // updateServerId inside initFromProperties dereferences when a system name property is
        // present.
        setupTrustListManagers();

        configureComms();

        initFromProperties(initProps, getEnvironmentVariableProperties());

        GatewayLoggingManager glm = context.getLoggingManager();

        // register gan-remote-connection-id property in the log categories dialog to filter on the connection id
        LogPropertyRegistry registry = glm.getLogPropertyRegistry();
        // Lets the log categories dialog offer current connection ids as filter values; values()
        // is evaluated on each call, so the list follows the live connections.
        registry.register(new LogPropertyDescriptorImpl("gan-remote-connection-id") {
            @Override
            public @NonNull List<String> values() {
                return getAvailableConnections()
                    .stream()
                    .map(cw -> cw.getId().id)
                    .collect(Collectors.toList());
            }
        });

        // register gan-remote-gateway-name property in the log categories dialog to filter on the server name
        registry.register(new LogPropertyDescriptorImpl("gan-remote-gateway-name") {
            @Override
            public @NonNull List<String> values() {
                // Offers each known server's descriptive name, taken from the current server
                // status list on every call.
                return getServerStatus()
                    .stream()
                    .map(serverStatus -> serverStatus.getServerId().toDescriptiveString())
                    .collect(Collectors.toList());
            }
        });

        // Stays running for the life of the manager; its change callback pushes each queue's
        // settings to every known server.
        SingletonResourceHandler<QueueSettingsResource> queueSettingsHandler = SingletonResourceHandler
            .newBuilder(QueueSettingsResource.META)
            .configurationManager(context.getConfigurationManager())
            .onChange(this::updateQueueSettings)
            .build();

        queueSettingsHandler.startup();

        QueueSettingsResource queueSettings = queueSettingsHandler.getResource();
        QueueFactory factory = QueueFactory.get();
        // Seeds the queue factory with the stored properties of every queue id in the resource.
        queueSettings.getQueueIds()
            .forEach(queueId -> factory.setQueueProps(queueId, queueSettings.toProperties(queueId)));


        // When the queue factory creates a queue with no stored settings, the master node records
        // that queue's creation values in the resource so it appears in configuration. Backup
        // nodes, and queues already present, leave the resource unchanged. The handler serves as
        // the lock so two creations cannot read and write the resource at once. A failed push is
        // logged with the queue id.
        QueueFactory.get().registerCreatedListener(getClass().getSimpleName(), createSettings -> {
            synchronized (queueSettingsHandler) {
                var r = queueSettingsHandler.<QueueSettingsResource>getResource();
                Set<QueueSettingsResource.QueueSettings> queues = r.queueSettings();

                String queueId = createSettings.queueId();

                var settingsOpt = queues.stream()
                    .filter(theQueue -> theQueue.queueId().equals(queueId))
                    .findFirst();

                try {
                    // isMaster is evaluated on every creation, inside the lock, so a role change
                    // takes effect for the next created queue.
                    if (settingsOpt.isEmpty() && context.getRedundancyManager().isMaster()) {
                        queues.add(new QueueSettingsResource.QueueSettings(
                            queueId,
                            createSettings.maxActive(),
                            createSettings.timeoutMillis(),
                            createSettings.friendlyName(),
                            createSettings.description()
                        ));

                        r = new QueueSettingsResource(queues);
                        queueSettingsHandler.updateResource(r);
                    }
                } catch (PushException e) {
                    logger.error("Could not update queue settings for queue '%s'".formatted(queueId), e);
                }
            }
        });
    }

    /**
     * For each queue id, sends that queue's properties to every known server, one call per queue
     * and server pair; 2 queues and 3 servers make 6 calls. The server list is re-read for each
     * queue.
     */
    private void updateQueueSettings(QueueSettingsResource resource) {
        resource.getQueueIds().forEach(queueId -> {
            List<ServerId> serverIds = getKnownServers();

            for (ServerId serverId : serverIds) {
                ServerInterface server = getServer(serverId);
                server.updateQueueSettings(queueId, resource.toProperties(queueId));
            }
        });
    }

    /**
     * Maps each type sent over the network to its protobuf serializer in the process-wide
     * MetroProtobufRegistry. Many serializers are registered for an interface together with its
     * concrete classes, so one serializer handles all of them.
     */
    protected void registerProtobufSerializers() {
        MetroProtobufRegistry protobufRegistry = MetroProtobufRegistry.get();

        // Object is for wrapping Serializable objects in AnyObjectSerializer
        protobufRegistry.register(new AnyObjectSerializer(), Object.class);

        // Alarms
        protobufRegistry.register(new AlarmFilterSerializer(), AlarmFilter.class);
        protobufRegistry.register(new AlarmEventSerializer(), AlarmEvent.class);
        protobufRegistry.register(new AlarmEventInstanceSerializer(), AlarmEventInstance.class);
        protobufRegistry.register(new BasicAlarmEventSerializer(), BasicAlarmEvent.class);
        protobufRegistry.register(new AlarmQueryResultSerializer(), AlarmQueryResultImpl.class);
        protobufRegistry.register(new EventDataSerializer(), EventData.class);

        // Kept in a local so the same instance can be combined into PathSerializer below; the
        // string and tag path serializers are kept for the same reason.
        QualifiedPathSerializer qualifiedPathSerializer = new QualifiedPathSerializer();
        protobufRegistry.register(qualifiedPathSerializer, QualifiedPath.class);

        StringPathSerializer stringPathSerializer = new StringPathSerializer();
        protobufRegistry.register(stringPathSerializer, StringPath.class);

        protobufRegistry.register(new ShelvedPathSerializer(), ShelvedPath.class);
        protobufRegistry.register(new ShelvedFilterSerializer(), ShelvedFilter.class);
        protobufRegistry.register(new TagEnumsSerializer(), TagProviderService2.SubscriptionState.class);
        protobufRegistry.register(new AlarmSubscriptionUpdateSerializer(), AlarmSubscriptionUpdate.class);

        // Tags
        protobufRegistry.register(new SecurityContextSerializer(), SecurityContext.class);

        TagPathSerializer tagPathSerializer = new TagPathSerializer();
        protobufRegistry.register(
                tagPathSerializer,
                TagPath.class,
                BasicTagPath.class,
                SourceAlteredTagPath.class,
                PropertyAlteredTagPath.class,
                SimplifiedTagPath.class
        );

        // PathSerializer delegates to the tag, string and qualified path serializers created
        // above, and is shared by history query params, shelf path comparables and browse results
        // so all of them encode paths the same way.
        PathSerializer pathSerializer = new PathSerializer(tagPathSerializer, stringPathSerializer, qualifiedPathSerializer);
        protobufRegistry.register(new TagHistoryQueryParamsSerializer(pathSerializer),
                                  TagHistoryQueryParams.class, BasicTagHistoryQueryParams.class);
        protobufRegistry.register(new ShelfPathComparableSerializer(pathSerializer),
                                  AlarmSerializationUtil.PathComparable.class);

        protobufRegistry.register(new QualifiedValueSerializer(), QualifiedValue.class, BasicQualifiedValue.class);
        protobufRegistry.register(new QualityCodeSerializer(), QualityCode.class);

        protobufRegistry.register(new TagProviderPropsSerializer(), TagProviderProps.class);
        // Registered for the array type itself, so a whole SecurityTagPath array goes through this
        // one serializer.
        protobufRegistry.register(new SecurityTagPathArraySerializer(), SecurityTagPath[].class);
        protobufRegistry.register(new ResourcePathSerializer(), ResourcePath.class);
        protobufRegistry.register(new ResourceIdSerializer(), ResourceId.class);
        protobufRegistry.register(new ResourceSerializer(), Resource.class);
        protobufRegistry.register(new ImmutableResourceSerializer(), ImmutableResource.class);
        protobufRegistry.register(new EffectiveResourceSerializer(), EffectiveResource.class);

        // Redundancy
        protobufRegistry.register(new ComparableResourceIdSerializer(), ComparableResourceId.class);

        // Browse
        protobufRegistry.register(new BrowseFilterSerializer(), BrowseFilter.class);
        protobufRegistry.register(new ResultsSerializer(), Results.class);
        protobufRegistry.register(new ResultSerializer(pathSerializer, qualifiedPathSerializer), Result.class, BasicResult.class, TagResult.class);
        protobufRegistry.register(new BrowseResultsSerializer(), BrowseResults.class);
        protobufRegistry.register(new NodeDescriptionSerializer(), NodeDescription.class);
        protobufRegistry.register(new DatasetSerializer(), Dataset.class);
        protobufRegistry.register(new BasicDatasetSerializer(),
                BasicDataset.class,
                BasicStreamingDataset.class
        );
        protobufRegistry.register(
            new DocumentSerializer(),
            Document.class,
            DocumentArray.class,
            ExtendedDocument.class,
            ExtendedDocumentArray.class,
            DocumentPrimitive.class,
            DocumentNull.class);
        protobufRegistry.register(new SecureSubscriptionUpdateSerializer(), SecureSubscriptionUpdate.class);

        protobufRegistry.register(new BrowseValueSerializer(), BrowseValue.class);
        protobufRegistry.register(new TagQueryFilterSerializer(), TagQueryFilter.class);
        protobufRegistry.register(new OpcBrowseElementSerializer(), BrowseElement.class);

        protobufRegistry.register(new TagDiagnosticsSerializer(), TagDiagnostics.class);
        protobufRegistry.register(new StatMetricSerializer(), StatMetric.class);
        protobufRegistry.register(new BasicTagConfigurationSerializer(),
                TagConfiguration.class,
                BasicTagConfiguration.class
        );
        protobufRegistry.register(new BasicTagConfigModelSerializer(),
                TagConfigurationModel.class,
                BasicTagConfigurationModel.class
        );
        protobufRegistry.register(new TagConfigDefinitionSerializer(),
                TagConfigDefinition.class, UdtConfigDefinition.class);
        protobufRegistry.register(new UdtDefinitionInfoSerializer(), UdtDefinitionInfo.class);

        protobufRegistry.register(new PropertySetSerializer(),
                PropertySet.class, BasicPropertySet.class, BoundPropertySet.class,
                BasicBoundPropertySet.class, BoundExtendedPropertySet.class);
        protobufRegistry.register(new ParameterModelSerializer(), ParameterModel.class);
        protobufRegistry.register(new ExtendedPropertySetSerializer(), ExtendedPropertySet.class);
        protobufRegistry.register(new BoundValueSerializer(), BoundValue.class);
        protobufRegistry.register(new ParameterValueSerializer(), ParameterValue.class);
        protobufRegistry.register(new BasicTagPermissionsSerializer(),
                TagPermissionsModel.class, BasicTagPermissions.class
        );
        protobufRegistry.register(new BasicConfigPropModelSerializer(),
                ConfigurationPropertyModel.class, BasicConfigurationPropertyModel.class);
        protobufRegistry.register(new BasicMutableConfigPropModelSerializer(),
                MutableConfigurationPropertyModel.class,
                BasicMutableConfigurationPropertyModel.class
        );
        protobufRegistry.register(new AlarmPropertySerializer(),
                AlarmProperty.class, CommonAlarmProperties.class, BasicAlarmProperty.class
        );
        protobufRegistry.register(new AlarmConfigurationSerializer(),
                AlarmConfiguration.class, BasicAlarmConfiguration.class,
                ExtendedAlarmConfiguration.class, AlarmConfigurationDiff.class,
                IntersectedAlarmConfiguration.class, AlarmConfigurationConfig.class
        );
        protobufRegistry.register(new TimeUnitsSerializer(), TimeUnits.class);
        protobufRegistry.register(new BasicDescriptivePropertySerializer(), BasicDescriptiveProperty.class);
        protobufRegistry.register(new BasicConfigPropertySerializer(), BasicConfigurationProperty.class);
        protobufRegistry.register(new TagGroupConfigSerializer(), TagGroupConfiguration.class);
        protobufRegistry.register(new TypeDefBrowseValueSerializer(), TypeDefBrowseValue.class);

        protobufRegistry.register(new TagStructureTreeSerializer(), TagStructureTree.class);
        protobufRegistry.register(new TagStructureEventSerializer(), TagStructureEvent.class, TagStructureEventImpl.class);

        protobufRegistry.register(new RemoteScriptMsgSerializer(), RemoteScriptMsg.class);
        protobufRegistry.register(new RemoteScriptResultSerializer(), SendRequestResult.class);

        protobufRegistry.register(new UserSerializer(), BasicUser.class,
                AuthenticatedUser.class, BasicAuthenticatedUser.class
        );
        protobufRegistry.register(new AnnotationSerializer(), Annotation.class);
        protobufRegistry.register(new TypeFilterSerializer(), TypeFilter.class);
        protobufRegistry.register(new TimelineSetSerializer(), TimelineSet.class);
        protobufRegistry.register(new AuthTokenRecordSerializer(), AuthTokenRecord.class,
                ProjectAuthTokenRecord.class
        );
        // The AnyOf and AllOf implementations cannot be named here, so sample instances from
        // PermissionsConfig.of supply their runtime classes.
        protobufRegistry.register(new PermissionsConfigSerializer(), PermissionsConfig.class,
                // the concrete AnyOf/AllOf classes are private to PermissionsConfig
                PermissionsConfig.of(PermissionsConfig.Type.AnyOf).getClass(),
                PermissionsConfig.of(PermissionsConfig.Type.AllOf).getClass());

        protobufRegistry.register(new BasicTagEventScriptsSerializer(), BasicTagEventScripts.class);

        // python remote script serialization
        protobufRegistry.register(new PyObjectSerializer(), PyObject.class, PyList.class);
        // Python dictionaries get their own serializer; other PyObject values and PyList share
        // PyObjectSerializer above.
        protobufRegistry.register(new PyDictionarySerializer(), PyDictionary.class);

        protobufRegistry.register(new AlarmConfigurationSerializer(),
                AlarmConfiguration.class, BasicAlarmConfiguration.class,
                AlarmConfigurationConfig.class, AlarmConfigurationDiff.class,
                ExtendedAlarmConfiguration.class, IntersectedAlarmConfiguration.class);
        protobufRegistry.register(new BatchedHistoryDataSerializer(), HistoryDataProto.BatchedHistoryDataPB.class);
        protobufRegistry.register(new AuditQueryPropsSerializer(), AuditRecordProto.AuditQueryPropsPB.class);
        protobufRegistry.register(new AuditRecordsSerializer(), AuditRecordProto.AuditRecordsPB.class);
        protobufRegistry.register(new JournalEventsSerializer(), AlarmJournalProto.JournalEventsPB.class);

        // One serializer instance covers all five alarm enum types listed.
        AlarmEnumsSerializer alarmEnumSerializer = new AlarmEnumsSerializer();
        protobufRegistry.register(alarmEnumSerializer, AlarmState.class, AlarmPriority.class,
                AlarmStateTransition.class, AlarmMode.class, EventPropertyType.class
        );
        protobufRegistry.register(new TagEnumsSerializer(), TagProviderService2.SubscriptionState.class,
                TagObjectType.class, CollisionPolicy.class, TagExecutionMode.class, SampleMode.class,
                TagGroupMode.class, TagCreatorUtil.Modify.Type.class, MemoryTagValuePersistence.class
        );
        // One serializer instance covers all twelve tag and history enum types listed.
        SqlTagEnumsSerializer sqlTagEnumsSerializer = new SqlTagEnumsSerializer();
        protobufRegistry.register(sqlTagEnumsSerializer,
                DeadbandMode.class, TimestampSource.class, AlertAckMode.class, DataType.class,
                ScaleMode.class, InterpolationMode.class, ReturnFormat.class, ClampMode.class,
                SQLQueryType.class, OpcDataMode.class, ScanClassComparison.class, AccessRightsType.class);
        protobufRegistry.register(new TrustListManagerTypeSerializer(), AbstractStateManager.TrustListManagerType.class);
        protobufRegistry.register(new PlaintextSerializer(), Plaintext.class);
    }

    /**
     * Declares issuer and trusted certificates and CRLs as the supported change types for both
     * trust list listeners below.
     */
    interface GatewayNetworkTrustListManagerChangeListener extends GatewayNetworkTrustListManager.ChangeListener {
        default Collection<GatewayNetworkTrustListManager.Type> getSupportedTypes() {
            return Collections.unmodifiableSet(EnumSet.of(
                GatewayNetworkTrustListManager.Type.ISSUER_CERT,
                GatewayNetworkTrustListManager.Type.ISSUER_CRL,
                GatewayNetworkTrustListManager.Type.TRUSTED_CERT,
                GatewayNetworkTrustListManager.Type.TRUSTED_CRL
            ));
        }
    }

    /**
     * Reacts to server trust list changes by restarting the TLS server connector as a task on the
     * executor, so the notifying thread does not wait for the restart.
     */
    private class ServerTrustListManagerChangeListener implements GatewayNetworkTrustListManagerChangeListener {
        @Override
        public void handle(GatewayNetworkTrustListManager.ChangeEvent event) {
            logger.info("Restarting metro TLS server connector since issuer / trusted certs have changed");
            context.getExecutorService().submit(() -> {
                context.getWebResourceManager().restartMetroConnector();
            });
        }
    }

    /**
     * Reacts to client trust list changes by restarting the outgoing channels directly on the
     * notifying thread; it reads channelMgr at the time of the event.
     */
    private class ClientTrustListManagerChangeListener implements GatewayNetworkTrustListManagerChangeListener {
        @Override
        public void handle(GatewayNetworkTrustListManager.ChangeEvent event) {
            logger.info("Restarting outgoing TLS client connections since issuer / trusted certs have changed");
            channelMgr.restartChannels();
        }
    }

    /**
     * Held in final fields so shutdown removes exactly the instances that startup added.
     */
    private final ServerTrustListManagerChangeListener serverTrustListManagerChangeListener =
        new ServerTrustListManagerChangeListener();

    private final ClientTrustListManagerChangeListener clientTrustListManagerChangeListener =
        new ClientTrustListManagerChangeListener();

    /**
     * Brings the network up after setup: channel manager, comms and services, status tags with a
     * 5-second refresh task, trust list change listeners, and remote version lookup. It may follow
     * stop, because it recreates channelMgr and statusTags when stop has cleared them.
     */
    public void startup() {
        if (channelMgr == null) {
            channelMgr = new WSChannelManager();
        }
        channelMgr.setConnectionRemovedListener(this);
        if (statusTags == null) {
            statusTags = new ServerStatusSystemTags();
        }

        try {
             // A failed channel manager startup is logged and the rest of startup still runs,
             // including startupComms, which uses this same channelMgr.
             channelMgr.startup(context, ConnectionFactoryRegistry.get(), channelMgrInitSettings);
             // Init settings are applied once; a later startup passes null.
             channelMgrInitSettings = null;
             logger.info("WSChannel manager started.");
        } catch (Exception e) {
            logger.error("Error initializing channel manager.", e);
        }
        startupComms();
        statusTags.start(context.getTagManager().getSystemTags());
        // Refreshes every tracked server's IsAvailable and LastComm tags every 5 seconds, under
        // the name and task id that stop unregisters.
        context.getExecutionManager().register(
            "GatewayAreaNetworkConnectionManager",
            "Connection Monitor",
            () -> statusTags.refresh(),
            5,
            TimeUnit.SECONDS
        );

        // The defaults were published by setupTrustListManagers during setup; if one is missing,
        // its listener is not registered and only a warning is logged.
        Optional<GatewayNetworkTrustListManager> optClientTrustListManager =
            GatewayNetworkTrustListManager.getClientDefault();

        if (optClientTrustListManager.isPresent()) {
            GatewayNetworkTrustListManager clientTrustListManager = optClientTrustListManager.get();
            // addChangeListener returns false when the listener is already present, which is
            // logged as a warning rather than treated as an error.
            boolean alreadyAdded = !clientTrustListManager.addChangeListener(clientTrustListManagerChangeListener);
            if (alreadyAdded) {
                logger.warn("Client trust list manager change listener already added");
            }
        } else {
            logger.warn("Unable to register client trust list manager change listener: " +
                "default client trust list manager is not found");
        }

        Optional<GatewayNetworkTrustListManager> optServerTrustListManager =
            GatewayNetworkTrustListManager.getServerDefault();

        if (optServerTrustListManager.isPresent()) {
            GatewayNetworkTrustListManager serverTrustListManager = optServerTrustListManager.get();
            boolean alreadyAdded = !serverTrustListManager.addChangeListener(serverTrustListManagerChangeListener);
            if (alreadyAdded) {
                logger.warn("Server trust list manager change listener already added");
            }
        } else {
            logger.warn("Unable to register server trust list manager change listener: " +
                "default server trust list manager is not found");
        }

        // Registered last, after comms have started, since it adds itself to metroManager as a
        // server listener.
        retrieveServerMeta.start();
    }

    /**
     * Stops comms first, then detaches and closes both default trust list managers.
     * setServerDefault(null) and setClientDefault(null) clear the defaults and return the previous
     * managers, so a second shutdown finds none and only logs warnings.
     */
    public void shutdown() {
        stop();

        Optional<GatewayNetworkTrustListManager> optGatewayNetworkServerTrustListManager =
             GatewayNetworkTrustListManager.setServerDefault(null);

        if (optGatewayNetworkServerTrustListManager.isPresent()) {
            GatewayNetworkTrustListManager gatewayNetworkServerTrustListManager =
                optGatewayNetworkServerTrustListManager.get();

            // removeChangeListener returns false when the listener was not registered, for example
            // when startup could not find this manager.
            boolean alreadyRemoved = !gatewayNetworkServerTrustListManager.removeChangeListener(
                serverTrustListManagerChangeListener);

            if (alreadyRemoved) {
                logger.warn("Server trust list manager change listener already removed");
            }

            try {
                gatewayNetworkServerTrustListManager.close();
            } catch (InterruptedException e) {
                logger.warn("Interrupted while trying to close the default server trust list manager", e);
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers further up can still see it.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.warn("Unable to close the default server trust list manager", e);
            }
        } else {
            logger.warn("Unable to close the default server trust list manager since it is missing");
        }

        Optional<GatewayNetworkTrustListManager> optGatewayNetworkClientTrustListManager =
            GatewayNetworkTrustListManager.setClientDefault(null);

        if (optGatewayNetworkClientTrustListManager.isPresent()) {
            GatewayNetworkTrustListManager gatewayNetworkClientTrustListManager =
                optGatewayNetworkClientTrustListManager.get();

            boolean alreadyRemoved = !gatewayNetworkClientTrustListManager.removeChangeListener(
                clientTrustListManagerChangeListener);

            if (alreadyRemoved) {
                logger.warn("Client trust list manager change listener already removed");
            }

            try {
                gatewayNetworkClientTrustListManager.close();
            } catch (InterruptedException e) {
                logger.warn("Interrupted while trying to close the default client trust list manager", e);
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.warn("Unable to close the default client trust list manager", e);
            }
        } else {
            logger.warn("Unable to close the default client trust list manager since it is missing");
        }

        // metroManager is never cleared by stop, so this listener can still be removed here.
        retrieveServerMeta.shutdown();
    }

    /**
     * Tears down roughly in reverse of startup: monitor task, status tags, comms and services,
     * then the channel manager. The monitor, status tags and channel manager each have their own
     * try, so a failure is logged and the next step still runs; statusTags and channelMgr end up
     * null for the next startup.
     */
    private void stop() {
        if (context != null) {
            try {
                context.getExecutionManager().unRegister("GatewayAreaNetworkConnectionManager", "Connection Monitor");
            } catch (Exception ex) {
                logger.error("Error un-registering Connection Monitor.", ex);
            }
        }

        if (statusTags != null) {
            try {
                statusTags.shutdown();
            } catch (Exception ex) {
                logger.error("Error shutting down statusTags.", ex);
            }
            statusTags = null;
        }

        shutdownComms();

        if (channelMgr != null) {
            try {
                channelMgr.shutdown();
            } catch (Exception ex) {
                logger.error("Error shutting down channelManager.", ex);
            }

            channelMgr = null;
        }
    }

    /**
     * Applies gateway.network.* settings from init properties and their environment variable
     * equivalents, with environment values winning when both define a key. Indexed keys fill
     * GanSetupItem objects by reflection and are saved as outgoing connection resources; other
     * allow-listed keys update a copy of the channel settings that startup applies later; a
     * SystemName key updates the local server id. The channel settings handler is open only for
     * this call and is shut down in finally.
     */
    private void initFromProperties(Properties initProperties, Properties envVarProperties) {
        // Setters are found by lowercased name, so a property part of any case maps onto a
        // GanSetupItem method: host becomes sethost, which matches the key stored for setHost.
        HashMap<String, Method> ganItemMap = new HashMap<>();
        String systemNameKey = GatewaySystemProperties.SystemName.getName();
        HashMap<Integer, GanSetupItem> ganConnectionsMap = new HashMap<>(); // keys are the connection index value

        Method[] ganItemMethods = GanSetupItem.class.getDeclaredMethods();
        for (Method method : ganItemMethods) {
            ganItemMap.put(method.getName().toLowerCase(), method);
        }

        // The union of both key sets, so a key defined only as an environment variable is still
        // processed.
        Set<String> combinedProperties = new HashSet<>(initProperties.stringPropertyNames());
        combinedProperties.addAll(envVarProperties.stringPropertyNames());

        SingletonResourceHandler<WSChannelSettingsResource> handler = SingletonResourceHandler
            .newBuilder(WSChannelSettingsResource.META)
            .configurationManager(context.getConfigurationManager())
            .build();

        try {
            handler.startup();

            WSChannelSettingsResource settings = handler.getResource();
            AtomicBoolean settingsChanged = new AtomicBoolean(false);

            for (String key : combinedProperties) {
                // example: gateway.network.0.host
                Matcher connectionMatcher = Pattern.compile(
                    String.format("^%s(?<index>\\d+)\\.(?<prop>[A-Za-z]+)$", Pattern.quote("gateway.network."))).matcher(key);
                // example: gateway.network.allowNew
                Matcher otherMatcher = Pattern.compile(
                    String.format("^%s(?<prop>[A-Za-z]+)$", Pattern.quote("gateway.network."))).matcher(key);

                // Environment value first, init property as fallback. Example: with
                // gateway.network.0.port set to 8060 in init properties and GATEWAY_NETWORK_0_PORT
                // set to 8088, the value is 8088 and the source is ENV.
                String value = envVarProperties.getProperty(key, initProperties.getProperty(key));
                String propSource = envVarProperties.containsKey(key) ? "ENV" : "INIT";

                // Indexed form: gateway.network.0.host gives index 0 and method name sethost. All
                // keys sharing an index accumulate into one GanSetupItem.
                if (connectionMatcher.find()) {
                    int index = Integer.parseInt(connectionMatcher.group("index"));
                    String methodName = "set" + connectionMatcher.group("prop").toLowerCase();

                    logger.debugf("%s: Processing GAN connection property '%s' at index '%d' with value '%s'",
                        propSource, methodName, index, value);

                    // A name with no matching setter, such as gateway.network.0.foo looking for
                    // setfoo, is logged and skipped without creating an item.
                    if (ganItemMap.containsKey(methodName)) {
                        Method m = ganItemMap.get(methodName);
                        GanSetupItem ganConnectionSettings = ganConnectionsMap.get(index);

                        // The first key seen for an index creates its item; later keys for that
                        // index update the same object.
                        if (ganConnectionSettings == null) {
                            ganConnectionSettings = new GanSetupItem();
                        }

                        try {
                            // The string is coerced to the setter's single parameter type before
                            // the call. A failed coercion or call is logged, and the partly filled
                            // item is still stored below.
                            Object coercedValue = TypeUtilities.coerce(value, m.getParameterTypes()[0]);
                            m.invoke(ganConnectionSettings, coercedValue);
                        } catch (Exception e) {
                            logger.errorf("Could not set value '%s' in GanSetupItem.%s", value, m.getName());
                        }

                        ganConnectionsMap.put(index, ganConnectionSettings);
                    } else {
                        logger.warnf("Failed to find method '%s' in GanSetupItem, skipping...", methodName);
                    }
                } else if (otherMatcher.find()) {
                    String prop = otherMatcher.group("prop");

                    // Non-indexed keys are matched case-insensitively against the allow list, then
                    // routed by property type: integer and boolean fields are parsed,
                    // SecurityPolicy must name a ConnectionSecurityPolicy constant, and Whitelist
                    // is taken as text. Each copy returns a new settings object; a parse failure
                    // is logged and leaves settings as they were. settingsChanged is set for any
                    // allow-listed key whose branch does not throw.
                    if (WSChannelSettingsResource.InitFieldsAllowList.stream().anyMatch(prop::equalsIgnoreCase)) {
                        logger.debugf("%s: Processing GAN Settings field '%s' with value '%s'", propSource, prop, value);

                        try {
                            if (GatewayNetworkProperties.intPropertyFromFieldName(prop) != null) {
                                settings = settings.copy(
                                    GatewayNetworkProperties.intPropertyFromFieldName(prop),
                                    Integer.valueOf(value));
                            } else if (GatewayNetworkProperties.boolPropertyFromFieldName(prop) != null) {
                                settings = settings.copy(
                                    GatewayNetworkProperties.boolPropertyFromFieldName(prop),
                                    Boolean.valueOf(value));
                            } else if (GatewayNetworkProperties.SecurityPolicy.getName().equalsIgnoreCase(prop)) {
                                // Enum valueOf is case-sensitive, so the value must match a
                                // constant's name exactly or the catch below logs it.
                                ConnectionSecurityPolicy policy = ConnectionSecurityPolicy.valueOf(value);
                                settings = settings.copy(
                                    GatewayNetworkProperties.SecurityPolicy, policy);
                            } else if (GatewayNetworkProperties.Whitelist.getName().equalsIgnoreCase(prop)) {
                                settings = settings.copy(
                                    GatewayNetworkProperties.Whitelist, value);
                            }
                            settingsChanged.set(true);
                        } catch (Exception e) {
                            logger.error(String.format(
                                "Unable to set value '%s' for WSChannelSettingsResource.%s", value, prop), e);
                        }
                    } else {
                        // The warning names the environment variable form when the key came from
                        // the environment, for example GATEWAY_NETWORK_FOO for the property foo.
                        if (propSource.equals("ENV")) {
                            logger.warnf(
                                "Failed to map environment variable 'GATEWAY_NETWORK_%s' to field in WSChannelSettingsResource",
                                prop.toUpperCase());
                        } else {
                            logger.warnf("Failed to map init property '%s' to field '%s' in WSChannelSettingsResource",
                                key, prop);
                        }
                    }
                } else if (key.equalsIgnoreCase(systemNameKey)) {
                    // A SystemName key, matched case-insensitively, replaces the local id's name
                    // while keeping the current redundancy role.
                    ServerId newLocalId = new ServerId(value,
                        toMetroRole(context.getRedundancyManager().getCurrentState().getRole()));

                    updateServerId(newLocalId);
                }
            }

            // Overwrite/create gateway_network resources with init properties and env vars
            if (!ganConnectionsMap.isEmpty()) {
                // Each collected item is written as an outgoing connection resource, created or
                // updated by host and port; the index only groups keys and is not stored.
                ganConnectionsMap.forEach((connectionIndex, ganSettings) -> addGanConnection(ganSettings));
            }

            // Settings are handed on to startup only when at least one allow-listed field was
            // processed without error.
            if (settingsChanged.get()) {
                channelMgrInitSettings = settings;
            }
        } finally {
            handler.shutdown();
        }
    }

    /**
     * Turns GATEWAY_NETWORK_* environment variables into the same keys initFromProperties reads
     * from init properties. Indexed names get their property part lowercased:
     * GATEWAY_NETWORK_0_HOST becomes gateway.network.0.host. Other names keep their case:
     * GATEWAY_NETWORK_ALLOWNEW becomes gateway.network.ALLOWNEW, which still matches later because
     * the allow list is compared ignoring case.
     */
    private Properties getEnvironmentVariableProperties() {
        Properties environmentVariableProperties = new Properties();

        // example: GATEWAY_NETWORK_0_HOST, GATEWAY_NETWORK_0_PORT, GATEWAY_NETWORK_0_USESSL, GATEWAY_NETWORK_0_ENABLED
        Pattern ganSetupEnvVarPattern = Pattern.compile("^GATEWAY_NETWORK_(?<index>\\d+)_(?<prop>[A-Z0-9]+)$");
        // example: GATEWAY_NETWORK_ALLOWNEW, GATEWAY_NETWORK_AUTOACCEPTNEW, GATEWAY_NETWORK_NODENAME
        Pattern ganOtherEnvVarPattern = Pattern.compile("^GATEWAY_NETWORK_(?<prop>[A-Z]+)$");

        List<EnvironmentVariable> ganSetupEnvVars = new EnvironmentVariable.BulkBuilder()
            .withPattern(ganSetupEnvVarPattern)
            .withPattern(ganOtherEnvVarPattern)
            .build();

        for(EnvironmentVariable envVar : ganSetupEnvVars) {
            Matcher m1 = ganSetupEnvVarPattern.matcher(envVar.getName());
            Matcher m2 = ganOtherEnvVarPattern.matcher(envVar.getName());

            // The indexed pattern is tried first; a name whose property part has digits or an
            // extra underscore cannot match the second pattern, which allows letters only.
            if (m1.find()) {
                int index = Integer.parseInt(m1.group("index"));
                String methodName = m1.group("prop").toLowerCase();
                // %d reformats the parsed index, so GATEWAY_NETWORK_01_HOST becomes
                // gateway.network.1.host and collides with GATEWAY_NETWORK_1_HOST; whichever is
                // put later overwrites the other.
                String propKey = String.format("%s%d.%s", "gateway.network.", index, methodName);

                environmentVariableProperties.put(propKey, envVar.getValue());
            } else if (m2.find()) {
                String propKey = "gateway.network." + m2.group("prop");
                environmentVariableProperties.put(propKey, envVar.getValue());
            }
        }

        return environmentVariableProperties;
    }

    /**
     * Requires metroManager to exist. Only a different id causes work: the new id is stored,
     * pushed to metroManager and, when a channel manager exists, the channels are restarted under
     * it. During setup channelMgr is still null, so a change there only updates the id.
     */
    protected void updateServerId(ServerId id) {
        if ((localId == null) || !localId.equals(id)) {
            logger.infof("The system id has changed from '%s' to '%s'. The communication system will restart.",
                    localId, id);

            localId = id;
            metroManager.updateServerId(localId);
            if (channelMgr != null) {
                channelMgr.restartChannels(Optional.of(id));
            }
        }
    }

    /**
     * Backup and Master map directly; any other node role becomes Unspecified.
     */
    protected ServerId.Role toMetroRole(NodeRole nodeRole) {
        ServerId.Role role = ServerId.Role.Unspecified;
        switch (nodeRole) {
            case Backup -> role = ServerId.Role.Backup;
            case Master -> role = ServerId.Role.Master;
        }
        return role;
    }

    /**
     * Unregisters every currently registered network service and drops its handler; with shutdown
     * false it then registers fresh instances, so calling it twice replaces rather than duplicates
     * the services. Only the tag provider and alarm query handlers have shutdown() called when
     * released.
     */
    protected void configureServices(boolean shutdown) {
        ServiceManager sm = metroManager.getServiceManager();
        if (tspHandler2 != null) {
            sm.unregisterService(TagProviderService2.class);
            tspHandler2.shutdown();
            tspHandler2 = null;
        }
        if (thHandler != null) {
            sm.unregisterService(TagHistoryService.class);
            thHandler = null;
        }
        if (almHandler != null) {
            sm.unregisterService(AlarmQueryProviderService.class);
            almHandler.shutdown();
            almHandler = null;
        }
        if (nodeSvc != null) {
            sm.unregisterService(GanNodeDetailsService.class);
            nodeSvc = null;
        }
        if (diagnosticService != null) {
            sm.unregisterService(DiagnosticService.class);
            diagnosticService = null;
        }
        if (fileService != null) {
            sm.unregisterService(FileService.class);
            fileService = null;
        }
        if (!shutdown) {
            nodeSvc = new GanNodeDetailsServiceImpl();
            sm.registerService(GanNodeDetailsService.class, nodeSvc);
            tspHandler2 = new TagProviderServiceImpl2(context);
            sm.registerService(TagProviderService2.class, tspHandler2);
            // The same handler is registered a second time under the name in
            // LEGACY_TAGPROVIDER_SERVICE, so callers using either name reach one instance.
            sm.registerService(LEGACY_TAGPROVIDER_SERVICE, TagProviderService2.class, tspHandler2);
            almHandler = new AlarmQueryProviderServiceImpl(context);
            sm.registerService(AlarmQueryProviderService.class, almHandler);
            thHandler = new TagHistoryServiceImpl(context);
            sm.registerService(TagHistoryService.class, thHandler);
            diagnosticService = new DiagnosticServiceImpl(context);
            sm.registerService(DiagnosticService.class, diagnosticService);
            fileService = new FileServiceImpl();
            sm.registerService(FileService.class, fileService);
        }
    }

    /**
     * Static migration run against the local database. It first reads values from old columns when
     * they exist, then updates the persistent record tables, then applies three schema features
     * that write those values into the new columns on existing databases. Each read failure is
     * logged and leaves the default in place; a SQLException from the schema update is logged, not
     * thrown.
     */
    public static void updatePersistentRecords(GatewayContext context) {
        LoggerEx logger = LoggerEx.newBuilder().build("GatewayNetwork.Manager");

        SchemaUpdater schemaUpdater = context.getSchemaUpdater();

        // A mutable holder is needed because the anonymous SchemaFeature below reads the value,
        // and captured locals must be effectively final.
        final AtomicInteger allowedProxyHops = new AtomicInteger(WSChannelSettings.AllowedProxyHops.getDefault());

        try (PersistenceSession session = context.getPersistenceInterface().getSession()) {
            // Check if the ALLOWPROXYING column exists before converting from boolean to int
            String allowProxyingColumnName = (String) session.getDBInterface().runScalarQuery(String.format(
                        "SELECT name FROM pragma_table_info('%s') WHERE name = '%s'",
                    WSChannelSettings.META.getTableName(), "ALLOWPROXYING"));
            if (allowProxyingColumnName != null) {
                // Translates the stored flag on the row with id 0 into a hop count: 0 stays 0, 1
                // becomes GAN_MAX_PROXY_DEPTH, anything else 0. Example: with GAN_MAX_PROXY_DEPTH
                // at 3, ALLOWPROXYING 1 gives 3 hops. A missing row gives null, stored as 0.
                Number foo = (Number) session.getDBInterface().runScalarQuery(
                        String.format("SELECT CASE ALLOWPROXYING WHEN 0 THEN 0 WHEN 1 THEN %d ELSE 0 END FROM %s WHERE %s = 0",
                                SystemProps.GAN_MAX_PROXY_DEPTH.getValue(),
                                WSChannelSettings.META.getTableName(),
                                WSChannelSettings.Id.getColumnName()));
                allowedProxyHops.set(foo != null ? foo.intValue() : 0);
            }
        } catch (Exception e) {
            logger.error("Exception thrown when attempting to read ALLOWPROXYING from WSCHANNELSETTINGS", e);
        }

        SchemaFeature ganProxyDepthFeature = new SchemaFeature() {
            @Override
            public String getFeatureKey() {
                return "gan-proxy-depth";
            }

            @Override
            public void apply(DBInterface db) throws SQLException {
                // On a new database there is nothing to carry over, so the column keeps its
                // default. The update has no WHERE clause and sets every row.
                if (!schemaUpdater.isNewDatabase()) {
                    // Carry the hops count derived from the old ALLOWPROXYING column over to the new column
                    final String queryBase = MessageFormat.format("UPDATE {0} SET {1} = ?",
                            WSChannelSettings.META.getTableName(), WSChannelSettings.AllowedProxyHops.getColumnName());
                    db.runPrepUpdate(queryBase, allowedProxyHops.get());
                }
            }
        };

        // Same pattern as the proxy hops: the old value, if any, is read now and written later by
        // the feature below.
        final AtomicInteger sendThreadCount = new AtomicInteger(WSConnectionSettings.SendThreads.getDefault());
        try (PersistenceSession session = context.getPersistenceInterface().getSession()) {
            // Check if the SENDTHREADS column exists before trying to get value
            String sendThreadsColumnName = (String) session.getDBInterface().runScalarQuery(String.format(
                    "SELECT name FROM pragma_table_info('%s') WHERE name = '%s'",
                    WSChannelSettings.META.getTableName(), "SENDTHREADS"));
            // The column is looked up and read in the channel settings table, while the feature
            // below writes into the connection settings table; a null result stores 5.
            if (sendThreadsColumnName != null) {
                Number foo = (Number) session.getDBInterface().runScalarQuery(
                        String.format("SELECT SENDTHREADS FROM %s WHERE %s = 0",
                                WSChannelSettings.META.getTableName(), WSChannelSettings.Id.getColumnName()));
                sendThreadCount.set(foo != null ? foo.intValue() : 5);
            }
        } catch (Exception e) {
            logger.error("Exception thrown when attempting to read SENDTHREADS from WSCHANNELSETTINGS", e);
        }

        SchemaFeature sendThreadSchema = new SchemaFeature() {
            @Override
            public String getFeatureKey() {
                return "gan-send-threads";
            }

            @Override
            public void apply(DBInterface db) throws SQLException {
                // Every connection settings row receives the single value read from the channel
                // settings row.
                if (!schemaUpdater.isNewDatabase()) {
                    final String queryBase = MessageFormat.format("UPDATE {0} SET {1} = ?",
                            WSConnectionSettings.META.getTableName(), WSConnectionSettings.SendThreads.getColumnName());
                    db.runPrepUpdate(queryBase, sendThreadCount.get());
                }
            }
        };

        // Same pattern again for receive threads, read from the channel settings row with id 0.
        final AtomicInteger receiveThreadCount = new AtomicInteger(WSConnectionSettings.ReceiveThreads.getDefault());
        try (PersistenceSession session = context.getPersistenceInterface().getSession()) {
            // Check if the RECEIVETHREADS column exists before trying to get value
            String receiveThreadsColumnName = (String) session.getDBInterface().runScalarQuery(String.format(
                    "SELECT name FROM pragma_table_info('%s') WHERE name = '%s'",
                    WSChannelSettings.META.getTableName(), "RECEIVETHREADS"));
            if (receiveThreadsColumnName != null) {
                Number foo = (Number) session.getDBInterface().runScalarQuery(
                        String.format("SELECT RECEIVETHREADS FROM %s WHERE %s = 0",
                                WSChannelSettings.META.getTableName(), WSChannelSettings.Id.getColumnName()));
                // A null result stores 5 receive threads.
                receiveThreadCount.set(foo != null ? foo.intValue() : 5);
            }
        } catch (Exception e) {
            logger.error("Exception thrown when attempting to read RECEIVETHREADS from WSCHANNELSETTINGS", e);
        }

        SchemaFeature receiveThreadSchema = new SchemaFeature() {
            @Override
            public String getFeatureKey() {
                return "gan-receive-threads";
            }

            @Override
            public void apply(DBInterface db) throws SQLException {
                if (!schemaUpdater.isNewDatabase()) {
                    final String queryBase = MessageFormat.format("UPDATE {0} SET {1} = ?",
                            WSConnectionSettings.META.getTableName(), WSConnectionSettings.ReceiveThreads.getColumnName());
                    db.runPrepUpdate(queryBase, receiveThreadCount.get());
                }
            }
        };

        try {
            // Record tables are updated before the schema features run, since the features write
            // into their columns.
            schemaUpdater.updatePersistentRecords(
                    WSChannelSettings.META,
                    WSConnectionSettings.META,
                    IncomingConnection.META,
                    QueueOverrideSettings.META,
                    ProxyRulesRecord.META);
            // All three features are applied under the gan schema, each identified by its own
            // feature key.
            schemaUpdater.updateSchema("gan", List.of(ganProxyDepthFeature, sendThreadSchema, receiveThreadSchema));
        } catch (SQLException e) {
            logger.error("Error updating Gateway Network schema(s) during Migration. Allowed Proxy Hops and Send or Receive threads may not have migrated properly.", e);
        }
    }

    /**
     * Builds the local id, the security manager and the central manager, then the proxy rules
     * handler. The central manager is added as a connection lifecycle listener and the connection
     * security plugin is installed in the shared ConnectionFactoryRegistry, so connections created
     * from here on pass through both.
     */
    protected void configureComms() {
        localId = new ServerId(
            context.getSystemPropertiesManager().getSystemName(),
            toMetroRole(context.getRedundancyManager().getCurrentState().getRole()));

        securityManager = new GatewayNetworkSecurityManager(this.context);
        securityManager.setup();
        metroManager = new CentralManagerImpl(localId, securityManager, context.getMetricRegistry(), this);

        proxyRulesHandler = SingletonResourceHandler.newBuilder(ProxyRulesResource.META)
            .configurationManager(context.getConfigurationManager())
            .onChange(resource -> metroManager.getRouteManager().setProxyWhiteList(getProxyRules()))
            .build();

        proxyRulesHandler.startup();
        // Applied once directly, besides the change callback, so the whitelist is in place before
        // any change arrives.
        metroManager.getRouteManager().setProxyWhiteList(getProxyRules());

        ConnectionFactoryRegistry.get().addConnectionLifecycleListener(metroManager);

        ganConnectionSecurityPlugin = new GanConnectionSecurityPlugin(context);
        ConnectionFactoryRegistry.get().setConnectionSecurityPlugin(ganConnectionSecurityPlugin);

        // register the static metro system properties
        SystemPropsRegistry.add(com.garvozo.metro.SystemProps.get());
    }

    /**
     * Returns an unmodifiable list copy of the current rules for the route manager.
     */
    private List<ProxyRule> getProxyRules() {
        ProxyRulesResource r = proxyRulesHandler.getResource();
        return r.proxyRules().stream().toList();
    }

    /**
     * Attaches the redundancy, system property and channel settings listeners, applies the current
     * channel settings, then starts the central manager, registers services, restarts channels and
     * starts the security manager. channelMgr must already exist, as startup ensures.
     */
    protected void startupComms() {
        ganConnectionSecurityPlugin.setConnectionRemovedListener(this);

        context.getRedundancyManager().addRedundancyStateListener(rsa);
        context.getSystemPropertiesManager().addSystemPropsListener(listener);
        channelMgr.addWSChannelSettingsListener(wsChannelManagerListener);

        WSChannelSettingsResource wsSettings = channelMgr.getSettings();
        if (wsSettings != null) {
            // Current values are applied here before metroManager.startup; the listener added
            // above handles changes from now on.
            metroManager.setProxyAllowIntercepts(wsSettings
                    .getPropertyValue(GatewayNetworkProperties.ProxyInterceptServiceCalls));
            metroManager.getRouteManager().setMaxProxyDepth(wsSettings
                    .getPropertyValue(GatewayNetworkProperties.AllowedProxyHops));
        }

        metroManager.startup();
        configureServices(false);

        if (channelMgr != null) {
            channelMgr.restartChannels();
        }

        if (securityManager != null)
            securityManager.startup();
    }

    /**
     * Reverses startupComms: the id and settings listeners come off first so they cannot restart
     * channels during teardown, then services are unregistered, channels shut down, the central
     * manager detached from ConnectionFactoryRegistry and shut down, and the security manager
     * stopped.
     */
    protected void shutdownComms() {
        ganConnectionSecurityPlugin.removeIncomingConnectionListener();

        if (context != null) {
            context.getRedundancyManager().removeRedundancyStateListener(rsa);
            context.getSystemPropertiesManager().removeSystemPropsListener(listener);
        }

        channelMgr.removeWSChannelSettingsListener(wsChannelManagerListener);

        configureServices(true);

        if (channelMgr != null) {
            channelMgr.shutdownChannels(false);
        }

        if (metroManager != null) {
            ConnectionFactoryRegistry.get().removeConnectionLifecycleListener(metroManager);
            metroManager.shutdown();
        }

        if (securityManager != null)
            securityManager.shutdown();
    }

    public CentralManager getMetroManager() {
        return metroManager;
    }

    /**
     * All connections known to the central manager, inbound and outbound; also the source of the
     * gan-remote-connection-id log filter values.
     */
    @Override
    public Collection<ConnectionWatcher> getAvailableConnections() {
        return metroManager.getConnections();
    }

    /**
     * Keeps only the connections opened by a remote gateway toward this one.
     */
    public Collection<ConnectionWatcher> getInboundConnections() {
        return metroManager.getConnections()
                .stream()
                .filter(ConnectionWatcher::isInboundConnection)
                .collect(Collectors.toList());
    }

    /**
     * Ids are gathered into a list first, so unregistering never runs while the connection stream
     * is being read; each inbound connection is unregistered with restart set to true.
     */
    public void removeInboundConnections() {
        List<RemoteSystemId> ids = metroManager.getConnections()
                .stream()
                .filter(ConnectionWatcher::isInboundConnection)
                .map(ConnectionWatcher::getId)
                .toList();

        ids.forEach(connId -> metroManager.unregisterConnection(connId, true, "General settings change"));
    }

    @Override
    public Optional<ConnectionWatcher> getConnection(RemoteSystemId connectionId) {
        return metroManager.getConnection(connectionId);
    }

    @Override
    public ServerId getServerAddress() {
        return metroManager.getServerAddress();
    }

    public ServerId.ActivityLevel getRedundancyActivityLevel() {
        return metroManager.getRedundancyActivityLevel();
    }

    @Override
    public ServiceManager getServiceManager() {
        return metroManager.getServiceManager();
    }

    @Override
    public ServerState getServerState(ServerId serverAddress) {
        return metroManager.getServerState(serverAddress);
    }

    /**
     * Also feeds the gan-remote-gateway-name log filter values.
     */
    @Override
    public List<ServerStatus> getServerStatus() {
        return metroManager.getServerStatus();
    }

    /**
     * Read by updateQueueSettings for every queue on each queue settings change.
     */
    @Override
    public List<ServerId> getKnownServers() {
        return metroManager.getKnownServers();
    }

    @Override
    public ServerInterface getServer(ServerId serverAddress) {
        return metroManager.getServer(serverAddress);
    }

    @Override
    public ServerInterface getServerIfKnown(ServerId serverAddress) {
        return metroManager.getServerIfKnown(serverAddress);
    }

    /**
     * Empty unless the server is known, is a Server instance and is connected, and
     * RetrieveServerMeta has stored a platformVersion meta property, which is then parsed into a
     * Version.
     */
    @Override
    public Optional<Version> getRemotePlatformVersion(ServerId serverId) {
        if (getServerIfKnown(serverId) instanceof Server server && server.getState().connected()) {
            return server.getServerMetaProp("platformVersion").map(Version::parse);
        }

        return Optional.empty();
    }

    public void registerConnection(Connection connection) {
        metroManager.registerConnection(connection);
    }

    @Override
    public void unregisterConnection(RemoteSystemId connectionId, boolean restart, String reason) {
        metroManager.unregisterConnection(connectionId, restart, reason);
    }

    /**
     * Register a named intent.
     */
    @Override
    public void registerIntent(Intent intent) {
        metroManager.registerIntent(intent);
    }

    public Optional<Intent> retrieveIntent(String intentName) {
        return metroManager.retrieveIntent(intentName);
    }

    /**
     * Unlike registerIntent, tolerates a call before configureComms has created metroManager.
     */
    @Override
    public void unregisterIntent(String intentName) {
        if (metroManager != null)
            metroManager.unregisterIntent(intentName);
    }

    @Override
    public void addServerListener(ServerListener listener) {
        metroManager.addServerListener(listener);
    }

    public void addServerListener(ServerId server, ServerListener listener) {
        metroManager.addServerListener(server, listener);
    }

    @Override
    public void removeServerListener(ServerListener listener) {
        metroManager.removeServerListener(listener);
    }

    public void removeServerListener(ServerId server, ServerListener listener) {
        metroManager.removeServerListener(server, listener);
    }

    @Override
    public ServerId getServerNameForConnection(RemoteSystemId connectionId) {
        return metroManager.getServerNameForConnection(connectionId);
    }

    public ConnectionWatcher getConnectionForServer(ServerId remoteServerAddress) {
        return metroManager.getConnectionForServer(remoteServerAddress);
    }

    /**
     * True only when an outgoing connection resource matches host, port and SSL flag exactly; the
     * host comparison is case-sensitive.
     */
    public boolean ganConnectionExists(String host, int port, boolean isSsl) {
        WSConnectionSettingsResource resource = context.getGatewayNetworkManager().getChannelMgr()
            .getOutgoingConnectionsHandler().getResources().stream()
            .map(DecodedResource::config)
            .filter(r -> r.host().equals(host) && r.port() == port && r.useSSL() == isSsl)
            .findFirst()
            .orElse(null);

        return resource != null;
    }

    /**
     * Creates or updates one outgoing connection resource from a GanSetupItem through a
     * short-lived handler. An existing resource is found by host and port alone, so two items
     * differing only in SSL map onto one resource. New resources are created with no actor;
     * updates run only when isTheSameAs reports a difference and record the audit actor, or
     * unknown when none is set. The description and enabled flag are stored as documentation and
     * an attribute rather than in the config.
     */
    public void addGanConnection(GanSetupItem ganSetup) {
        NamedResourceHandler<WSConnectionSettingsResource> handler = NamedResourceHandler
            .newBuilder(WSConnectionSettingsResource.META)
            .configurationManager(context.getConfigurationManager())
            .filter(r -> true)
            .build();

        handler.startup();
        List<DecodedResource<WSConnectionSettingsResource>> existingResources = handler.getResources().stream().toList();

        DecodedResource<WSConnectionSettingsResource> decodedResource = existingResources
            .stream()
            .filter(r ->
                r.config().host().equals(ganSetup.getHost()) &&
                r.config().port() == ganSetup.getPort()
            )
            .findFirst()
            .orElse(null);

        WSConnectionSettingsResource existingResource = decodedResource != null ? decodedResource.config() : null;
        WSConnectionSettingsResource connection = WSConnectionSettingsResource.fromPojo(ganSetup);
        if (existingResource == null) {
            try {
                handler.create(
                    connection.getResourceName(),
                    connection,
                    null,
                    r -> {
                        r.setDocumentation(ganSetup.getDescription());
                        r.putAttribute("enabled", ganSetup.isEnabled());
                    });
            } catch (PushException e) {
                logger.error("Could not create a new WSConnectionSettingsResource, " +
                    "resource with name '%s' already exists".formatted(connection.getResourceName()), e);
            }
        } else {
            boolean recordChanged = !existingResource.isTheSameAs(ganSetup, decodedResource);

            if (recordChanged) {
                logger.info(String.format("A Gateway Network connection already exists for host %s and port %d! The existing record will be updated.",
                    ganSetup.getHost(), ganSetup.getPort()
                ));
                try {
                    String actor = context.getAuditManager().getAuditContext()
                        .map(AuditContext::getActor)
                        .orElse("unknown");

                    handler.modify(
                        connection.getResourceName(),
                        connection,
                        actor,
                        b -> {
                            b.setDocumentation(ganSetup.getDescription());
                            b.putAttribute("enabled", ganSetup.isEnabled());
                        });
                } catch (PushException e) {
                    logger.error("Could not update an existing WSConnectionSettingsResource", e);
                }
            }
        }

        handler.shutdown();
    }

    public void addRouteChangeListener(RouteChangeListener listener) {
        metroManager.addRouteChangeListener(listener);
    }

    public void removeRouteChangeListener(RouteChangeListener listener) {
        metroManager.removeRouteChangeListener(listener);
    }

    /**
     * Empty before configureComms, when no central manager exists.
     */
    public Optional<Date> getLastCommTime(ServerId serverAddress) {
        if (metroManager != null)
            return metroManager.getLastCommTime(serverAddress);

        return Optional.empty();
    }

    /**
     * Delegates to the diagnostic service, which exists only while configureServices has the
     * services registered; the crawl starts with an empty visited list.
     */
    public JsonObject startGanCrawler(boolean ignoreCache) {
        return diagnosticService.crawlGatewaysInternal(new ArrayList<>(), ignoreCache);
    }

    /**
     * Answers remote requests for this gateway's platform version and edition. The two-element
     * array from getVersionAndEdition is read by position in getRemoteVersionAndEdition: index 0
     * is the version, index 1 the edition.
     */
    protected static class GanNodeDetailsServiceImpl implements GanNodeDetailsService {
        @Override
        public String getPlatformVersion() {
            return BundleUtil.get().getPlatformVersion().toParseableString();
        }

        @SuppressWarnings("unused")
        public String[] getVersionAndEdition() {
            String[] ret = new String[2];

            ret[0] = BundleUtil.get().getPlatformVersion().toParseableString();
            ret[1] = PlatformEdition.get().toString();

            return ret;
        }
    }

    /**
     * Passes the caller's visited list through to the diagnostic service; like startGanCrawler, it
     * needs the services to be registered.
     */
    public JsonArray getLocallyConnectedGateways(List<String> visitedGateways, boolean crawler) {
        return diagnosticService.getLocallyConnectedGateways(visitedGateways, crawler);
    }

    @Override
    public BroadcastEventDispatcher getBroadcastEventDispatcher() {
        return metroManager.getBroadcastEventDispatcher();
    }

    /**
     * Fetches the platform version and edition of each server that becomes Connected and stores
     * them as server meta properties, which getRemotePlatformVersion reads.
     */
    protected class RetrieveServerMeta implements ServerListener {

        public void start() {
            metroManager.addServerListener(this);
        }

        public void shutdown() {
            metroManager.removeServerListener(this);
        }

        @Override
        public void serverStateChanged(ServerId ref, ServerState state) {
            if (ServerState.Connected == state) {
                // The lookup runs on the execution manager, off the listener thread. If the remote
                // service is not validated yet, one more check runs after 2 minutes; if it is
                // still not validated, the attempt ends with a debug message.
                context.getExecutionManager().executeOnce(() -> {
                    Service<GanNodeDetailsService> svc = getServiceManager().getService(ref, GanNodeDetailsService.class);
                    // check to see if service is valid
                    if (svc.wasValidated()) {
                        getRemoteVersionAndEdition(ref);
                    } else {
                        // not validated yet, check again later
                        context.getExecutionManager().executeOnce(() -> {
                            Service<GanNodeDetailsService> laterSvc = getServiceManager().getService(ref, GanNodeDetailsService.class);
                            if (laterSvc.wasValidated()) {
                                getRemoteVersionAndEdition(ref);
                            } else {
                                // give up, the service never became valid
                                logger.debug(
                                    "After 2 minutes, GanNodeDetailsService never became valid. Remote version and edition cannot be retrieved."
                                );
                            }
                        }, TimeUnit.MINUTES.toMillis(2));
                    }
                });
            }
        }

        /**
         * A remote service version below 1 lacks getVersionAndEdition, so only a debug message is
         * logged. Otherwise the call is asynchronous, and the result is stored only when it is a
         * String array and no error occurred; an error is logged at debug.
         */
        private void getRemoteVersionAndEdition(ServerId ref) {
            Service<GanNodeDetailsService> svc = getServiceManager().getService(ref, GanNodeDetailsService.class);
            int remoteVersion = svc.getRemoteVersion();
            if (remoteVersion < 1) {
                logger.debug("GanNodeDetailsService on remote gateway does not have the getVersionAndEdition() method available");
            } else {
                getServiceManager().invokeAsync(ref, GanNodeDetailsService.class, "getVersionAndEdition", null, (ret, throwable) -> {
                    if (ret instanceof String[] meta && throwable == null) {
                        String version = meta[0];
                        String edition = meta[1];
                        Server server = (Server) metroManager.getServer(ref);
                        server.setServerMetaProp("platformVersion", version);
                        server.setServerMetaProp("edition", edition);
                    } else if (throwable != null) {
                        logger.debug(
                            String.format("Could not retrieve version and edition for server '%s'",
                                ref.toDescriptiveString()),
                            throwable);
                    }
                });
            }
        }
    }

    /**
     * Maintains one Gateway Network/<server> tag folder per remote server, holding IsAvailable and
     * LastComm. Tags are created on the first state change other than NotDefined, updated on each
     * state change and on the periodic refresh, and removed when the state becomes NotDefined.
     */
    protected class ServerStatusSystemTags extends AbstractGWSubStatusTagManager implements ServerListener {
        /**
         * Used as a concurrent set of servers that currently have tags; computeIfAbsent makes tag
         * creation happen once per server even with concurrent events.
         */
        private final ConcurrentMap<ServerId, ServerId> servers;

        public ServerStatusSystemTags() {
            this.servers = new ConcurrentHashMap<>();
        }

        @Override
        public void start(GatewaySystemTags tagManager) {
            super.start(tagManager);
            metroManager.addServerListener(this);
        }

        @Override
        public void shutdown() {
            if (metroManager != null) {
                metroManager.removeServerListener(this);
            }
        }

        /**
         * No fixed tags exist; every tag is per server and is created in serverStateChanged.
         */
        @Override
        protected void setupTags() {
            // no-op
        }

        /**
         * IsAvailable is recomputed from the current state; LastComm is written only when a time
         * is known, otherwise the previous value stays.
         */
        @Override
        public void refresh() {
            for (ServerId server : servers.keySet()) {
                val(String.format("Gateway Network/%s/IsAvailable", server),
                        metroManager.getServerState(server) == ServerState.Connected);

                metroManager.getLastCommTime(server).ifPresent(date ->
                    val(String.format("Gateway Network/%s/LastComm", server), date)
                );
            }
        }

        public void serverStateChanged(ServerId server, ServerState state) {
            String available = String.format("Gateway Network/%s/IsAvailable", server);
            // NotDefined removes the whole folder and forgets the server, so a later state change
            // recreates its tags.
            if (state == ServerState.NotDefined) {
                context.getTagManager().getSystemTags().removeTag(String.format("Gateway Network/%s", server));
                servers.remove(server);
            } else {
                servers.computeIfAbsent(server, s -> {
                    cfg(String.format("Gateway Network/%s/IsAvailable", s), DataType.Boolean);
                    cfg(String.format("Gateway Network/%s/LastComm", s), DataType.DateTime);
                    return s;
                });
                val(available, state == ServerState.Connected);
            }
        }
    }

    /**
     * Reloads the named outgoing connection resource through the channel manager with the flag set
     * to true; returns false when no resource has that name.
     */
    public boolean restartConnection(String resourceName) {
        Optional<DecodedResource<WSConnectionSettingsResource>> resource = channelMgr
            .getOutgoingConnectionsHandler()
            .findResource(resourceName);

        if (resource.isPresent()) {
            channelMgr.loadConnection(resource.get(), true);
            return true;
        }

        return false;
    }

    /**
     * Looks up the named incoming connection resource and, if a live connection with its id
     * exists, signals RequestRestart on it. Returns true whenever the resource exists, even when
     * no live connection was found.
     */
    public boolean requestIncomingConnectionRestart(String resourceName) {
        Optional<DecodedResource<IncomingConnectionResource>> resource = ganConnectionSecurityPlugin
            .getIncomingConnectionHandler()
            .findResource(resourceName);

        if (resource.isPresent()) {
            getConnection(resource.get().config().getConnectionId()).ifPresent(
                    watcher -> watcher.connectionChanged(
                            ConnectionEvent.ConnectStatus.RequestRestart,
                            "User has requested a connection reset"));

            return true;
        }

        return false;
    }

    /**
     * Returns the process-wide registry filled by registerProtobufSerializers, not a per-instance
     * one.
     */
    public MetroProtobufRegistry getProtobufFactory() {
        return MetroProtobufRegistry.get();
    }

    /**
     * Builds a three-level snapshot: each connection with a remote address, each server routed
     * through it, and each StandardQueue on that server with its job dumps. Connections without a
     * remote address and queues of other types are left out; each queue is dumped according to
     * whether its connection is inbound.
     */
    public List<ConnectionQueueDump> dumpGatewayNetworkQueues() {
        List<ConnectionQueueDump> connectionQueueDumps = new ArrayList<>();
        Collection<ConnectionWatcher> connections = context.getGatewayNetworkManager().getAvailableConnections();

        for (ConnectionWatcher cw : connections) {
            ServerId remoteServerId = cw.getRemoteServerAddress();
            if (remoteServerId != null) {
                List<ServerQueueDump> serverQueueDumps = new ArrayList<>();
                for (Server server : cw.getRoutedServers()) {
                    List<QueueDump> queueDumps = new ArrayList<>();
                    for (MessageQueue queue : server.getAvailableQueues()) {
                        if (queue instanceof StandardQueue sq) {
                            // Incoming and outgoing connections are dumped differently
                            List<JobDump> jobDumps = sq.dumpQueue(cw.isInboundConnection());
                            queueDumps.add(new QueueDump(queue.getId(), jobDumps));
                        }
                    }
                    serverQueueDumps.add(new ServerQueueDump(server.getServerAddress().toDescriptiveString(), queueDumps));
                }
                connectionQueueDumps.add(new ConnectionQueueDump(cw.getRemoteServerAddress().toDescriptiveString(), serverQueueDumps));
            }
        }
        return connectionQueueDumps;
    }

    public JsonObject getDiagnosticDump() {
        return metroManager.getDiagnosticDump();
    }

    /**
     * Top level of the queue dump, one per connection, named by its remote gateway; the
     * annotations describe the fields for the generated OpenAPI schema.
     */
    public record ConnectionQueueDump(
        @Description("The connection's remote gateway name")
        String connection,
        @ListType(ServerQueueDump.class)
        List<ServerQueueDump> serverQueueDumps
    ) { }

    /**
     * The queues of one server reached through a connection.
     */
    public record ServerQueueDump(
        @Description("The server gateway name")
        String server,
        @ListType(QueueDump.class)
        List<QueueDump> queueDumps
    ) { }

    /**
     * The jobs of one queue as JobDump entries.
     */
    public record QueueDump(
        @Description("The queue id under the server")
        String queueId,
        @ListType(JobDump.class)
        List<JobDump> messages
    ) { }
}
