/*
 * Holds a project's gateway event scripts in memory (startup, shutdown and project-update text,
 * plus timer, message-handler, tag-change and scheduled collections) and turns them into resource
 * builder actions keyed by resource path. Each nested record pairs a resource type and a data file
 * key with a static ofResource that reads a resource back and a serialize that returns a deferred
 * Consumer<ResourceBuilder> writing that file through an ExtensionFunctionDescriptor.
 * collectMigrationScriptMappings links the two halves: it walks every stored script, skips blank
 * ones and calls the matching serialize. Getters hand out shallow copies, while setters keep the
 * caller's collection as given.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gateway.script.UpdateScriptConfig;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceAttributeSerializer;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.common.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * The collection of global project scripts to be applied to this project.
 */
public class ScriptConfig {
    /**
     * Resource type for the event-scripts collection as a whole; each script kind declares its own
     * resource type on the nested records below.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "event-scripts");

    public static final String STARTUP_LOCATION_VALUE = "startup";
    public static final String SHUTDOWN_LOCATION_VALUE = "shutdown";
    public static final String PROJECT_UPDATE_VALUE = "project-update";
    public static final String TAG_CHANGE_VALUE = "tag-change";
    public static final String TIMER_SCRIPT_VALUE = "timer-script";
    public static final String SCHEDULED_SCRIPT_VALUE = "scheduled-script";
    public static final String MESSAGE_SCRIPT_VALUE = "message-handler";

    /**
     * These blank defaults mean a freshly built config yields no startup, shutdown or update
     * resource from collectMigrationScriptMappings, because each of those is gated on
     * StringUtils.isNotBlank.
     */
    protected String startupScript = "";

    protected String shutdownScript = "";

    protected String updateScript = "";

    /**
     * The child resource name comes from each key's getName, and TimerKey.Serializer writes the
     * remaining attributes.
     */
    protected Map<TimerKey, String> timerScripts = new HashMap<>(0);

    /**
     * Same key-to-text shape as timerScripts; each key's getName becomes the child resource name.
     */
    protected Map<MessageHandlerKey, String> messageHandlerScripts = new HashMap<>(0);
    /**
     * These are lists rather than maps, so two entries may share a name; after escaping, the later
     * entry overwrites the earlier one at the same path in collectMigrationScriptMappings.
     */
    protected List<TagChangeScript> tagChangeScripts = new ArrayList<>();
    protected List<ScheduledScript> scheduledScripts = new ArrayList<>();

    /**
     * Attribute name under which the startup and shutdown serializers write their enabled flag.
     */
    protected static final String ENABLED_KEY = "enabled";

    public ScriptConfig() {
    }

    public String getShutdownScript() {
        return shutdownScript;
    }

    public String getStartupScript() {
        return startupScript;
    }

    public void setShutdownScript(String script) {
        this.shutdownScript = script;
    }

    public void setStartupScript(String script) {
        this.startupScript = script;
    }

    public String getUpdateScript() {
        return updateScript;
    }

    public void setUpdateScript(String updateScript) {
        this.updateScript = updateScript;
    }

    /**
     * Returns a shallow copy: callers can add or remove entries without affecting this config, but
     * the TimerKey objects are shared. If a null map was set, creating the copy throws
     * NullPointerException.
     */
    public @NonNull Map<TimerKey, String> getTimerScripts() {
        return new HashMap<>(timerScripts);
    }

    /**
     * Stores the caller's map itself rather than a copy, so later changes the caller makes show up
     * here and in collectMigrationScriptMappings.
     */
    public void setTimerScripts(Map<TimerKey, String> map) {
        timerScripts = map;
    }

    public @NonNull Map<MessageHandlerKey, String> getMessageHandlerScripts() {
        return new HashMap<>(messageHandlerScripts);
    }

    public void setMessageHandlerScripts(Map<MessageHandlerKey, String> map) {
        messageHandlerScripts = map;
    }

    /**
     * Passes each entry's key and value to the TagChangeScript constructor, in the map's iteration
     * order, and replaces the current list with the result. A null map leaves the existing list
     * untouched.
     */
    @Deprecated
    public void setTagChangeScripts(Map<String, String> oldMap) {
        if (oldMap != null) {
            List<TagChangeScript> list = new ArrayList<>(oldMap.size());
            for (Map.Entry<String, String> entry : oldMap.entrySet()) {
                list.add(new TagChangeScript(entry.getKey(), entry.getValue()));
            }
            setTagChangeScripts(list);
        }
    }

    public @NonNull List<TagChangeScript> getTagChangeScripts() {
        return new ArrayList<>(tagChangeScripts);
    }

    /**
     * Keeps the caller's list as given; getScheduledScripts copies it on each read.
     */
    public void setScheduledScripts(List<ScheduledScript> scheduledScripts) {
        this.scheduledScripts = scheduledScripts;
    }

    public @NonNull List<ScheduledScript> getScheduledScripts() {
        return new ArrayList<>(scheduledScripts);
    }

    public void setTagChangeScripts(List<TagChangeScript> scripts) {
        tagChangeScripts = scripts;
    }

    /**
     * Collect all non-blank scripts into a map of resource builders matching their respective migrated paths.
     *
     * @return a {@link Map} of resource builder actions collected from the scripts in this object.
     */
    public Map<ResourcePath, Consumer<ResourceBuilder>> collectMigrationScriptMappings() {
        // A later put for the same path replaces the earlier one, and the iteration order of the
        // returned map is unspecified.
        Map<ResourcePath, Consumer<ResourceBuilder>> resources = new HashMap<>();

        // Startup, shutdown and update each map to their type's root path, so there is at most one
        // resource per kind. The text goes through prependIndent before buildMethod wraps it, and
        // the enabled flag is written as the literal true.
        if (StringUtils.isNotBlank(startupScript)) {
            resources.put(
                StartupScript.RESOURCE_TYPE.rootPath(),
                StartupScript.serialize(
                    ExtensionFunctionDescriptor.prependIndent(startupScript),
                    true,
                    StartupScript.DESCRIPTOR));
        }

        if (StringUtils.isNotBlank(shutdownScript)) {
            resources.put(
                ShutdownScript.RESOURCE_TYPE.rootPath(),
                ShutdownScript.serialize(
                    ExtensionFunctionDescriptor.prependIndent(shutdownScript),
                    true,
                    ShutdownScript.DESCRIPTOR));
        }

        if (StringUtils.isNotBlank(updateScript)) {
            resources.put(
                UpdateScriptConfig.RESOURCE_TYPE.rootPath(),
                UpdateScriptConfig.serialize(
                    ExtensionFunctionDescriptor.prependIndent(updateScript),
                    true));
        }

        // Writes the indented text back into the stored TagChangeScript before serializing,
        // because TagChangeScriptEvent.serialize reads the script from the object. The list
        // entries therefore keep the indented text afterward, and calling this method again passes
        // that text through prependIndent again.
        tagChangeScripts.forEach(tcs -> {
            if (StringUtils.isNotBlank(tcs.getScript())) {
                tcs.setScript(ExtensionFunctionDescriptor.prependIndent(tcs.getScript()));
                // The child path is built from the escaped name; two names that escape to the same
                // string collide, and the later list entry wins.
                resources.put(
                    TagChangeScriptEvent.RESOURCE_TYPE.childPath(ResourceUtil.escapeIllegalCharacters(tcs.getName())),
                    TagChangeScriptEvent.serialize(
                        tcs,
                        TagChangeScriptEvent.DESCRIPTOR));
            }
        });

        // Scheduled scripts are not passed through prependIndent here;
        // ScheduledScript.encodeToResource receives the object exactly as stored.
        scheduledScripts.forEach(sc -> {
            if (StringUtils.isNotBlank(sc.getScript())) {
                resources.put(
                    ScheduledScript.RESOURCE_TYPE.childPath(ResourceUtil.escapeIllegalCharacters(sc.getName())),
                    ScheduledScript.encodeToResource(sc));
            }
        });

        // Map iteration order decides which timer wins only when two keys escape to the same child
        // path.
        timerScripts.forEach((tk, script) -> {
            if (StringUtils.isNotBlank(script)) {
                resources.put(
                    TimerScript.RESOURCE_TYPE.childPath(ResourceUtil.escapeIllegalCharacters(tk.getName())),
                    TimerScript.serialize(
                        tk,
                        ExtensionFunctionDescriptor.prependIndent(script),
                        TimerScript.DESCRIPTOR));
            }
        });

        // Message handler text goes through extractUserScript with handleMessage before
        // MessageHandlerScript.serialize rebuilds the method around it.
        messageHandlerScripts.forEach((mk, script) -> {
            if (StringUtils.isNotBlank(script)) {
                resources.put(
                    MessageHandlerScript.RESOURCE_TYPE.childPath(ResourceUtil.escapeIllegalCharacters(mk.getName())),
                    MessageHandlerScript.serialize(
                        mk,
                        ExtensionFunctionDescriptor.extractUserScript(script, "handleMessage"),
                        MessageHandlerScript.DESCRIPTOR));
            }
        });

        // Nothing is built yet; callers apply each Consumer to a ResourceBuilder for its path.
        return resources;
    }

    /**
     * Startup script text plus its enabled flag, stored in a single data file named by
     * RESOURCE_KEY.
     */
    public record StartupScript(String script, boolean enabled) {
        public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "startup");

        public static final String METHOD_NAME = "onStartup";
        /**
         * Derived from the method name: onStartup plus .py gives onStartup.py.
         */
        public static final String RESOURCE_KEY = METHOD_NAME + ".py";

        public static final ExtensionFunctionDescriptor DESCRIPTOR =
            new ExtensionFunctionDescriptor.Builder(METHOD_NAME)
                .description(BundleUtil.i18n("GlobalScriptEditor.StartupScript.Desc"))
                .documentation("https://links.garvozo.com/83-docs-gateway-event-scripts")
                .build();

        /**
         * Reads the data file as a string, falling back to a single tab when the file is absent,
         * and hands it to extractUserScript with onStartup. The enabled flag comes from
         * ResourceUtil.isEnabled.
         */
        public static StartupScript ofResource(Resource resource) {
            String script = ExtensionFunctionDescriptor.extractUserScript(
                resource.getData(RESOURCE_KEY)
                    .map(ImmutableBytes::getBytesAsString)
                    .orElse("\t"),
                METHOD_NAME);

            return new StartupScript(script, ResourceUtil.isEnabled(resource));
        }

        /**
         * Returns a deferred action that does nothing until applied; at that point
         * descriptor.buildMethod wraps the script and both the enabled attribute and the data file
         * are put on the builder.
         */
        public static Consumer<ResourceBuilder> serialize(
            String script,
            boolean enabled,
            ExtensionFunctionDescriptor descriptor) {

            return builder -> builder
                .putAttribute(ENABLED_KEY, enabled)
                .putData(RESOURCE_KEY, ImmutableBytes.ofString(descriptor.buildMethod(script)));
        }
    }

    /**
     * Same layout as StartupScript, using onShutdown and onShutdown.py.
     */
    public record ShutdownScript(String script, boolean enabled) {
        public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "shutdown");

        public static final String METHOD_NAME = "onShutdown";
        public static final String RESOURCE_KEY = METHOD_NAME + ".py";

        public static final ExtensionFunctionDescriptor DESCRIPTOR =
            new ExtensionFunctionDescriptor.Builder(METHOD_NAME)
                .description(BundleUtil.i18n("GlobalScriptEditor.ShutdownScript.Desc"))
                .documentation("https://links.garvozo.com/83-docs-gateway-event-scripts")
                .build();

        public static ShutdownScript ofResource(Resource resource) {
            String script = ExtensionFunctionDescriptor.extractUserScript(
                resource.getData(RESOURCE_KEY)
                    .map(ImmutableBytes::getBytesAsString)
                    .orElse("\t"),
                METHOD_NAME);

            return new ShutdownScript(script, ResourceUtil.isEnabled(resource));
        }

        /**
         * Deferred, like StartupScript.serialize: buildMethod runs only when the consumer is
         * applied.
         */
        public static Consumer<ResourceBuilder> serialize(
            String script,
            boolean enabled,
            ExtensionFunctionDescriptor descriptor) {

            return builder -> builder
                .putAttribute(ENABLED_KEY, enabled)
                .putData(RESOURCE_KEY, ImmutableBytes.ofString(descriptor.buildMethod(script)));
        }
    }

    /**
     * A timer's key attributes plus its script body, stored as handleTimerEvent.py.
     */
    public record TimerScript(TimerKey timerKey, String script) {
        public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "timer");

        public static final String METHOD_NAME = "handleTimerEvent";
        public static final String RESOURCE_KEY = METHOD_NAME + ".py";

        public static final ExtensionFunctionDescriptor DESCRIPTOR =
            new ExtensionFunctionDescriptor.Builder(METHOD_NAME)
                .description(BundleUtil.i18n("GlobalScriptEditor.TimerScripts.Desc"))
                .documentation("https://links.garvozo.com/83-docs-gateway-event-scripts")
                .build();

        /**
         * The same serializer instance is used on both the read and write paths, so key attributes
         * decode the way they were encoded.
         */
        private static final ResourceAttributeSerializer<TimerKey> TIMER_KEY_SERIALIZER = new TimerKey.Serializer();

        /**
         * Attributes decode into a TimerKey, then its name is overwritten with the resource name,
         * so the path name wins over any name carried in the attributes.
         */
        public static TimerScript ofResource(Resource resource) {
            TimerKey timerKey = TIMER_KEY_SERIALIZER.decodeFromResource(resource);
            timerKey.setName(resource.getResourceName());

            String script = ExtensionFunctionDescriptor.extractUserScript(
                resource.getData(RESOURCE_KEY)
                    .map(ImmutableBytes::getBytesAsString)
                    .orElse("\t"),
                TimerScript.METHOD_NAME);

            return new TimerScript(timerKey, script);
        }

        /**
         * andThen runs the key's attribute writes first and then puts handleTimerEvent.py, so both
         * land on the same builder.
         */
        public static Consumer<ResourceBuilder> serialize(
            TimerKey timerKey,
            String script,
            ExtensionFunctionDescriptor descriptor) {

            return TIMER_KEY_SERIALIZER
                .encodeToResource(timerKey)
                .andThen(b ->
                    b.putData(RESOURCE_KEY, ImmutableBytes.ofString(descriptor.buildMethod(script))));
        }
    }

    /**
     * This record has no METHOD_NAME constant: the handleMessage literal is repeated in
     * RESOURCE_KEY, DESCRIPTOR, ofResource and collectMigrationScriptMappings, so renaming it
     * means touching each one.
     */
    public record MessageHandlerScript(MessageHandlerKey messageHandlerKey, String script) {
        public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "message");

        public static final String RESOURCE_KEY = "handleMessage.py";

        /**
         * Declares a single payload parameter of dictionary type, with help text showing subscript
         * access.
         */
        public static final ExtensionFunctionDescriptor DESCRIPTOR =
            new ExtensionFunctionDescriptor.Builder("handleMessage")
                .description(BundleUtil.i18n("GlobalScriptEditor.MessageHandler.Desc"))
                .param(
                    "payload",
                    "A dictionary that holds the objects passed to this message handler. " +
                        "Retrieve them with a subscript, e.g. myObject = payload['argumentName']",
                    TypeDescriptor.Dictionary)
                .documentation("https://links.garvozo.com/83-docs-gateway-event-scripts")
                .build();

        private static final ResourceAttributeSerializer<MessageHandlerKey> MESSAGE_KEY_SERIALIZER =
            new MessageHandlerKey.Serializer();

        /**
         * Decodes the key from attributes, then replaces its name with the resource name, as
         * TimerScript.ofResource does.
         */
        public static MessageHandlerScript ofResource(Resource resource) {
            MessageHandlerKey messageHandlerKey = MESSAGE_KEY_SERIALIZER.decodeFromResource(resource);
            messageHandlerKey.setName(resource.getResourceName());

            String script = ExtensionFunctionDescriptor.extractUserScript(
                resource.getData(RESOURCE_KEY)
                    .map(ImmutableBytes::getBytesAsString)
                    .orElse("\t"),
                "handleMessage");

            return new MessageHandlerScript(messageHandlerKey, script);
        }

        /**
         * Key attributes are written first, then the generated handleMessage.py body.
         */
        public static Consumer<ResourceBuilder> serialize(
            MessageHandlerKey messageHandlerKey,
            String script,
            ExtensionFunctionDescriptor descriptor) {

            return MESSAGE_KEY_SERIALIZER
                .encodeToResource(messageHandlerKey)
                .andThen(b ->
                    b.putData(RESOURCE_KEY, ImmutableBytes.ofString(descriptor.buildMethod(script))));
        }
    }

    /**
     * Wraps a TagChangeScript, whose own serializer holds the attributes and whose script field
     * holds the body.
     */
    public record TagChangeScriptEvent(TagChangeScript script) {
        public static final ResourceType RESOURCE_TYPE =
            new ResourceType("ignition", "tag-change");

        public static final String METHOD_NAME = "onTagChange";
        public static final String RESOURCE_KEY = METHOD_NAME + ".py";

        /**
         * Describes the type of the event parameter as four read-only properties; each property
         * type is supplied lazily through a lambda.
         */
        private static final TypeDescriptor EVENT_OBJECT_DESCRIPTOR =
            new TypeDescriptor.Builder("EventObject")
                .setDescription(BundleUtil.i18n("TagChangeEditor.Parameters.event.Description"))
                .addReadOnlyBeanProperty(
                    "currentValue",
                    BundleUtil.i18n("TagChangeEditor.Parameters.newValue.Description"),
                    () -> TypeDescriptor.QualifiedValue)
                .addReadOnlyBeanProperty(
                    "previousValue",
                    BundleUtil.i18n("TagChangeEditor.Parameters.previousValue.Description"),
                    () -> TypeDescriptor.QualifiedValue)
                .addReadOnlyBeanProperty(
                    "tagPath",
                    BundleUtil.i18n("TagChangeEditor.Parameters.tagPath.Description"),
                    () -> TypeDescriptor.TagPath)
                .addReadOnlyBeanProperty(
                    "changes",
                    BundleUtil.i18n("TagChangeEditor.Parameters.changes.Description"),
                    () -> TypeDescriptor.Set)
                .build();

        /**
         * Five parameters in this order, with event typed by EVENT_OBJECT_DESCRIPTOR. That field
         * must be declared above this one, because static initializers run in textual order.
         */
        public static final ExtensionFunctionDescriptor DESCRIPTOR =
            new ExtensionFunctionDescriptor.Builder(METHOD_NAME)
                .description(BundleUtil.i18n("GlobalScriptEditor.TagChange.Desc"))
                .param(
                    "initialChange",
                    BundleUtil.i18n("TagChangeEditor.Parameters.initialChange.Description"),
                    TypeDescriptor.Boolean)
                .param(
                    "newValue",
                    BundleUtil.i18n("TagChangeEditor.Parameters.newValue.Description"),
                    TypeDescriptor.QualifiedValue)
                .param(
                    "previousValue",
                    BundleUtil.i18n("TagChangeEditor.Parameters.previousValue.Description"),
                    TypeDescriptor.QualifiedValue)
                .param(
                    "event",
                    BundleUtil.i18n("TagChangeEditor.Parameters.event.Description"),
                    EVENT_OBJECT_DESCRIPTOR)
                .param(
                    "executionCount",
                    BundleUtil.i18n("TagChangeEditor.Parameters.executionCount.Description"),
                    TypeDescriptor.Integer)
                .build();

        private static final ResourceAttributeSerializer<TagChangeScript> TAG_CHANGE_SERIALIZER =
            new TagChangeScript.Serializer();

        /**
         * Unlike the timer and message readers, this stores the extracted text back on the decoded
         * TagChangeScript, and the record wraps only that object.
         */
        public static TagChangeScriptEvent ofResource(Resource resource) {
            TagChangeScript tcs = TAG_CHANGE_SERIALIZER.decodeFromResource(resource);
            tcs.setName(resource.getResourceName());

            String script = ExtensionFunctionDescriptor.extractUserScript(
                resource.getData(RESOURCE_KEY)
                    .map(ImmutableBytes::getBytesAsString)
                    .orElse("\t"),
                METHOD_NAME);
            tcs.setScript(script);

            return new TagChangeScriptEvent(tcs);
        }

        /**
         * Reads the body from tagChangeScript.getScript when applied, so callers must set the text
         * first, as collectMigrationScriptMappings does with indentation.
         */
        public static Consumer<ResourceBuilder> serialize(
            TagChangeScript tagChangeScript,
            ExtensionFunctionDescriptor descriptor) {

            return TAG_CHANGE_SERIALIZER
                .encodeToResource(tagChangeScript)
                .andThen(b ->
                    b.putData(RESOURCE_KEY,
                        ImmutableBytes.ofString(descriptor.buildMethod(tagChangeScript.getScript()))));
        }
    }
}
