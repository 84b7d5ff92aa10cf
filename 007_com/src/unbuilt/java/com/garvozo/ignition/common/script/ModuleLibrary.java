/*
 * Helpers for the script-python resource type: installing script resources into a ScriptManager
 * and validating module names. install drops folder resources and converts each slash path into a
 * dotted module path. It decodes each resource's code.py bytes as UTF-8 and passes all the path
 * and source pairs to the manager in one call. The validators require every segment to match an
 * identifier pattern and reject a dotted name that already exists in the given module map.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.python.core.PyStringMap;

/**
 * Group of utility methods around user-managed python modules,
 * which corresponds to the data stored in the 'ignition/script-python' resource type.
 */
public class ModuleLibrary {

    public static final String MODULE_ID = "ignition";

    public static final ResourceType RESOURCE_TYPE = new ResourceType(MODULE_ID, "script-python");

    public static final int SCOPE = 7;

    public static final String CODE_DATA_KEY = "code.py";

    public static final String LEGACY_SHARED_MODULE = "shared";

    public static final String LEGACY_PROJECT_MODULE = "project";

    /**
     * Identifier rule: a letter or underscore followed by word characters. matches() must cover
     * the whole string, so "util2" passes while "2util" and "my-mod" fail.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[_a-zA-Z][\\w]*",
                                                                Pattern.CANON_EQ);

    /**
     * deserializeScript treats a script whose entire text is one newline as empty.
     */
    private static final String EMPTY_SCRIPT_RESOURCE = "\n";

    private ModuleLibrary() {}

    public static void install(CommonContext ctx, Project project, ScriptManager manager) {
        install(ctx, project.getResourcesOfType(RESOURCE_TYPE), manager);
    }

    public static void install(CommonContext ctx, List<ProjectResource> scripts, ScriptManager manager) {
        manager.addProjectScriptModules(
                scripts.stream().filter(projectResource -> !projectResource.isFolder())
                        .map(resource -> {
                            // This check runs only when JVM assertions are enabled. Otherwise a
                            // resource of another type is converted the same way.
                            assert RESOURCE_TYPE.equals(resource.getResourceType());
                            // Slashes become dots, so folder path a/b/c becomes module path a.b.c.
                            String path = StringUtils.replaceChars(resource.getFolderPath(), "/", ".");
                            String script = deserializeScript(resource);
                            return Pair.of(path, script);
                        })
                        .collect(Collectors.toList()));
    }

    public static String deserializeScript(ProjectResource r) {
        byte[] data = r.getData(ModuleLibrary.CODE_DATA_KEY);
        // A resource with no code data yields an empty script instead of null.
        String script = data != null ? new String(data, StandardCharsets.UTF_8) : "";
        return ModuleLibrary.EMPTY_SCRIPT_RESOURCE.equals(script) ? "" : script;
    }

    public static boolean validatePackageName(@Nonnull PyStringMap modules,
                                              @Nonnull ResourcePath destination,
                                              @Nonnull String newValue) {
        // A name that fails the pattern returns false without looking at the module map.
        if (NAME_PATTERN.matcher(newValue).matches()) {
            StringJoiner joiner = new StringJoiner(".");
            for (String part : destination.getPath().getParts()) {
                joiner.add(part);
            }
            joiner.add(newValue);

            // For example, destination parts [util] and newValue "math" give the key util.math.
            // The name is valid only if no module with that key exists.
            return !modules.has_key(joiner.toString());
        }
        return false;
    }

    public static boolean validateFullPath(PyStringMap modules, StringPath fullPath) {
        // Drops the last component, which is checked separately as the new name. If getPathLength
        // is 0, the end index is -1 and copyOfRange throws IllegalArgumentException.
        String[] pathParts = Arrays.copyOfRange(fullPath.getParts(), 0, fullPath.getPathLength() - 1);
        ResourcePath path = RESOURCE_TYPE.rootPath();

        for (String part : pathParts) {
            if (NAME_PATTERN.matcher(part).matches()) {
                // Builds the folder ResourcePath one segment at a time under the type root. The
                // first invalid segment ends validation with false.
                path = path.getChild(part);
            } else {
                return false;
            }
        }
        // For example, util/math validates the folder util and then checks that util.math is not
        // already taken.
        return validatePackageName(modules, path, fullPath.getLastPathComponent());
    }

}
