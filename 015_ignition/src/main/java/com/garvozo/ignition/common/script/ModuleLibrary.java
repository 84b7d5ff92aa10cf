package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.python.core.PyStringMap;

/**
 * Class with constants and static utility methods for handling the data
 * that backs the Modules Library {@link ResourceCollection collections}.
 */
public class ModuleLibrary {

    private ModuleLibrary() {
    }

    /**
     * A module ID with a static value.
     */
    public static final String MODULE_ID = "ignition";

    /**
     * The {@link ResourceType} for python script resources
     */
    public static final ResourceType RESOURCE_TYPE =
        new ResourceType(MODULE_ID, "script-python");

    /**
     * The scope that the Modules Library resources are available in.
     **/
    public static final int SCOPE = 7;

    /**
     * The data key used to retrieve python script content from resources.
     */
    public static final String CODE_DATA_KEY = "code.py";


    /**
     * The legacy names of the {@link #RESOURCE_TYPE} resources.  Only used for
     * migrating legacy project resources, can essentially be ignored for most other purposes.
     */
    public static final String LEGACY_SHARED_MODULE = "shared";
    public static final String LEGACY_PROJECT_MODULE = "project";


    /**
     * Installs only resources of RESOURCE_TYPE found in the collection.
     */
    public static void install(ResourceCollection project, ScriptManager manager) {
        install(project.getResourcesOfType(RESOURCE_TYPE), manager);
    }

    /**
     * Installs scripts into the given ScriptManager via
     * {@link ScriptManager#addProjectScriptModules(List)} (i.e. project scripts).
     *
     * @param scripts Python script resources
     * @param manager The {@link ScriptManager} to install the given scripts in.
     */
    public static void install(List<Resource> scripts, ScriptManager manager) {
        // Folders are skipped; each script becomes a pair of dotted module name and source.
        manager.addProjectScriptModules(
            scripts.stream()
                .filter(projectResource -> !projectResource.isFolder())
                .map(resource -> {
                    // Checked only when assertions are enabled.
                    assert RESOURCE_TYPE.equals(resource.getResourceType());
                    // `project/foo/bar` => `project.foo.bar`
                    String path = StringUtils.replaceChars(resource.getFolderPath(), "/", ".");
                    String script = deserializeScript(resource);
                    return Pair.of(path, script);
                })
                .collect(Collectors.toList())
        );
    }

    /**
     * Installs the scripts of a project of the legacy project model into the given ScriptManager,
     * as {@link #install(ResourceCollection, ScriptManager)} does for a resource collection.
     */
    public static void install(CommonContext ctx, Project project, ScriptManager manager) {
        // The legacy type is built from the same module and type ids, so the same scripts are
        // found.
        install(ctx, project.getResourcesOfType(
            new com.garvozo.ignition.common.project.resource.ResourceType(MODULE_ID, RESOURCE_TYPE.typeId())), manager);
    }

    /**
     * Legacy-model counterpart of install(List, ScriptManager), with the same folder filtering and
     * naming.
     */
    public static void install(CommonContext ctx, List<ProjectResource> scripts, ScriptManager manager) {
        manager.addProjectScriptModules(
                scripts.stream().filter(projectResource -> !projectResource.isFolder())
                        .map(resource -> {
                            // The folder path becomes the dotted module name, e.g. "a/b/c" gives
                            // "a.b.c".
                            String path = StringUtils.replaceChars(resource.getFolderPath(), "/", ".");
                            String script = deserializeScript(resource);
                            return Pair.of(path, script);
                        })
                        .collect(Collectors.toList()));
    }

    public static String deserializeScript(ProjectResource r) {
        byte[] data = r.getData(ModuleLibrary.CODE_DATA_KEY);
        // Missing code data gives an empty script, never null.
        String script = data != null ? new String(data, StandardCharsets.UTF_8) : "";
        // A lone linefeed is what serializeScript writes for a null script, so it reads back as
        // empty.
        return ModuleLibrary.EMPTY_SCRIPT_RESOURCE.equals(script) ? "" : script;
    }

    /**
     * Takes a library package {@link Resource} and returns the python source code inside of it.
     *
     * @param r The resource to deserialize
     * @return A string of python source code
     */
    public static String deserializeScript(Resource r) {
        // Missing code data gives an empty script, never null.
        String script = r.getData(CODE_DATA_KEY)
            .map(ImmutableBytes::getBytesAsString)
            .orElse("");
        // Same single-linefeed rule as the legacy overload, so both models agree on empty
        // packages.
        return "\n".equals(script) ? "" : script;
    }

    /**
     * Creates a function which will supply properties needed to write a {@link Resource} for
     * a package with the given script content
     *
     * @param script The script content to package up
     * @return A {@link Consumer} which will set the properties of a {@link ResourceBuilder} appropriately
     */
    public static Consumer<ResourceBuilder> serializeScript(String script, ScriptHintScope scope) {
        // Always stored at SCOPE, 7. A null script is stored as one linefeed rather than no data,
        // and the hint scope is saved as a numeric attribute.
        return builder -> builder
            .setApplicationScope(SCOPE)
            .putData(CODE_DATA_KEY,
                script != null ? script.getBytes(StandardCharsets.UTF_8) : EMPTY_SCRIPT_RESOURCE_BYTES)
            .putAttribute(HINT_SCOPE_KEY, scope.value);
    }

    /**
     * Content written for a package without script content: a single linefeed.
     */
    private static final String EMPTY_SCRIPT_RESOURCE = "\n";
    /**
     * Byte 10 is the linefeed, the UTF-8 encoding of EMPTY_SCRIPT_RESOURCE; the two must match.
     */
    private static final byte[] EMPTY_SCRIPT_RESOURCE_BYTES = new byte[]{10};

    /**
     * The emitted enum values to which Jython autocomplete and typing completions can be limited.
     */
    public enum ScriptHintScope {
        /**
         * The numbers are scope values. Gateway is declared after Designer but holds the lower
         * number, so ordinal() is not the value.
         */
        None(0, "words.none"),
        Designer(2, "designer.name"),
        Gateway(1, "gateway.name"),
        All(7, "words.all");

        private final int value;
        private final String bundleKey;

        ScriptHintScope(int value, String bundleKey) {
            this.value = value;
            this.bundleKey = bundleKey;
        }

        /**
         * 0 gives None and a scope with both gateway and designer gives All; any other nonzero
         * scope without gateway falls back to Designer.
         */
        public static ScriptHintScope valueOf(int scope) {
            if (scope == 0) {
                return None;
            }
            else if (ApplicationScope.isGateway(scope) && ApplicationScope.isDesigner(scope)) {
                return All;
            }
            else if (ApplicationScope.isGateway(scope)) {
                return Gateway;
            }
            else {
                return Designer;
            }
        }

        public String getBundleKey() {
            return bundleKey;
        }

        /**
         * Localized text, so it must not be stored or parsed back; use value or name() for that.
         */
        @Override
        public String toString() {
            return BundleUtil.i18n(bundleKey);
        }
    }


    /**
     * The name under which the {@link ScriptHintScope} returned by {@link #getScope(Resource)} is stored in the
     * {@link Resource#getAttribute(String)} properties map.
     */
    public static final String HINT_SCOPE_KEY = "hintScope";

    /**
     * The {@link ScriptHintScope} to use when not otherwise specified
     */
    public static final ScriptHintScope DEFAULT_HINT_SCOPE = ScriptHintScope.Designer;

    /**
     * Utility for fetching the {@link ScriptHintScope} off of a {@link Resource}
     *
     * @param module Module Library package resource
     * @return The {@link ScriptHintScope} or {@link #DEFAULT_HINT_SCOPE} in its absence
     */
    public static ScriptHintScope getScope(Resource module) {
        // A missing or non-numeric attribute gives DEFAULT_HINT_SCOPE; a fractional number is cut
        // to an int before mapping.
        return module.getAttribute(ModuleLibrary.HINT_SCOPE_KEY)
            .map(v -> v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() ? v.getAsJsonPrimitive() : null)
            .map(JsonPrimitive::getAsNumber)
            .map(Number::intValue)
            .map(ScriptHintScope::valueOf)
            .orElse(DEFAULT_HINT_SCOPE);
    }

    /**
     * Python identifiers have a couple exclusions, this comes pretty close.
     */
    public static final Pattern NAME_PATTERN = Pattern.compile("[_a-zA-Z]\\w*", Pattern.CANON_EQ);

    /**
     * Validates an individual package or script name and ensures that it doesn't conflict with any collisions
     *
     * @param modules     The current collection of possible modules or scripts that this may be meaningfully imported.
     * @param destination The containing resource path that the this new name will be added to.
     * @param newValue    The new name segment to validate.
     * @return Whether the proposed path isn't already in use.
     */
    public static boolean validatePackageName(@NonNull PyStringMap modules, @NonNull ResourcePath destination,
                                              @NonNull String newValue) {

        // The name must look like a Python identifier: a letter or underscore, then word
        // characters. "2abc" and "a-b" fail.
        if (ModuleLibrary.NAME_PATTERN.matcher(newValue).matches()) {
            // Joins the destination's path parts and the new name with dots and rejects the name
            // if that module key already exists.
            StringJoiner joiner = new StringJoiner(".");
            for (String part : destination.getPath().getParts()) {
                joiner.add(part);
            }
            joiner.add(newValue);

            return !modules.has_key(joiner.toString());
        }

        return false;
    }

    /**
     * Validates a fully-qualified string path to a script
     *
     * @param modules A collection of possible modules or scripts that this may be meaningfully imported.
     * @param fullPath The full path to a new script
     * @return Whether the proposed path isn't already in use.
     */
    public static boolean validateFullPath(PyStringMap modules, StringPath fullPath) {
        // Every part but the last is a package and must match NAME_PATTERN. The path needs at
        // least one part, since copyOfRange throws when its end is below its start.
        String[] pathParts = Arrays.copyOfRange(fullPath.getParts(), 0, fullPath.getPathLength() - 1);

        // Packages are rebuilt under the script resource root, and the last part is then checked
        // as a new name there.
        ResourcePath path = RESOURCE_TYPE.rootPath();
        for (String part : pathParts) {
            if (!ModuleLibrary.NAME_PATTERN.matcher(part).matches()) {
                return false;
            }

            path = path.getChild(part);
        }

        return validatePackageName(modules, path, fullPath.getLastPathComponent());
    }
}
