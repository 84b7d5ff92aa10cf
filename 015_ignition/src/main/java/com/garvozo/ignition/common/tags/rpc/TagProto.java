/*
 * Converts Java values to and from protocol buffer messages through a registry of adapters keyed
 * by short string ids. The constructor fills two maps: one for types backed by a message class and
 * one for enums. The encode and decode methods then look entries up by value class or message
 * class, and the class lookups are cached. encodeValue wraps any value in a TagValuePB envelope:
 * primitives and strings go into typed fields; dates, timestamps, arrays, lists and sets use
 * reserved ids; registered types carry their id plus serialized bytes; anything else uses Java
 * serialization, but only when that is enabled. decodeValue reverses the mapping, and adapters
 * receive contexts that call back into the same instance, so nested values reuse this registry.
 */
package com.garvozo.ignition.common.tags.rpc;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Message;
import com.google.protobuf.ProtocolMessageEnum;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TagCreatorUtil;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmMode;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.protocolbuffers.AlarmEnumsProto;
import com.garvozo.ignition.common.protocolbuffers.BasicBoundPropertySetProto;
import com.garvozo.ignition.common.protocolbuffers.BasicResultProto;
import com.garvozo.ignition.common.protocolbuffers.DataTypeClassProto;
import com.garvozo.ignition.common.protocolbuffers.OpcBrowseElementProto;
import com.garvozo.ignition.common.protocolbuffers.PermissionsConfigProto;
import com.garvozo.ignition.common.protocolbuffers.QualifiedPathProto;
import com.garvozo.ignition.common.protocolbuffers.QualityCodeProto;
import com.garvozo.ignition.common.protocolbuffers.SqlTagEnumsProto;
import com.garvozo.ignition.common.protocolbuffers.TagEnumsProto;
import com.garvozo.ignition.common.protocolbuffers.TagPathProto;
import com.garvozo.ignition.common.protocolbuffers.TimeUnitsProto;
import com.garvozo.ignition.common.protocolbuffers.tags.AlarmConfigurationProto;
import com.garvozo.ignition.common.protocolbuffers.tags.AnnotationProto;
import com.garvozo.ignition.common.protocolbuffers.tags.BigIntegerProto;
import com.garvozo.ignition.common.protocolbuffers.tags.BrowseFilterProto;
import com.garvozo.ignition.common.protocolbuffers.tags.ColorProto;
import com.garvozo.ignition.common.protocolbuffers.tags.ConfigPropModelProto;
import com.garvozo.ignition.common.protocolbuffers.tags.DocumentElementProto;
import com.garvozo.ignition.common.protocolbuffers.tags.JsonElementProto;
import com.garvozo.ignition.common.protocolbuffers.tags.LocalizedStringProto;
import com.garvozo.ignition.common.protocolbuffers.tags.NodeAttributeProto;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertyProto;
import com.garvozo.ignition.common.protocolbuffers.tags.PropertySetProto;
import com.garvozo.ignition.common.protocolbuffers.tags.ResultsProto;
import com.garvozo.ignition.common.protocolbuffers.tags.StatusDiagnosticsProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagBrowseValueProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagConfigProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationModelProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagConfigurationProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagDatasetProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagEventScriptsProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagGroupConfigurationProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagNodeDescriptionProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagParameterValueProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagProviderPropsProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagQualifiedValueProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagQueryFilterProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagReferenceProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagReportSearchProto;
import com.garvozo.ignition.common.protocolbuffers.tags.TagValueProto;
import com.garvozo.ignition.common.protocolbuffers.tags.UdtDefinitionInfoProto;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.AlertAckMode;
import com.garvozo.ignition.common.sqltags.model.types.ClampMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.sqltags.model.types.OpcDataMode;
import com.garvozo.ignition.common.sqltags.model.types.SQLQueryType;
import com.garvozo.ignition.common.sqltags.model.types.ScaleMode;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.MemoryTagValuePersistence;
import com.garvozo.ignition.common.tags.config.SampleMode;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagExecutionMode;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.model.TagReference;
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.InheritanceRelationship;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.query.TagQueryFilter;
import com.garvozo.ignition.common.tags.query.TagReportSearch;
import com.garvozo.ignition.common.tags.rpc.adapters.AlarmConfigurationProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.AnnotationProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.BasicDatasetProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.BasicResultProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.BasicTagEventScriptsProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.BigIntegerProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.BoundValueProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.BrowseElementProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.BrowseFilterProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.BrowseValueProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.ColorProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.ConfigurationPropertyModelProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.DocumentElementProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.EditRightsProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.JsonElementProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.LocalizedStringProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.NodeAttributeProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.NodeDescriptionProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.ParameterValueProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.PermissionsConfigProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.PropertyProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.PropertySetProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.QualifiedPathAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.QualifiedValueProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.QualityCodeProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.ResultsProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.TagConfigurationModelProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.TagConfigurationProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.TagDiagnosticsProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.TagGroupConfigurationProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.TagPathProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.TagProviderPropsProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.TagQueryFilterProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.TagReferenceProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.TagReferenceQueryProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.TagReportSearchProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.TypeDescriptorProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.UdtDefinitionInfoProtoAdapter;
import com.garvozo.ignition.common.tags.rpc.adapters.enums.AccessRightsEnumAdapter;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;

import java.awt.Color;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A collection of protobuf serializable values associated with adapters
 * for unique keys.
 */
public class TagProto {

    /**
     * Shared by all instances and used only for warnings about Java-serialization fallback and
     * unknown encoded ids.
     */
    private static final LoggerEx log = LoggerEx.newBuilder().build(TagProto.class);

    /**
     * Reserved ids for built-in value structures
     */
    private static final String ARRAY_ID = "A", // Java arrays
            LIST_ID = "L", // Java List instances
            SET_ID = "S", // Java Set instances
            DATE_ID = "D", // Java Date instances
            TIMESTAMP_ID = "TS", // Java Timestamp instances
            JAVA_ID = "Java"; // Fallback to Java serialization


    /**
     * Turns the element name that encodeArray stored via Class.getName back into a Class for
     * Array.newInstance. The switch is needed because Class.forName does not resolve primitive
     * names such as "int"; for example "int" maps to int.class, while "java.lang.String" goes
     * through Class.forName.
     */
    public static Class<?> getClassForType(String t) {
        Class<?> c;
        switch (t) {
            case "boolean":
                c = boolean.class;
                break;
            case "byte":
                c = byte.class;
                break;
            case "char":
                c = char.class;
                break;
            case "short":
                c = short.class;
                break;
            case "int":
                c = int.class;
                break;
            case "long":
                c = long.class;
                break;
            case "float":
                c = float.class;
                break;
            case "double":
                c = double.class;
                break;
            default:
                try {
                    // A name that cannot be loaded here yields Object.class rather than an error,
                    // so decodeArray still builds an Object[] holding the decoded elements.
                    c = Class.forName(t);
                } catch (ClassNotFoundException e) {
                    c = Object.class;
                }
                break;
        }
        return c;
    }


    /**
     * These are the ids that encodeValue writes itself. assertNoDuplicate refuses them as adapter
     * ids because decodeFromId tests them before consulting either adapter map, so an adapter
     * registered under one of them could never be reached on decode.
     */
    private final Set<String> reservedIds = Set.of(ARRAY_ID, LIST_ID, SET_ID, DATE_ID, TIMESTAMP_ID, JAVA_ID);

    /**
     * Entries are keyed by the id written into TagValuePB. Both maps are written only during
     * construction and are afterwards only read, by decodeFromId directly and by the linear find
     * methods.
     */
    private final Map<String, AdapterEntry<?, ?>> adapters = new HashMap<>();
    private final Map<String, EnumAdapterEntry<?, ?>> enumAdapters = new HashMap<>();

    /**
     * Maps a concrete value class to the entry chosen for it, so the assignability scan and the
     * nearest-match choice run once per class. Only successful lookups are stored, which means
     * classes with no adapter are rescanned on every call.
     */
    private final Map<Class<?>, AdapterEntry<?, ?>> adapterCache = new ConcurrentHashMap<>();
    /**
     * Maps a generated message class to its entry. findAdapterForMessage fills it on the first
     * decode of each message class.
     */
    private final Map<Class<?>, AdapterEntry<?, ?>> messageCache = new ConcurrentHashMap<>();

    /**
     * Both contexts are created once per instance and handed to every adapter call. Each delegates
     * back to this object, so adapters can encode or decode nested fields with the same registry
     * and the same fallback setting.
     */
    private final EncodeContext encodeContext;
    private final DecodeContext decodeContext;

    /**
     * Controls both directions: javaFallback refuses to write JAVA_ID when this is false, and
     * decodeFromId refuses to read JAVA_ID when this is false.
     */
    private final boolean useJavaFallback;


    /**
     * The target version is held only by the encoder context, where adapters read it through
     * getTargetVersion. Message adapters are registered before enum adapters, and since
     * assertNoDuplicate checks both maps, an id used in one map cannot be reused in the other.
     */
    public TagProto(boolean useJavaFallback, Version targetVersion) {
        this.useJavaFallback = useJavaFallback;
        this.encodeContext = new TagProtoEncoderContext(targetVersion);
        this.decodeContext = new TagProtoDecodeContext();
        addAdapters();
        addEnumTypes();
    }

    /**
     * The id strings here are written into every encoded value, so both sides must register the
     * same id for a type. If an id arrives that is not registered here, decodeFromId logs a
     * warning and returns null instead of failing.
     */
    private void addAdapters() {
        add("BE", BrowseElement.class, OpcBrowseElementProto.OpcBrowseElementPB.class,
                new BrowseElementProtoAdapter());
        add("CO", Color.class, ColorProto.ColorPB.class,
                new ColorProtoAdapter());
        add("BF", BrowseFilter.class, BrowseFilterProto.BrowseFilterPB.class,
                new BrowseFilterProtoAdapter());
        add("BRV", BrowseValue.class, TagBrowseValueProto.BrowseValuePB.class,
                new BrowseValueProtoAdapter());

        // BigInteger has no typed field in TagValuePB, so it travels as id "BI" plus the bytes of
        // a BigIntegerPB message.
        add("BI", BigInteger.class, BigIntegerProto.BigIntegerPB.class, new BigIntegerProtoAdapter());
        add("BV", BoundValue.class, BasicBoundPropertySetProto.BoundValuePB.class,
                new BoundValueProtoAdapter());
        add("DE", DocumentElement.class, DocumentElementProto.DocumentElementPB.class,
                new DocumentElementProtoAdapter());
        // BasicDataset values are matched through isAssignableFrom, so subclasses of BasicDataset
        // also encode under "DS" and decode back to whatever BasicDatasetProtoAdapter builds.
        add("DS", BasicDataset.class, TagDatasetProto.DatasetPB.class, new BasicDatasetProtoAdapter());
        add("JE", JsonElement.class, JsonElementProto.JsonElementPB.class, new JsonElementProtoAdapter());
        add("ER", EditRights.class, TagProviderPropsProto.EditRightsPB.class, new EditRightsProtoAdapter());
        add("LS", LocalizedString.class, LocalizedStringProto.LocalizedStringPB.class, new LocalizedStringProtoAdapter());
        add("NA", NodeAttribute.class, NodeAttributeProto.NodeAttributePB.class, new NodeAttributeProtoAdapter());
        add("ND", NodeDescription.class, TagNodeDescriptionProto.NodeDescriptionPB.class,
                new NodeDescriptionProtoAdapter());
        add("UDI", UdtDefinitionInfo.class, UdtDefinitionInfoProto.UdtDefinitionInfoPB.class,
                new UdtDefinitionInfoProtoAdapter());
        add("R", Results.class, ResultsProto.ResultsPB.class, new ResultsProtoAdapter());
        add("P", Property.class, PropertyProto.PropertyPB.class, new PropertyProtoAdapter());
        add("PV", ParameterValue.class, TagParameterValueProto.TagParameterValuePB.class,
                new ParameterValueProtoAdapter());
        add("PS", PropertySet.class, PropertySetProto.PropertySetPB.class, new PropertySetProtoAdapter());
        add("QC", QualityCode.class, QualityCodeProto.QualityCodePB.class, new QualityCodeProtoAdapter());
        add("QV", QualifiedValue.class, TagQualifiedValueProto.QualifiedValuePB.class,
                new QualifiedValueProtoAdapter());
        add("TC", TagConfiguration.class, TagConfigurationProto.TagConfigurationPB.class,
                new TagConfigurationProtoAdapter());
        add("TGC", TagGroupConfiguration.class, TagGroupConfigurationProto.TagGroupConfigurationPB.class,
                new TagGroupConfigurationProtoAdapter());
        add("STD", TagDiagnostics.class, StatusDiagnosticsProto.StatusTagDiagnosticsPB.class,
                new TagDiagnosticsProtoAdapter());
        add("TCM", TagConfigurationModel.class, TagConfigurationModelProto.BasicTagConfigurationModelPB.class,
                new TagConfigurationModelProtoAdapter());
        add("TTD", TagTypeDescriptor.class, TagConfigProto.TagTypeDescriptorPB.class,
                new TypeDescriptorProtoAdapter());
        add("TP", TagPath.class, TagPathProto.TagPathPB.class, new TagPathProtoAdapter());
        add("TPP", TagProviderProps.class, TagProviderPropsProto.TagProviderPropsPB.class,
                new TagProviderPropsProtoAdapter());
        add("TQF", TagQueryFilter.class, TagQueryFilterProto.TagQueryFilterPB.class,
                new TagQueryFilterProtoAdapter());
        add("TRS", TagReportSearch.class, TagReportSearchProto.TagReportSearchPB.class,
                new TagReportSearchProtoAdapter());
        add("CPM", ConfigurationPropertyModel.class, ConfigPropModelProto.ConfigPropModelPB.class,
                new ConfigurationPropertyModelProtoAdapter());
        add("PC", PermissionsConfig.class, PermissionsConfigProto.PermissionsConfigPB.class,
                new PermissionsConfigProtoAdapter());
        add("AC", AlarmConfiguration.class, AlarmConfigurationProto.AlarmConfigurationPB.class,
                new AlarmConfigurationProtoAdapter());
        add("TR", TagReference.class, TagReferenceProto.TagReferencePB.class,
                new TagReferenceProtoAdapter());
        add("TRQ", TagReferenceQuery.class, TagReferenceProto.TagReferenceQueryPB.class,
                new TagReferenceQueryProtoAdapter());
        add("AN", Annotation.class, AnnotationProto.AnnotationPB.class,
                new AnnotationProtoAdapter());
        add("ES", BasicTagEventScripts.class, TagEventScriptsProto.TagEventScriptsPB.class,
                new BasicTagEventScriptsProtoAdapter());
        add("BR", BasicResult.class, BasicResultProto.BasicResultPB.class,
                new BasicResultProtoAdapter());

        // Every id in this method must be distinct from the others, from the enum ids below and
        // from the reserved ids, or the assertion in assertNoDuplicate fails when assertions are
        // enabled.
        add("QP", QualifiedPath.class, QualifiedPathProto.QualifiedPathPB.class,
                new QualifiedPathAdapter());
    }

    /**
     * Enums registered with only the forNumber function are encoded by ordinal, so reordering
     * their Java constants changes the numbers on the wire. Those that also pass getIntValue and
     * getTypeForValue, or fromIntValue, are encoded by the enum's own int mapping instead.
     */
    private void addEnumTypes() {
        // Access rights use a dedicated EnumAdapter rather than a FunctionalEnumAdaptor, so its
        // number mapping lives in AccessRightsEnumAdapter.
        addEnum("ART", AccessRightsType.class, SqlTagEnumsProto.AccessRightsTypePB.class, new AccessRightsEnumAdapter());
        addEnum("AM", AlarmMode.class, AlarmEnumsProto.AlarmModePB.class, AlarmEnumsProto.AlarmModePB::forNumber);
        addEnum("AP", AlarmPriority.class, AlarmEnumsProto.AlarmPriorityPB.class, AlarmEnumsProto.AlarmPriorityPB::forNumber);
        addEnum("AST", AlarmStateTransition.class, AlarmEnumsProto.AlarmStateTransitionPB.class,
                AlarmEnumsProto.AlarmStateTransitionPB::forNumber);
        // Here the protobuf number comes from AlertAckMode.getIntValue and decoding goes through
        // AlertAckMode.getTypeForValue, so the Java ordinal plays no part.
        addEnum("AAM", AlertAckMode.class, SqlTagEnumsProto.AlertAckModePB.class, SqlTagEnumsProto.AlertAckModePB::forNumber,
                AlertAckMode::getIntValue, AlertAckMode::getTypeForValue);
        addEnum("CP", CollisionPolicy.class, TagEnumsProto.CollisionPolicyPB.class, TagEnumsProto.CollisionPolicyPB::forNumber);
        addEnum("CM", ClampMode.class, SqlTagEnumsProto.ClampModePB.class, SqlTagEnumsProto.ClampModePB::forNumber,
                ClampMode::getIntValue, ClampMode::getTypeForValue);
        addEnum("TSS", TimestampSource.class, SqlTagEnumsProto.TimestampSourcePB.class,
                SqlTagEnumsProto.TimestampSourcePB::forNumber,
                TimestampSource::getIntValue, TimestampSource::getTypeForValue);
        addEnum("DL", DiagnosticsSample.DiagnosticLevel.class, StatusDiagnosticsProto.DiagnosticLevelPB.class,
                StatusDiagnosticsProto.DiagnosticLevelPB::forNumber);
        addEnum("DM", DeadbandMode.class, SqlTagEnumsProto.DeadbandModePB.class,
                SqlTagEnumsProto.DeadbandModePB::forNumber);
        addEnum("DTC", DataTypeClass.class, DataTypeClassProto.DataTypeClass.class,
                DataTypeClassProto.DataTypeClass::forNumber);
        // DataType decodes through fromIntValue, not getTypeForValue as the other custom-mapped
        // enums do.
        addEnum("DT", DataType.class, SqlTagEnumsProto.DataTypePB.class, SqlTagEnumsProto.DataTypePB::forNumber,
                DataType::getIntValue, DataType::fromIntValue);
        addEnum("IR", InheritanceRelationship.class, TagEnumsProto.InheritanceRelationshipPB.class,
                TagEnumsProto.InheritanceRelationshipPB::forNumber);
        addEnum("MTVP", MemoryTagValuePersistence.class,
                TagEnumsProto.MemoryTagValuePersistencePB.class,
                TagEnumsProto.MemoryTagValuePersistencePB::forNumber);
        // The id "SaM" differs from "SM" (ScaleMode) only in case. Ids are compared as exact
        // strings by the HashMap and the switch, so the two do not collide.
        addEnum("SaM", SampleMode.class, TagEnumsProto.SampleModePB.class, TagEnumsProto.SampleModePB::forNumber);
        addEnum("ODM", OpcDataMode.class, SqlTagEnumsProto.OpcDataModePB.class,
                SqlTagEnumsProto.OpcDataModePB::forNumber);
        addEnum("SCC", ScanClassComparison.class, SqlTagEnumsProto.ScanClassComparisonPB.class,
                SqlTagEnumsProto.ScanClassComparisonPB::forNumber);
        addEnum("SM", ScaleMode.class, SqlTagEnumsProto.ScaleModePB.class,
                SqlTagEnumsProto.ScaleModePB::forNumber);
        addEnum("TEM", TagExecutionMode.class, TagEnumsProto.TagExecutionModePB.class,
                TagEnumsProto.TagExecutionModePB::forNumber);
        addEnum("TOT", TagObjectType.class, TagEnumsProto.TagObjectTypePB.class, TagEnumsProto.TagObjectTypePB::forNumber);
        addEnum("TCUT", TagCreatorUtil.Modify.Type.class, TagEnumsProto.TagCreatorModifyPB.class,
                TagEnumsProto.TagCreatorModifyPB::forNumber);
        addEnum("TGM", TagGroupMode.class, TagEnumsProto.TagGroupModePB.class, TagEnumsProto.TagGroupModePB::forNumber);
        addEnum("TU", TimeUnits.class, TimeUnitsProto.TimeUnitsEnumPB.class, TimeUnitsProto.TimeUnitsEnumPB::forNumber);
        addEnum("IM", InterpolationMode.class, SqlTagEnumsProto.InterpolationModePB.class,
                SqlTagEnumsProto.InterpolationModePB::forNumber, InterpolationMode::getIntValue,
                InterpolationMode::getTypeForValue);
        addEnum("SQT", SQLQueryType.class, SqlTagEnumsProto.SQLQueryTypePB.class,
                SqlTagEnumsProto.SQLQueryTypePB::forNumber, SQLQueryType::getIntValue,
                SQLQueryType::getTypeForValue);

    }

    /**
     * The generic parameters tie the value class, the message class and the adapter together, so a
     * mismatched registration does not compile. The id is checked before the entry is stored.
     */
    private <M extends GeneratedMessageV3, T> void add(String id, Class<T> valueType, Class<M> messageType, Adapter<M, T> adapter) {
        assertNoDuplicate(id);
        adapters.put(id, new AdapterEntry<>(id, valueType, messageType, adapter));
    }

    /**
     * These are Java assert statements, so they run only when assertions are enabled. Without
     * them, a repeated id makes HashMap.put replace the earlier entry without any error.
     */
    private void assertNoDuplicate(String id) {
        assert !this.reservedIds.contains(id) : "Reserved ID: " + id;
        assert !this.adapters.containsKey(id) && !this.enumAdapters.containsKey(id) :
                "Duplicate adapter registration for " + id;
    }

    /**
     * When no int mapping is supplied, both functions are null and FunctionalEnumAdaptor falls
     * back to ordinal().
     */
    private <M extends ProtocolMessageEnum, T extends Enum<T>> void addEnum(String id, Class<T> valueType, Class<M> messageType, Function<Integer, M> intToPB) {
        addEnum(id, valueType, messageType, intToPB, null, null);
    }

    /**
     * Wraps the conversion functions in a FunctionalEnumAdaptor so that every enum entry,
     * functional or dedicated, goes through the same EnumAdapter interface.
     */
    private <M extends ProtocolMessageEnum, T extends Enum<T>> void addEnum(String id,
                                                                            Class<T> valueType,
                                                                            Class<M> messageType,
                                                                            Function<Integer, M> intToPB,
                                                                            @Nullable Function<T, Integer> enumToInt,
                                                                            @Nullable Function<Integer, T> intToEnum) {
        var adapter = new FunctionalEnumAdaptor<>(valueType, intToPB, enumToInt, intToEnum);
        addEnum(id, valueType, messageType, adapter);
    }

    /**
     * This is the single point where enum entries enter the map, so the duplicate check always
     * runs before the entry is stored.
     */
    private <M extends ProtocolMessageEnum, T extends Enum<T>> void addEnum(String id, Class<T> valueType, Class<M> messageType, EnumAdapter<M, T> adapter) {
        assertNoDuplicate(id);
        enumAdapters.put(id, new EnumAdapterEntry<>(id, valueType, messageType, adapter));
    }

    /**
     * The list follows HashMap iteration order rather than registration order, and Stream.toList
     * returns an unmodifiable list.
     */
    public List<? extends Class<?>> getRegisteredEnumTypes() {
        return enumAdapters.values().stream().map(EnumAdapterEntry::valueType).toList();
    }


    /**
     * Encode the incoming value to it's protocol buffer representation.
     */
    @SuppressWarnings("unchecked")
    public <M extends GeneratedMessageV3> M encode(@NonNull Object value) throws Exception {
        // Lookup allows supertypes, so a subclass of a registered type uses the nearest registered
        // ancestor's adapter. The unchecked cast means a caller expecting the wrong message type
        // gets a ClassCastException at its own assignment, not here.
        var entry = findAdapterForValue(value.getClass());
        if (entry == null) {
            throw new IllegalArgumentException("No adapter found for " + value.getClass().getName());
        }
        return (M) entry.encode(value, encodeContext);
    }

    /**
     * This method is reached from encodeUnknown's sibling paths and from adapters through
     * EncodeContext.encodeEnum. Unlike encode, it matches the enum class exactly, with no
     * supertype search and no cache.
     */
    @SuppressWarnings("unchecked")
    public <M extends ProtocolMessageEnum> M encodeEnum(Object value) throws Exception {
        if (value == null) {
            throw new IllegalArgumentException("Cannot encode a null enum value");
        }
        var entry = findEnumAdapterForValue(value.getClass());
        if (entry == null) {
            throw new IllegalArgumentException("No enum adapter found for " + value.getClass().getName());
        }
        return (M) entry.encode(value, encodeContext);
    }

    /**
     * Decode the incoming protocol buffer to its java class representation.
     */
    @SuppressWarnings("unchecked")
    public <M extends GeneratedMessageV3, T> T decode(@NonNull M message) throws Exception {
        // Matching is by exact message class, and findAdapterForMessage throws
        // IllegalArgumentException when nothing matches, so the returned entry is never null here.
        AdapterEntry<?, ?> entry = findAdapterForMessage(message.getClass());
        return (T) entry.decode(message, decodeContext);
    }

    @SuppressWarnings("unchecked")
    public <M extends ProtocolMessageEnum, T> T decodeEnum(M message) throws Exception {
        // Only the wire number of the protobuf enum reaches the adapter. For ordinal-mapped enums
        // that number is used directly as an index into the Java constants.
        var entry = findEnumAdapterForMessage(message.getClass());
        return (T) entry.decode(message.getNumber());
    }


    /**
     * A null value becomes the default instance, which has no field set, so decodeValue maps it
     * back to null. Boxed primitives and strings fill a typed field with no id. All other shapes
     * set an id, which decodeValue checks before any typed field.
     */
    public TagValueProto.TagValuePB encodeValue(@Nullable Object value) throws Exception {
        if (value == null) {
            return TagValueProto.TagValuePB.getDefaultInstance();
        }

        TagValueProto.TagValuePB.Builder pb = TagValueProto.TagValuePB.newBuilder();
        // The branch order matters. Each boxed type is matched exactly once, and the built-in
        // shapes are tried before the registry, so a registered adapter for one of these classes
        // would never be used here.
        if (value instanceof Boolean bool) {
            pb.setBool(bool);
        } else if (value instanceof Byte byteValue) {
            pb.setByte(byteValue);
        } else if (value instanceof Character charValue) {
            pb.setChar(charValue);
        } else if (value instanceof Short shortValue) {
            pb.setShort(shortValue);
        } else if (value instanceof Integer integer) {
            pb.setInteger(integer);
        } else if (value instanceof Long longValue) {
            pb.setLong(longValue);
        } else if (value instanceof Float floatValue) {
            pb.setFloat(floatValue);
        } else if (value instanceof Double doubleValue) {
            pb.setDouble(doubleValue);
        } else if (value instanceof String string) {
            pb.setString(string);
        } else if (value instanceof Timestamp timestamp) {
            pb.setId(TIMESTAMP_ID);
            pb.setLong(timestamp.getTime());
        } else if (value instanceof Date date) {
            pb.setId(DATE_ID);
            pb.setLong(date.getTime());
        } else if (value.getClass().isArray()) {
            encodeArray(pb, value);
        } else if (value instanceof List<?> list) {
            encodeList(pb, list);
        } else if (value instanceof Set<?> set) {
            encodeSet(pb, set);
        } else {
            // Enums, registered message types and everything else end up here, to be resolved
            // through the registries or, failing that, Java serialization.
            encodeUnknown(pb, value);
        }

        return pb.build();
    }


    /**
     * The element id is Class.getName of the component type, which getClassForType reads back on
     * decode. byte[] is packed as one binary blob. Other arrays are encoded element by element,
     * with Array.get boxing primitives; for example new int[]{1, 2} becomes id "A", element id
     * "int", and two elements whose integer fields are 1 and 2.
     */
    private void encodeArray(TagValueProto.TagValuePB.Builder pb, Object value) throws Exception {
        pb.setId(ARRAY_ID);
        Class<?> componentType = value.getClass().getComponentType();
        pb.setElementId(componentType.getName());
        if (componentType == byte.class) {
            pb.setBinaryValue(ByteString.copyFrom((byte[]) value));
        } else {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                pb.addElement(encodeValue(Array.get(value, i)));
            }
        }
    }

    /**
     * Each element is encoded recursively with encodeValue, so lists may nest arrays, sets or
     * registered types, and list order is kept in the repeated element field.
     */
    private void encodeList(TagValueProto.TagValuePB.Builder pb, List<?> list) throws Exception {
        pb.setId(LIST_ID);
        for (Object element : list) {
            pb.addElement(encodeValue(element));
        }
    }

    /**
     * Elements are written in the set's iteration order. decodeSet rebuilds them into a HashSet,
     * so the original Set implementation and its ordering are not kept.
     */
    private void encodeSet(TagValueProto.TagValuePB.Builder pb, Set<?> set) throws Exception {
        pb.setId(SET_ID);
        for (Object element : set) {
            pb.addElement(encodeValue(element));
        }
    }

    /**
     * An enum is stored as its id plus the protobuf enum number in the integer field. A registered
     * message type is stored as its id plus the message serialized to bytes, which decodeFromId
     * parses back with the adapter's parse method. When neither registry matches, the value goes
     * to javaFallback.
     */
    private void encodeUnknown(TagValueProto.TagValuePB.Builder pb, Object value) throws Exception {
        Class<?> valueClass = value.getClass();
        if (valueClass.isEnum()) {
            EnumAdapterEntry<?, ? extends Enum<?>> enumEntry = findEnumAdapterForValue(valueClass);
            if (enumEntry != null) {
                pb.setId(enumEntry.id());
                pb.setInteger(enumEntry.encode(value, encodeContext).getNumber());
            } else {
                javaFallback(pb, value);
            }
        } else {
            // This lookup can match a supertype through findAdapterForValue, whereas the enum
            // branch above requires the exact enum class.
            AdapterEntry<?, ?> entry = findAdapterForValue(valueClass);
            if (entry != null) {
                GeneratedMessageV3 innerPB = entry.encode(value, encodeContext);
                pb.setId(entry.id());
                pb.setBinaryValue(innerPB.toByteString());
            } else {
                javaFallback(pb, value);
            }
        }
    }

    /**
     * Throws when the fallback is disabled. The cast to Serializable throws ClassCastException for
     * values that do not implement it. A successful fallback writes JAVA_ID with the serialized
     * bytes and logs a warning through LogUtil.logOncePer, passing a period of five minutes.
     */
    private void javaFallback(TagValueProto.TagValuePB.Builder pb, Object value) {
        if (!useJavaFallback) {
            throw new IllegalArgumentException("No adapter found for " + value.getClass().getName());
        }
        pb.setId(JAVA_ID);
        pb.setBinaryValue(ByteString.copyFrom(SerializationUtils.serialize((Serializable) value)));
        String logMessage = "Using Java serialization for type " + value.getClass().getName();
        LogUtil.logOncePer(log, Level.WARN, null, logMessage, 5D, TimeUnits.MIN);
    }

    /**
     * The id must be checked first, because id-tagged values also use typed fields: timestamps and
     * dates store a long, and enums store an integer. Without that check, a Timestamp would come
     * back as a Long. When nothing is set the result is null, matching encodeValue(null).
     */
    public @Nullable Object decodeValue(TagValueProto.TagValuePB pb) throws Exception {

        if (pb.hasId()) {
            return decodeFromId(pb, pb.getId());
        } else if (pb.hasBool()) {
            return pb.getBool();
        } else if (pb.hasByte()) {
            // The casts restore the Byte, Character and Short box types that encodeValue started
            // from, so a round trip keeps the exact wrapper class.
            return (byte) pb.getByte();
        } else if (pb.hasChar()) {
            return (char) pb.getChar();
        } else if (pb.hasShort()) {
            return (short) pb.getShort();
        } else if (pb.hasInteger()) {
            return pb.getInteger();
        } else if (pb.hasLong()) {
            return pb.getLong();
        } else if (pb.hasFloat()) {
            return pb.getFloat();
        } else if (pb.hasDouble()) {
            return pb.getDouble();
        } else if (pb.hasString()) {
            return pb.getString();
        } else {
            return null;
        }
    }

    /**
     * The built-in ids are resolved first, then the message adapters, then the enum adapters. An
     * unknown id does not throw; it logs a warning and yields null, so the value is silently
     * absent from the decoded result.
     */
    private Object decodeFromId(TagValueProto.TagValuePB pb, String id) throws Exception {
        Object o;
        switch (id) {
            // Both date forms carry epoch milliseconds in the long field, written by encodeValue
            // with getTime().
            case TIMESTAMP_ID: {
                o = new Timestamp(pb.getLong());
                break;
            }
            case DATE_ID: {
                o = new Date(pb.getLong());
                break;
            }
            case ARRAY_ID: {
                o = decodeArray(pb);
                break;
            }
            case LIST_ID: {
                o = decodeList(pb);
                break;
            }
            case SET_ID: {
                o = decodeSet(pb);
                break;
            }
            // This receiver's own setting governs, so data written with the fallback enabled
            // cannot be read by an instance that has it disabled.
            case JAVA_ID: {
                if (!useJavaFallback) {
                    throw new IllegalArgumentException("Java serialization is not supported");
                }
                o = SerializationUtils.deserialize(pb.getBinaryValue().toByteArray());
                break;
            }
            default: {
                // The stored id is used as a direct map key, which is why ids registered in the
                // constructor must match the ones used by the encoding side.
                AdapterEntry<?, ?> entry = adapters.get(pb.getId());
                if (entry == null) {
                    EnumAdapterEntry<?, ? extends Enum<?>> enumEntry = enumAdapters.get(pb.getId());
                    if (enumEntry != null) {
                        // Enum entries carry the protobuf number in the integer field, and the
                        // entry's adapter maps that number back to the Java constant.
                        o = enumEntry.decode(pb.getInteger());
                    } else {
                        String logMessage = "No adapter found for encoded type id " + id + ", dropping value";
                        LogUtil.logOncePer(log, Level.WARN, null, logMessage, 5D, TimeUnits.MIN);
                        o = null;
                    }
                } else {
                    // This overload first calls the adapter's parse on the embedded bytes, then
                    // decodes the resulting message with the shared decode context.
                    o = entry.decode(pb.getBinaryValue(), decodeContext);
                }
            }
        }
        return o;
    }

    /**
     * This mirrors encodeArray: "byte" marks a packed binary blob, and any other element id names
     * the component class. The new array's length comes from the element count, and Array.set
     * unboxes each decoded element into primitive arrays; for example element id "int" with two
     * elements builds new int[2].
     */
    private Object decodeArray(TagValueProto.TagValuePB pb) throws Exception {
        String elementId = pb.getElementId();
        if ("byte".equals(elementId)) {
            // special-case for compacting the inner byte arrays to binary data
            return pb.getBinaryValue().toByteArray();
        }
        // getClassForType falls back to Object.class, so arrays of classes that cannot be loaded
        // here still decode, but as Object[].
        Class<?> clazz = getClassForType(pb.getElementId());
        int length = pb.getElementCount();
        Object array = Array.newInstance(clazz, length);
        List<TagValueProto.TagValuePB> elements = pb.getElementList();
        for (int i = 0; i < length; i++) {
            Array.set(array, i, decodeValue(elements.get(i)));
        }
        return array;
    }

    /**
     * The result is always an ArrayList, whatever List implementation was encoded. Order and null
     * elements are preserved because each element is decoded and appended in order.
     */
    private Object decodeList(TagValueProto.TagValuePB pb) throws Exception {
        int length = pb.getElementCount();
        List<Object> list = new ArrayList<>(length);
        List<TagValueProto.TagValuePB> elements = pb.getElementList();
        for (int i = 0; i < length; i++) {
            list.add(decodeValue(elements.get(i)));
        }
        return list;
    }

    /**
     * The result is always a HashSet, sized from the element count. Each element is decoded
     * recursively before it is added, so nested values are rebuilt first.
     */
    private Object decodeSet(TagValueProto.TagValuePB pb) throws Exception {
        int length = pb.getElementCount();
        Set<Object> set = new HashSet<>(length);
        List<TagValueProto.TagValuePB> elements = pb.getElementList();
        for (int i = 0; i < length; i++) {
            set.add(decodeValue(elements.get(i)));
        }
        return set;
    }

    /**
     * The cache is checked before scanning. On a miss, every message adapter whose value type is
     * the class or one of its supertypes is collected, and findNearestMatch picks one.
     */
    private @Nullable AdapterEntry<?, ?> findAdapterForValue(Class<?> valueClass) {
        // Try cached first
        var cachedAdapter = adapterCache.get(valueClass);
        if (cachedAdapter != null) {
            return cachedAdapter;
        }

        // Collect every adapter whose value type is assignable from the class
        var matches = new ArrayList<AdapterEntry<?, ?>>(5);
        for (var entry : adapters.values()) {
            if (entry.valueType.isAssignableFrom(valueClass)) {
                matches.add(entry);
            }
        }

        // Then find the closest parent if we have multiple interfaces
        var match = findNearestMatch(matches);
        if (match != null) {
            adapterCache.put(valueClass, match);
        }

        return match;
    }

    /**
     * A single left-to-right pass replaces the current match whenever it is a supertype of the
     * next one, so the more specific type wins. For example, with A registered and B extending A,
     * [A, B] yields B. When two matches are unrelated interfaces, whichever appears first in
     * HashMap iteration order is kept.
     */
    private AdapterEntry<?, ?> findNearestMatch(List<AdapterEntry<?, ?>> matches) {
        if (matches.isEmpty()) {
            return null;
        }
        if (matches.size() == 1) {
            return matches.get(0);
        }
        AdapterEntry<?, ?> currentMatch = matches.get(0);
        for (int i = 1; i < matches.size(); i++) {
            AdapterEntry<?, ?> nextMatch = matches.get(i);
            if (currentMatch.valueType.isAssignableFrom(nextMatch.valueType)) {
                currentMatch = nextMatch;
            }
        }
        return currentMatch;
    }

    /**
     * Message classes are compared by identity, with no subclass search. The first hit is cached
     * and unknown classes throw, which is why decode never sees a null entry.
     */
    private AdapterEntry<?, ?> findAdapterForMessage(Class<?> messageType) {
        var cachedAdapter = messageCache.get(messageType);
        if (cachedAdapter != null) {
            return cachedAdapter;
        }

        for (AdapterEntry<?, ?> entry : adapters.values()) {
            if (entry.messageType() == messageType) {
                messageCache.put(messageType, entry);
                return entry;
            }
        }
        throw new IllegalArgumentException("No adapter found for " + messageType.getName());
    }

    /**
     * A linear scan over the enum entries with exact class equality and no cache. It returns null
     * on a miss, so callers choose between throwing and the Java fallback.
     */
    private @Nullable EnumAdapterEntry<?, ?> findEnumAdapterForValue(Class<?> valueClass) {
        for (EnumAdapterEntry<?, ?> entry : enumAdapters.values()) {
            if (entry.valueType() == valueClass) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Unlike the value lookup, a miss here throws, so decodeEnum never receives a null entry.
     */
    private EnumAdapterEntry<?, ?> findEnumAdapterForMessage(Class<?> messageType) {
        for (EnumAdapterEntry<?, ?> entry : enumAdapters.values()) {
            if (entry.messageType() == messageType) {
                return entry;
            }
        }
        throw new IllegalArgumentException("No adapter for " + messageType.getName());
    }


    // ----------------------------------
    //  Registry internals
    // ----------------------------------

    private record AdapterEntry<M extends GeneratedMessageV3, T>(
            String id,
            Class<T> valueType,
            Class<M> messageType,
            Adapter<M, T> adapter) {
        /**
         * valueType.cast checks the runtime type before the adapter sees the value, so a mismatch
         * surfaces as ClassCastException.
         */
        @SuppressWarnings("unchecked")
        M encode(Object value, EncodeContext context) throws Exception {
            return adapter.encode(valueType.cast(value), context);
        }

        /**
         * The message is cast to the registered message class, so passing a different generated
         * message type fails before the adapter runs.
         */
        @SuppressWarnings("unchecked")
        T decode(Message message, DecodeContext context) throws Exception {
            return adapter.decode(messageType.cast(message), context);
        }

        /**
         * Used for values embedded as bytes inside TagValuePB. The adapter's own parse method must
         * produce the registered message type.
         */
        @SuppressWarnings("unchecked")
        T decode(ByteString bytes, DecodeContext context) throws Exception {
            return adapter.decode(adapter().parse(bytes), context);
        }
    }

    /**
     * This record holds the same id and type pair as AdapterEntry, but its decode works from a
     * bare wire number instead of a message, matching how enums are stored in the integer field.
     */
    private record EnumAdapterEntry<M extends ProtocolMessageEnum, T extends Enum<T>>(
            String id,
            Class<T> valueType,
            Class<M> messageType,
            EnumAdapter<M, T> adapter) {
        /**
         * The value is cast to the registered enum class before the adapter maps it to a protobuf
         * enum constant.
         */
        @SuppressWarnings("unchecked")
        M encode(Object value, EncodeContext context) throws Exception {
            return adapter.encode(valueType.cast(value), context);
        }

        /**
         * Takes the protobuf number, either from TagValuePB's integer field or from a protobuf
         * enum's getNumber.
         */
        T decode(int encoded) throws Exception {
            return adapter.decode(encoded);
        }
    }

    /**
     * Handed to adapters so they can encode nested fields through the same registry and choose
     * their output by the target version the instance was built with.
     */
    public interface EncodeContext {
        Version getTargetVersion();

        <M extends GeneratedMessageV3, T> M encode(T value) throws Exception;

        <M extends ProtocolMessageEnum, T> M encodeEnum(T value) throws Exception;

        /**
         * This lets adapters embed arbitrary values, such as primitives, collections and
         * registered types, as TagValuePB fields.
         */
        TagValueProto.TagValuePB encodeValue(Object value) throws Exception;
    }

    /**
     * This is the decode-side counterpart, letting adapters decode nested messages, enums and
     * TagValuePB fields through the same registry.
     */
    public interface DecodeContext {
        <M extends GeneratedMessageV3, T> T decode(M message) throws Exception;

        <M extends ProtocolMessageEnum, T> T decodeEnum(M message) throws Exception;

        Object decodeValue(TagValueProto.TagValuePB value) throws Exception;
    }

    /**
     * parse is needed only for the byte-embedded path through AdapterEntry.decode(ByteString);
     * encode and decode handle typed messages.
     */
    public interface Adapter<M extends GeneratedMessageV3, T> {
        M parse(ByteString bytes) throws Exception;

        M encode(T value, EncodeContext context) throws Exception;

        T decode(M message, DecodeContext context) throws Exception;
    }

    /**
     * Maps a Java enum to a protobuf enum constant. Decoding starts from the number alone, so no
     * protobuf constant is needed to read a value.
     */
    public interface EnumAdapter<M extends ProtocolMessageEnum, T extends Enum<T>> {

        M encode(T value, EncodeContext context) throws Exception;

        T decode(int encoded) throws Exception;
    }

    /**
     * This is a non-static inner class, so every call reaches the owning TagProto and its
     * registries and settings.
     */
    private class TagProtoEncoderContext implements EncodeContext {
        private final Version targetVersion;

        private TagProtoEncoderContext(Version targetVersion) {
            this.targetVersion = targetVersion;
        }

        @Override
        public Version getTargetVersion() {
            return targetVersion;
        }

        @Override
        public <M extends GeneratedMessageV3, T> M encode(T value) throws Exception {
            return TagProto.this.encode(value);
        }

        @Override
        public <M extends ProtocolMessageEnum, T> M encodeEnum(T value) throws Exception {
            return TagProto.this.encodeEnum(value);
        }

        @Override
        public TagValueProto.TagValuePB encodeValue(Object value) throws Exception {
            return TagProto.this.encodeValue(value);
        }
    }

    /**
     * Carries no state of its own; each method forwards to the owning instance.
     */
    private class TagProtoDecodeContext implements DecodeContext {
        @Override
        public <M extends GeneratedMessageV3, T> T decode(M message) throws Exception {
            return TagProto.this.decode(message);
        }

        @Override
        public <M extends ProtocolMessageEnum, T> T decodeEnum(M message) throws Exception {
            return TagProto.this.decodeEnum(message);
        }

        @Override
        public Object decodeValue(TagValueProto.TagValuePB value) throws Exception {
            return TagProto.this.decodeValue(value);
        }
    }

    /**
     * Carries the conversion functions given to addEnum. When the two optional functions are null,
     * ordinal() and getEnumConstants() take their place.
     */
    private record FunctionalEnumAdaptor<M extends ProtocolMessageEnum, T extends Enum<T>>(
            Class<T> valueType,
            Function<Integer, M> intToPB,
            @Nullable Function<T, Integer> enumToInt,
            @Nullable Function<Integer, T> intToEnum
    ) implements EnumAdapter<M, T> {

        @Override
        public M encode(T value, EncodeContext context) {
            // With a custom mapping, the enum's int value, not its position, becomes the protobuf
            // number; for ClampMode the number is getIntValue() passed to ClampModePB.forNumber.
            if (enumToInt != null) {
                return intToPB.apply(enumToInt.apply(value));
            }
            // The ordinal is used as the protobuf number, so the third constant encodes as
            // forNumber(2). This requires the protobuf enum numbers to follow the Java declaration
            // order.
            return intToPB.apply(value.ordinal());
        }

        @Override
        public T decode(int encoded) {
            // The custom int mapping decides which constant a number maps back to, independent of
            // declaration order.
            if (intToEnum != null) {
                return intToEnum.apply(encoded);
            }
            // The number indexes the declared constants directly, so a number at or beyond the
            // constant count throws ArrayIndexOutOfBoundsException.
            return valueType.getEnumConstants()[encoded];
        }
    }
}
