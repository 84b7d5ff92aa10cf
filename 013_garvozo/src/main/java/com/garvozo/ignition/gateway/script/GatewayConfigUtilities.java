package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.DecodingException;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.JsonResourceCodec;
import com.garvozo.ignition.gateway.config.ReferenceHandling;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.ResourceTypeMetaRegistry;
import com.garvozo.ignition.gateway.config.actions.ReadResponse;
import com.garvozo.ignition.gateway.config.actions.ResourceAction;
import com.garvozo.ignition.gateway.config.actions.StatefulModificationResponse;
import com.garvozo.ignition.gateway.config.actions.StructuralModificationResponse;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyArray;
import org.python.core.PyBaseString;
import org.python.core.PyDictionary;
import org.python.core.PyObject;
import org.python.core.PyTuple;

/**
 * Utility class for managing Ignition configuration resources.
 * This class provides scripting methods to manage configuration resources.
 */
@SystemLibrary(mountPath = "system.config")
public class GatewayConfigUtilities {

    @JythonElement(docBundlePrefix = "GatewayConfigUtilities")
    public static final String EXTERNAL = "external";

    @JythonElement(docBundlePrefix = "GatewayConfigUtilities")
    public static final String CORE = "core";

    @JythonElement(docBundlePrefix = "GatewayConfigUtilities")
    public static final String LOCAL = "local";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    static {
        var bundleUtil = BundleUtil.get();
        bundleUtil.addBundle(GatewayConfigUtilities.class.getSimpleName(),
            GatewayConfigUtilities.class.getClassLoader(),
            GatewayConfigUtilities.class.getName().replace('.', '/'));
    }

    private final ConfigurationManager configurationManager;
    private final AuditManager auditManager;
    private final ResourceTypeMetaRegistry registry;


    public GatewayConfigUtilities(ConfigurationManager configurationManager, AuditManager auditManager) {
        this.configurationManager = configurationManager;
        this.auditManager = auditManager;
        this.registry = configurationManager.getResourceTypeMetaRegistry();
    }


    /**
     * Retrieves a list of available configuration modes.
     *
     * @return A list of available configuration modes, as strings
     */
    @JythonElement(docBundlePrefix = "GatewayConfigUtilities")
    public @NonNull List<String> getModes() {
        // Modes are sorted so scripts see a stable order regardless of how the manager stores
        // them.
        return configurationManager.getModes().stream().sorted().toList();
    }

    /**
     * Retrieves the currently active configuration mode, if any.
     *
     * @return The active configuration mode, or null if none is active
     */
    @JythonElement(docBundlePrefix = "GatewayConfigUtilities")
    public @Nullable String getActiveMode() {
        return configurationManager.getActiveMode().orElse(null);
    }


    /**
     * Retrieves a list of all resource types registered with the {@link ConfigurationManager}.
     *
     * @return a list of (moduleId, typeId) tuples for each resource type
     */
    @JythonElement(
        docBundlePrefix = "GatewayConfigUtilities"
    )
    public @NonNull List<PyTuple> getResourceTypes() {
        var metas = configurationManager.getResourceTypeMetaRegistry().getAllTypes();
        return metas.stream()
            .map(meta -> {
                var type = meta.getResourceType();
                return PyUtilities.tupleOf(type.moduleId(), type.typeId());
            })
            .toList();
    }

    /**
     * Returns a list of all known resources of a specific type.
     *
     * @param args keyword arguments, including (moduleId = str, typeId = str)
     * @param keywords array of keyword names
     * @return a list of resources of the specified type
     */
    @KeywordArgs(names = {"*", "moduleId", "typeId"}, types = {String.class, String.class})
    @JythonElement(
        docBundlePrefix = "GatewayConfigUtilities"
    )
    public @NonNull List<PyResource> getResources(PyObject[] args, String[] keywords) {
        var parser = PyArgParser.parseArgs(args, keywords, GatewayConfigUtilities.class, "getResources");

        var resourceType = getResourceType(parser);
        var meta = getMeta(resourceType);

        var listAction = meta.getResourceActionSet()
            .listResources()
            .orElseThrow(() -> Py.ValueError("Unable to list resources of type: " + resourceType));

        return listAction.getResourcesOfType(configurationManager, resourceType)
            .stream()
            .map(PyResource::new)
            .toList();
    }


    /**
     * Returns a resource with the given identifiers stored in the {@link ConfigurationManager}.
     *
     * @param args keyword arguments, including (moduleId = str, typeId = str, name = str, collection = str)
     * @param keywords array of keyword names
     * @return the requested resource; a ValueError is raised if the resource cannot be found
     */
    @KeywordArgs(names = {"*", "moduleId", "typeId", "name", "collection"}, types = {String.class, String.class, String.class, String.class})
    @JythonElement(
        docBundlePrefix = "GatewayConfigUtilities"
    )
    public @Nullable PyResource getResource(PyObject[] args, String[] keywords) {
        var parser = PyArgParser.parseArgs(args, keywords, GatewayConfigUtilities.class, "getResource");

        var resourceType = getResourceType(parser);
        var meta = getMeta(resourceType);
        var resourcePath = getPath(meta, parser.getString("name").orElse(null));

        var readAction = meta.getResourceActionSet()
            .read()
            .orElseThrow(() -> Py.ValueError("Failed to read resource"));

        var readResponse = readAction.read(configurationManager, resourcePath,
            parser.getString("collection").orElse(null));

        // Any non-success read response is reported as not found, whatever the cause.
        if (readResponse instanceof ReadResponse.Success success) {
            return new PyResource(success.resource());
        } else {
            throw Py.ValueError("%s resource at path %s not found".formatted(resourceType, resourcePath));
        }
    }


    /**
     * Creates a new resource with the given identifiers and data.
     *
     * @param args keyword arguments, including:
     * <ul>
     *     <li>moduleId = str - the module ID of the resource type</li>
     *     <li>typeId = str - the type ID of the resource type</li>
     *     <li>name = str - the name of the resource</li>
     *     <li>collection = str - the collection to which the resource belongs</li>
     *     <li>config = dict - the configuration object which is to be encoded into the resource</li>
     *     <li>backupConfig = dict - the backup configuration object which is to be encoded into the resource</li>
     *     <li>files = dict - the map of <code>filename: bytes</code> contents which are to be encoded into the resource</li>
     *     <li>description = str - the initial value for the documentation</li>
     *     <li>enabled = bool - the initial value for the enabled state</li>
     *     <li>attributes = dict - the values to be put directly to the attributes object</li>
     *     <li>actor = str - a string representing the actor for audit logs</li>
     * </ul>
     * @param keywords array of keyword names
     * @return resource newly created resource
     */
    @KeywordArgs(names = {"*", "moduleId", "typeId", "name", "collection", "config", "backupConfig", "files", "description", "enabled", "attributes", "actor"},
        types = {String.class, String.class, String.class, String.class, PyDictionary.class, PyDictionary.class, PyDictionary.class, String.class, Boolean.class, PyDictionary.class, String.class}
    )
    @JythonElement(
        docBundlePrefix = "GatewayConfigUtilities"
    )
    public PyResource create(PyObject[] args, String[] keywords) throws Throwable {
        var parser = PyArgParser.parseArgs(args, keywords, GatewayConfigUtilities.class, "create");

        var resourceType = getResourceType(parser);
        var meta = getMeta(resourceType);
        var path = getPath(meta, parser.getString("name").orElse(null));
        // When no collection is given, create falls back to the type's preferred collection, while
        // the other operations pass null and leave the choice to the action.
        var collection = parser.getString("collection").orElse(meta.getPreferredCollection());

        var create = meta.getResourceActionSet().create()
            .orElseThrow(() -> Py.ValueError("Resource type not found: " + resourceType));

        Consumer<ResourceBuilder> builderConsumer = newResourceBuilder(parser, meta, resourceType);

        var createRequest = new ResourceAction.CreateRequest(path, collection, builderConsumer);
        var response = create.create(configurationManager, List.of(createRequest), getContextObject(parser));

        return unpackResponse(response)
            .orElseThrow(() -> Py.ValueError("Unexpected error creating resource"));
    }


    /**
     * Replaces an existing resource with the given identifiers using the given data. Note that this performs a
     * full replacement of the resource, and does not possess the ability to "patch" a resource with partial data.
     *
     * @param args keyword arguments, including:
     * <ul>
     *     <li>moduleId = str - the module ID of the resource type</li>
     *     <li>typeId = str - the type ID of the resource type</li>
     *     <li>name = str - the name of the resource</li>
     *     <li>collection = str - the collection to which the resource belongs</li>
     *     <li>signature = str - the resource signature as a Hex string, used for optimistic locking</li>
     *     <li>config = dict - the configuration object which is to be encoded into the resource</li>
     *     <li>backupConfig = dict - the backup configuration object which is to be encoded into the resource</li>
     *     <li>files = dict - the map of <code>filename: bytes</code> contents which are to be encoded into the resource</li>
     *     <li>description = str - the initial value for the documentation</li>
     *     <li>enabled = bool - the initial value for the enabled state</li>
     *     <li>attributes = dict - the values to be put directly to the attributes object</li>
     *     <li>actor = str - a string representing the actor for audit logs</li>
     * </ul>
     * @param keywords array of keyword names
     * @return the replaced resource
     */
    @KeywordArgs(names = {"*", "moduleId", "typeId", "name", "collection", "signature", "config", "backupConfig", "files", "description", "enabled", "attributes", "actor"},
        types = {String.class, String.class, String.class, String.class, String.class, PyDictionary.class, PyDictionary.class, PyDictionary.class, String.class, Boolean.class, PyDictionary.class, String.class}
    )
    @JythonElement(
        docBundlePrefix = "GatewayConfigUtilities"
    )
    public PyResource replace(PyObject[] args, String[] keywords) throws Throwable {
        var parser = PyArgParser.parseArgs(args, keywords, GatewayConfigUtilities.class, "replace");

        ResourceType resourceType = getResourceType(parser);
        ResourceTypeMeta<?> meta = getMeta(resourceType);
        ResourcePath path = getPath(meta, parser.getString("name").orElse(null));
        String collection = parser.getString("collection").orElse(null);
        // A signature is mandatory for replace, delete, copy and move; it is the hex form of the
        // current resource signature, and a stale one lets the action reject the change.
        ImmutableBytes signature = parseSignature(parser.requireString("signature"));

        var modify = meta.getResourceActionSet().modify()
            .orElseThrow(() -> Py.ValueError("Resource type does not support modification: " + resourceType));

        Consumer<ResourceBuilder> builderConsumer = newResourceBuilder(parser, meta, resourceType);

        var modifyRequest = new ResourceAction.ModifyRequest(path, collection, signature, builderConsumer);
        var response = modify.modify(configurationManager, List.of(modifyRequest), getContextObject(parser));

        return unpackResponse(response)
            .orElseThrow(() -> Py.ValueError("Unexpected error replacing resource"));
    }


    /**
     * Deletes a resource with the given identifiers from the {@link ConfigurationManager}.
     *
     * @param args keyword arguments, including:
     * <ul>
     *     <li>moduleId = str - the module ID of the resource type</li>
     *     <li>typeId = str - the type ID of the resource type</li>
     *     <li>name = str - the name of the resource</li>
     *     <li>collection = str - the collection to which the resource belongs</li>
     *     <li>signature = str - the resource signature as a Hex string, used for optimistic locking</li>
     *     <li>force = bool - whether the deletion should be forced</li>
     *     <li>actor = str - a string representing the actor for audit logs</li>
     * </ul>
     * @param keywords array of keyword names
     */
    @KeywordArgs(names = {"*", "moduleId", "typeId", "name", "collection", "signature", "force", "actor"},
        types = {String.class, String.class, String.class, String.class, String.class, Boolean.class, String.class}
    )
    @JythonElement(
        docBundlePrefix = "GatewayConfigUtilities"
    )
    public void delete(PyObject[] args, String[] keywords) throws Throwable {
        var parser = PyArgParser.parseArgs(args, keywords, GatewayConfigUtilities.class, "delete");

        ResourceType resourceType = getResourceType(parser);
        ResourceTypeMeta<?> meta = getMeta(resourceType);
        ResourcePath path = getPath(meta, parser.getString("name").orElse(null));
        String collection = parser.getString("collection").orElse(null);
        ImmutableBytes signature = parseSignature(parser.requireString("signature"));
        // When 'force' is omitted the delete is not forced.
        var force = parser.getBoolean("force").orElse(false);

        var delete = meta.getResourceActionSet().delete()
            .orElseThrow(() -> Py.ValueError("Resource type does not support delete: " + resourceType));

        var deleteRequest = new ResourceAction.DeleteRequest(path, signature, collection);
        var response = delete.delete(configurationManager, List.of(deleteRequest), force, getContextObject(parser));

        // The result is ignored, but unpackResponse still raises if the response carries a
        // problem.
        unpackResponse(response);
    }


    /**
     * Renames a resource with the given identifiers to a new name.
     *
     * @param args keyword arguments, including:
     * <ul>
     *     <li>moduleId = str - the module ID of the resource type</li>
     *     <li>typeId = str - the type ID of the resource type</li>
     *     <li>name = str - the name of the resource</li>
     *     <li>collection = str - the collection to which the resource belongs</li>
     *     <li>newName = str - the new name of the resource</li>
     *     <li>references = str - the name of a {@link ReferenceHandling} value describing how to handle any
     *     references to the resource being renamed; defaults to ABORT</li>
     *     <li>actor = str - a string representing the actor for audit logs</li>
     * </ul>
     * @param keywords array of keyword names
     * @return the renamed resource
     */
    @KeywordArgs(names = {"*", "moduleId", "typeId", "name", "collection", "newName", "references", "actor"},
        types = {String.class, String.class, String.class, String.class, String.class, String.class, String.class}
    )
    @JythonElement(
        docBundlePrefix = "GatewayConfigUtilities"
    )
    public PyResource rename(PyObject[] args, String[] keywords) throws Throwable {
        var parser = PyArgParser.parseArgs(args, keywords, GatewayConfigUtilities.class, "rename");

        var resourceType = getResourceType(parser);
        var meta = getMeta(resourceType);
        var name = parser.getString("name").orElse(null);
        var collection = parser.getString("collection").orElse(null);
        var newName = parser.getString("newName").orElse(null);

        // Both names are passed through getPath only to validate them early; the resulting paths
        // are discarded because rename takes plain names.
        getPath(meta, name);
        getPath(meta, newName);

        var referenceHandling = parser.getString("references")
            .map(val -> {
                try {
                    // The value must match a ReferenceHandling constant exactly, case included;
                    // when absent, ABORT is used so references are never rewritten implicitly.
                    return ReferenceHandling.valueOf(val);
                } catch (IllegalArgumentException e) {
                    throw Py.ValueError("Invalid reference handling: " + val);
                }
            })
            .orElse(ReferenceHandling.ABORT);

        var rename = meta.getResourceActionSet()
            .rename()
            .orElseThrow(() -> Py.ValueError("Resource type does not support rename: " + resourceType));

        var response = rename.rename(configurationManager, resourceType, name, newName,
            referenceHandling, collection, getContextObject(parser));
        return unpackResponse(response)
            .orElseThrow(() -> Py.ValueError("Unexpected error renaming resource"));
    }


    /**
     * Copies a resource with the given identifiers to a new name.
     *
     * @param args keyword arguments, including:
     * <ul>
     *     <li>moduleId = str - the module ID of the resource type</li>
     *     <li>typeId = str - the type ID of the resource type</li>
     *     <li>name = str - the name of the resource</li>
     *     <li>collection = str - the collection to which the resource belongs</li>
     *     <li>newName = str - the new name of the resource</li>
     *     <li>newCollection = str - the new collection to which the resource should be copied</li>
     *     <li>signature = str - the resource signature as a Hex string, used for optimistic locking</li>
     *     <li>actor = str - a string representing the actor for audit logs</li>
     * </ul>
     * @param keywords array of keyword names
     * @return the copied resource
     */
    @KeywordArgs(names = {"*", "moduleId", "typeId", "name", "collection", "newName", "newCollection", "signature", "actor"},
        types = {String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class}
    )
    @JythonElement(
        docBundlePrefix = "GatewayConfigUtilities"
    )
    public PyResource copy(PyObject[] args, String[] keywords) throws Throwable {
        var parser = PyArgParser.parseArgs(args, keywords, GatewayConfigUtilities.class, "copy");

        var resourceType = getResourceType(parser);
        var meta = getMeta(resourceType);
        var name = parser.getString("name").orElse(null);
        var collection = parser.getString("collection").orElse(null);
        var newName = parser.getString("newName").orElse(null);
        var newCollection = parser.getString("newCollection").orElse(null);
        var signature = parseSignature(parser.requireString("signature"));

        var copy = meta.getResourceActionSet()
            .copy()
            .orElseThrow(() -> Py.ValueError("Resource type does not support copy: " + resourceType));

        var response = copy.copy(configurationManager, resourceType, name, newName,
            collection, newCollection, signature, getContextObject(parser));
        return unpackResponse(response)
            .orElseThrow(() -> Py.ValueError("Unexpected error copying resource"));
    }


    /**
     * Moves a resource with the given identifiers to a new collection.
     *
     * @param args keyword arguments, including:
     * <ul>
     *     <li>moduleId = str - the module ID of the resource type</li>
     *     <li>typeId = str - the type ID of the resource type</li>
     *     <li>name = str - the name of the resource</li>
     *     <li>collection = str - the collection to which the resource belongs</li>
     *     <li>newCollection = str - the new collection to which the resource should be moved</li>
     *     <li>signature = str - the resource signature as a Hex string, used for optimistic locking</li>
     *     <li>actor = str - a string representing the actor for audit logs</li>
     * </ul>
     * @param keywords array of keyword names
     * @return the moved resource
     */
    @KeywordArgs(names = {"*", "moduleId", "typeId", "name", "collection", "newCollection", "signature", "actor"},
        types = {String.class, String.class, String.class, String.class, String.class, String.class, String.class}
    )
    @JythonElement(
        docBundlePrefix = "GatewayConfigUtilities"
    )
    public PyResource move(PyObject[] args, String[] keywords) throws Throwable {
        var parser = PyArgParser.parseArgs(args, keywords, GatewayConfigUtilities.class, "move");

        var resourceType = getResourceType(parser);
        var meta = getMeta(resourceType);
        var name = parser.getString("name").orElse(null);
        var collection = parser.getString("collection").orElse(null);
        var newCollection = parser.getString("newCollection").orElse(null);
        var signature = parseSignature(parser.requireString("signature"));

        var move = meta.getResourceActionSet()
            .move()
            .orElseThrow(() -> Py.ValueError("Resource type does not support move: " + resourceType));

        // The new name is null because a move keeps the resource name and changes only the
        // collection.
        var response = move.move(configurationManager, resourceType, name, null,
            collection, newCollection, signature, getContextObject(parser));
        return unpackResponse(response)
            .orElseThrow(() -> Py.ValueError("Unexpected error moving resource"));
    }


    /**
     * The actor is chosen in order: the explicit 'actor' argument, then the actor of the current
     * audit context, then a "Script" label with the script context description appended when one
     * exists.
     */
    private @NonNull ScriptContextObject getContextObject(PyArgParser parser) {
        return parser.getString("actor")
            .or(() -> auditManager.getAuditContext()
                .map(AuditContext::getActor)
            )
            .map(ScriptContextObject::new)
            .orElseGet(ScriptContextObject::create);
    }

    private static @NonNull Consumer<ResourceBuilder> newResourceBuilder(PyArgParser parser, ResourceTypeMeta<?> meta,
                                                                         ResourceType resourceType) {
        var config = parser.getPyObject("config").map(GatewayConfigUtilities::pyToJsonObject);
        var backupConfig = parser.getPyObject("backupConfig").map(GatewayConfigUtilities::pyToJsonObject);
        var filesOpt = parser.getPyObject("files").filter(PyObject::isMappingType);

        // At least one content source is required; attributes, description or enabled alone never
        // pass this check. A non-mapping 'files' value is filtered out here, so it counts as
        // absent rather than raising a type error.
        if (config.isEmpty() && filesOpt.isEmpty()) {
            throw Py.ValueError("Either 'config' or 'files' must be provided");
        }

        // The returned consumer runs later, when the action builds the resource, so codec, decode
        // and extension-point errors surface during the create or modify call, not during argument
        // parsing.
        return builder -> {
            if (config.isPresent()) {
                if (!(meta.getCodec() instanceof JsonResourceCodec)) {
                    throw Py.TypeError(resourceType + " does not support JSON encoding");
                }

                var jsonCodec = (JsonResourceCodec<Object>) meta.getCodec();
                Object configObj;
                try {
                    configObj = jsonCodec.decodeFromJson(config.get());
                } catch (DecodingException e) {
                    throw PyUtilities.javaError(Py.ValueError, e);
                }

                // Only extension-point types whose decoded config names a registered
                // implementation that reports canCreate pass; an unknown implementation type
                // yields false and is rejected the same way as one that forbids creation.
                if (meta.isExtensionPoint() && configObj instanceof ExtensionPointConfig<?, ?> epConfig) {
                    var canCreate = meta.getExtensionPointCollection()
                        .flatMap(c -> c.getType(epConfig.type()))
                        .map(ExtensionPoint::canCreate)
                        .orElse(false);

                    if (!canCreate) {
                        throw Py.ValueError("%s does not support creating new instances of %s type"
                            .formatted(resourceType, epConfig.type())
                        );
                    }
                }

                if (backupConfig.isPresent()) {
                    Object backupConfigObj;
                    try {
                        backupConfigObj = jsonCodec.decodeFromJson(backupConfig.get());
                    } catch (DecodingException e) {
                        throw PyUtilities.javaError(Py.ValueError, e);
                    }
                    // The backup config is decoded with the same codec as the primary config, so
                    // it must match the same schema.
                    jsonCodec.encode(configObj, backupConfigObj, builder);
                } else {
                    jsonCodec.encode(configObj, builder);
                }
            } else {
                // A backup config without a primary config is an error rather than being silently
                // dropped.
                if (backupConfig.isPresent()) {
                    throw Py.ValueError("Backup config provided but not used");
                }
            }

            filesOpt.stream()
                .flatMap(PyUtilities::streamEntries)
                .forEach(pair -> {
                    var key = validateFileKey(pair.getKey());
                    var data = getFileData(pair.getValue());
                    builder.putData(key, data);
                });

            // Attributes are applied before the enabled flag, so an explicit 'enabled' argument
            // overrides an "enabled" key inside the attributes dict.
            parser.getPyObject("attributes")
                .map(GatewayConfigUtilities::pyToJsonObject)
                .ifPresent(baseAttributes ->
                    baseAttributes.asMap().forEach(builder::putAttribute)
                );

            parser.getString("description").ifPresent(builder::setDocumentation);
            parser.getBoolean("enabled").ifPresent(enabled -> builder.putAttribute("enabled", enabled));
        };
    }

    private static @NonNull String validateFileKey(PyObject keyRaw) {
        var key = keyRaw.asString();

        // Names are compared case-insensitively, so "Config.JSON" is rejected just like
        // "config.json". These files are produced by the codec or the resource store and must not
        // be overwritten by raw file data.
        if (key.equalsIgnoreCase("config.json")) {
            throw Py.ValueError("Provide resource config via the config parameter");
        }
        if (key.equalsIgnoreCase("backupConfig.json")) {
            throw Py.ValueError("Provide backup resource config via the backupConfig parameter");
        }
        if (key.equalsIgnoreCase("resource.json") || key.equalsIgnoreCase("unary-resource.json")) {
            throw Py.ValueError("Resource manifest files cannot be provided directly");
        }
        return key;
    }

    private static @NonNull ImmutableBytes getFileData(PyObject value) {
        // Only a signed-byte array ('b' typecode) is taken as raw bytes, and it is copied so later
        // changes to the Jython array do not alter the stored resource. Any other typecode falls
        // through to the sequence branch and is written as JSON.
        if (value instanceof PyArray array
            && array.getTypecode().equals("b")
            && array.getArray() instanceof byte[] bytes) {

            return ImmutableBytes.copyOf(bytes);
        } else if (PyUtilities.isSequence(value) || value.isMappingType()) {
            var jsonData = TypeUtilities.pyToGson(value);
            // Lists and dicts are serialized with a deterministic key order, so the same content
            // always yields the same bytes and therefore the same resource signature.
            var copy = JsonUtilities.createDeterministicCopy(jsonData);
            return ImmutableBytes.ofString(GSON.toJson(copy));
        } else if (value instanceof PyBaseString) {
            return ImmutableBytes.ofString(value.toString());
        } else {
            throw Py.TypeError("File data must be a byte array, string, list, or dictionary");
        }
    }

    /**
     * Only a success carrying exactly one change yields a resource; a success with zero or several
     * operations, or one of another kind, falls through and returns empty, which callers turn into
     * an "Unexpected error" ValueError.
     */
    private static Optional<PyResource> unpackResponse(StatefulModificationResponse response) {
        if (response instanceof StatefulModificationResponse.Success success
            && success.changeOperations().size() == 1) {

            if (success.changeOperations().get(0) instanceof ChangeOperation.ModifyResourceOperation modifyOp) {
                return Optional.of(new PyResource(modifyOp.getResource()));
            } else if (success.changeOperations().get(0) instanceof ChangeOperation.CreateResourceOperation createOp) {
                return Optional.of(new PyResource(createOp.getResource()));
            }
        }
        // A failure with a problem attached is rethrown with the underlying Java exception wrapped
        // as a Python ValueError.
        var problem = response.problem();
        if (problem != null) {
            throw PyUtilities.javaError(Py.ValueError, problem);
        }
        return Optional.empty();
    }

    /**
     * Unlike the stateful variant, any non-empty change list is accepted and the first operation
     * is taken as the result, since rename, copy and move may report more than one change.
     */
    private static @NonNull Optional<PyResource> unpackResponse(StructuralModificationResponse response) {
        if (response instanceof StructuralModificationResponse.Success success
            && !success.changeOperations().isEmpty()) {

            if (success.changeOperations().get(0) instanceof ChangeOperation.CreateResourceOperation createOp) {
                return Optional.of(new PyResource(createOp.getResource()));
            } else if (success.changeOperations().get(0) instanceof ChangeOperation.ModifyResourceOperation modifyOp) {
                return Optional.of(new PyResource(modifyOp.getResource()));
            }
        } else if (response instanceof StructuralModificationResponse.RequiresConfirmation confirm) {
            throw Py.ValueError("Unable to perform modification - conflicts detected: "
                + confirm.references().stream()
                .map(reference -> "%s references property %s of %s"
                    .formatted(reference.getSourceResource(), reference.getSourceProperty(), reference.getTargetResource())
                )
                .collect(Collectors.joining("\n"))
            );
        }
        var problem = response.problem();
        if (problem != null) {
            throw PyUtilities.javaError(Py.ValueError, problem);
        }
        return Optional.empty();
    }

    /**
     * Any parse failure, including a malformed or odd-length hex string, is reported to the script
     * as a ValueError.
     */
    private static ImmutableBytes parseSignature(String signatureHex) {
        try {
            return ImmutableBytes.fromHexString(signatureHex);
        } catch (Exception e) {
            throw PyUtilities.javaError(Py.ValueError, e);
        }
    }

    private static JsonObject pyToJsonObject(PyObject pyObj) {
        var element = TypeUtilities.pyToGson(pyObj);
        if (element instanceof JsonObject obj) {
            return obj;
        }
        // A list, scalar or None passed where a dict is expected is reported with its JSON form in
        // the message.
        throw Py.TypeError("Expected a dictionary, got: " + element.toString());
    }

    private ResourceType getResourceType(PyArgParser parser) {
        return new ResourceType(
            parser.requireString("moduleId"),
            parser.requireString("typeId")
        );
    }

    private ResourceTypeMeta<?> getMeta(ResourceType resourceType) {
        return registry.find(resourceType)
            .orElseThrow(() -> Py.ValueError("Resource type not found: " + resourceType));
    }

    /**
     * Name validation belongs to the type's meta; a rejected name, including null for types that
     * require one, becomes a ValueError.
     */
    private ResourcePath getPath(ResourceTypeMeta<?> meta, @Nullable String name) {
        try {
            return meta.getPath(name);
        } catch (IllegalArgumentException e) {
            throw PyUtilities.javaError(Py.ValueError, e);
        }
    }

    private record ScriptContextObject(String actor) implements ResourceAction.ContextObject {

        @Override
        public String getActor() {
            return actor;
        }

        /**
         * For example, with a description of "Timer" the actor becomes "Script - Timer"; without
         * one it is plain "Script".
         */
        private static ScriptContextObject create() {
            var stringBuilder = new StringBuilder("Script");
            ScriptContext.getDescription()
                .ifPresent(description -> stringBuilder.append(" - ").append(description));
            return new ScriptContextObject(stringBuilder.toString());
        }
    }
}
