package com.garvozo.ignition.client.launch.model;

import com.garvozo.ignition.client.launch.util.JpmsModuleUtilities;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a Java Platform Module System Module and the mappings necessary in order to add exports/opens to
 * that module on the JVM command line.
 */
public class JpmsModule {

    /**
     * The logger name is the one the javadoc on openToJvmArgs and exportToJvmArgs tells users to
     * set to FINE.
     */
    private static final Logger LOGGER = Logger.getLogger("JPMSModuleUtilities");
    private static final String EXPORT_PREFIX = "--add-exports=";
    private static final String OPEN_PREFIX = "--add-opens=";

    /**
     * The JVM's token for the unnamed modules, used as the target of the generated arguments.
     */
    public static final String UNNAMED_MODULES = "ALL-UNNAMED";

    /**
     * The module name being opened to.
     */
    public final String moduleName;

    /**
     * List of modules and packages we add opens to
     */
    public final List<Mapping> addOpens;

    /**
     * List of modules and packages we add exports to.
     */
    public final List<Mapping> addExports;

    private JpmsModule(String moduleName, List<Mapping> addOpens, List<Mapping> addExports) {
        this.moduleName = moduleName;
        this.addOpens = addOpens;
        this.addExports = addExports;
    }

    public static JpmsModule unnamed(List<Mapping> addOpens, List<Mapping> addExports) {
        return new JpmsModule(UNNAMED_MODULES, addOpens, addExports);
    }

    public static JpmsModule named(String openTo, List<Mapping> addOpens, List<Mapping> addExports) {
        return new JpmsModule(openTo, addOpens, addExports);
    }

    /**
     * Returns the --add-opens=...=ALL-UNNAMED styled arguments for each add-opens mapping. If a mapping does not match
     * on the source-module for a package, it is omitted from the output. This warning log can be enabled by
     * using FINE-level logging for "JPMSModuleUtilities".
     *
     * @return the JVM arguments for the add-opens mappings
     */
    public Set<String> openToJvmArgs() {
        return toJvmArgs(OPEN_PREFIX, moduleName, addOpens);
    }

    /**
     * Returns the --add-exports=...=ALL-UNNAMED styled arguments for each add-exports mapping. If a mapping does not match
     * on the source-module for a package, it is omitted from the output. This warning log can be enabled by
     * using FINE-level logging for "JPMSModuleUtilities".
     *
     * @return the JVM arguments for the add-exports mappings
     */
    public Set<String> exportToJvmArgs() {
        return toJvmArgs(EXPORT_PREFIX, moduleName, addExports);
    }

    /**
     * Returns arguments of the form "{prefix}{sourceModule}/{package}={moduleName}".
     *
     * @param prefix the argument prefix, such as --add-opens=
     * @param moduleName the module the packages are opened or exported to
     * @param moduleMapping the source modules and their packages
     * @return the JVM arguments for every package its source module contains
     */
    private static Set<String> toJvmArgs(String prefix, String moduleName, List<Mapping> moduleMapping) {
        // A set, so a package listed twice across mappings yields one argument only.
        Set<String> arguments = new HashSet<>();

        for (Mapping mapping : moduleMapping) {
            for (String pkg : mapping.packages) {
                // Packages missing from their source module are dropped, since naming one on the
                // command line would not take effect; an empty package list adds nothing.
                if (JpmsModuleUtilities.moduleHasPackage(mapping.sourceModule, pkg)) {
                    // For example, source module java.base, package java.lang and target
                    // ALL-UNNAMED give "--add-opens=java.base/java.lang=ALL-UNNAMED".
                    arguments.add(prefix + mapping.sourceModule + "/" + pkg + "=" + moduleName);
                } else {
                    LOGGER.log(Level.FINE, String.format("module %s does not contain package %s", mapping.sourceModule, pkg));
                }
            }
        }
        return arguments;
    }

    public static class Mapping {

        /**
         * The name of the module whose packages to add opens to.
         */
        public final String sourceModule;

        /**
         * The list of packages to add opens to.
         */
        public final List<String> packages;

        private Mapping(String sourceModule, List<String> packages) {
            this.sourceModule = sourceModule;
            // Exposed as an unmodifiable view over the caller's list, so outside code cannot
            // change it through this field.
            this.packages = Collections.unmodifiableList(packages);
        }

        public static Mapping of(String sourceModule, List<String> packages) {
            return new Mapping(sourceModule, packages);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Mapping that = (Mapping) o;
            return Objects.equals(sourceModule, that.sourceModule) &&
                    Objects.equals(packages, that.packages);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sourceModule, packages);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JpmsModule that = (JpmsModule) o;
        return Objects.equals(moduleName, that.moduleName) &&
                Objects.equals(addOpens, that.addOpens) &&
                Objects.equals(addExports, that.addExports);
    }

    @Override
    public int hashCode() {
        return Objects.hash(moduleName, addOpens, addExports);
    }
}
