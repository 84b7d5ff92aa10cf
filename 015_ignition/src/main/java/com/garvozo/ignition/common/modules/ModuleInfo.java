/*
 * Describes a module: its identity, vendor, versions, licensing flags, jars, exports, required
 * libraries, hooks and the dependencies it has on other modules. Instances come only from a
 * Builder. The Builder checks the id and name, fills in an empty dependency list and starts a
 * trial license state. Nested types describe jars with optional OS and architecture limits,
 * required libraries, and dependencies with a scope bitmask and an optional minimum version.
 * getDependencies(scope) feeds ModuleDependencyGraph, which sortDependencyOrder uses to order
 * modules, and toXML writes the descriptor out as a single-module XML document. Equality uses only
 * the id, name, vendor id and version, so modules that differ in other fields count as one in hash
 * lookups and as graph vertices.
 */
package com.garvozo.ignition.common.modules;

import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.licensing.TrialLicenseState;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.util.Platform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jspecify.annotations.NonNull;

/**
 * Contains information about a module without needing to load the jars
 */
public class ModuleInfo implements Serializable {
    /**
     * Changing this value makes serialized instances written under the old value unreadable.
     */
    private static final long serialVersionUID = 2L;

    private String id;
    private String name;
    private String description;
    private int vendorId;
    private String vendorName;
    private String vendorContactInfo;
    private String licenseFile;
    private String docRoot;
    private Version version;
    private Version requiredIgnitionVersion;
    private int requiredFrameworkVersion;
    private volatile boolean free = false; //concurrent read/write access can occur
    private volatile boolean makerEditionCompatible = false; //concurrent read/write access can occur
    private boolean selfSigned = false;
    private LicenseState licenseState;
    /**
     * Keys are scope values, and toXML writes one hook element for each key.
     */
    private Map<Integer, String> hooks = new HashMap<>();
    /**
     * Stays null until the builder sets it. getDependencies hides the null from callers.
     */
    private List<ModuleDependency> dependencies;
    private List<JarInfo> jars = new ArrayList<>();
    private List<JarInfo> exports = new ArrayList<>();
    private List<LibraryInfo> libsRequired = new ArrayList<>();

    /**
     * Not set by the builder. It is assigned afterwards and written into the XML.
     */
    private long crc;
    private String installPath;

    /**
     * Builder class used to create a new {@link ModuleInfo}
     */
    public static class Builder {
        /**
         * The builder fills this one instance, and build returns that same object. Setter calls
         * made after build therefore change the object already returned.
         */
        ModuleInfo info = new ModuleInfo();

        public Builder setId(String id) {
            info.id = id;
            return this;
        }

        public Builder setName(String name) {
            info.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            info.description = description;
            return this;
        }

        public Builder setVendor(int id, String name, String contactInfo) {
            info.vendorId = id;
            info.vendorName = name;
            info.vendorContactInfo = contactInfo;
            return this;
        }

        public Builder setLicenseFile(String licenseFilename) {
            info.licenseFile = licenseFilename;
            return this;
        }

        public Builder setDocumentationRoot(String docRootFilename) {
            info.docRoot = docRootFilename;
            return this;
        }

        public Builder setVersion(Version version) {
            info.version = version;
            return this;
        }

        public Builder setRequiredIgnitionVersion(Version requiredIgnitionVersion) {
            info.requiredIgnitionVersion = requiredIgnitionVersion;
            return this;
        }

        public Builder setRequiredFrameworkVersion(int requiredFrameworkVersion) {
            info.requiredFrameworkVersion = requiredFrameworkVersion;
            return this;
        }

        public Builder setFree(boolean free) {
            info.free = free;
            return this;
        }

        public Builder setSelfSigned(boolean selfSigned) {
            info.selfSigned = selfSigned;
            return this;
        }

        /**
         * Unlike setDependencies, the map is stored as given, so later changes made by the caller
         * show through.
         */
        public Builder setHooks(Map<Integer, String> hooks) {
            info.hooks = hooks;
            return this;
        }

        public Builder setDependencies(List<ModuleDependency> dependencies) {
            // Copying keeps the caller's list separate and lets addDependency append even when the
            // caller passed an unmodifiable list.
            info.dependencies = new ArrayList<>(dependencies);
            return this;
        }

        public Builder addDependency(ModuleDependency dependency) {
            // The list is created on demand, so dependencies can be added without calling
            // setDependencies first. A later setDependencies call replaces anything added here.
            if (info.dependencies == null) {
                info.dependencies = new ArrayList<>();
            }

            info.dependencies.add(dependency);
            return this;
        }

        public Builder setJars(List<JarInfo> jars) {
            info.jars = jars;
            return this;
        }

        public Builder setExports(List<JarInfo> exports) {
            info.exports = exports;
            return this;
        }

        public Builder setRequire(@NonNull List<LibraryInfo> require) {
            info.libsRequired = require;
            return this;
        }

        /**
         * Validate the state and return the fully constructed object.
         * Throws if a required field is missing or invalid, otherwise
         * returns the {@link ModuleInfo} object.
         */
        public ModuleInfo build() {
            // isBlank rejects null, empty and whitespace-only ids. This keeps the graph's id map
            // and toString meaningful.
            if (StringUtils.isBlank(info.id)) {
                throw new IllegalArgumentException("Module id must not be empty");
            }

            if (StringUtils.isBlank(info.name)) {
                throw new IllegalArgumentException("Module name must not be empty");
            }

            // Guarantees that built instances hold a non-null dependency list.
            if (info.dependencies == null) {
                info.dependencies = Collections.emptyList();
            }

            // Every built module starts with a trial license state stamped with the build time.
            // This replaces any state set earlier on the instance.
            info.setLicenseState(new TrialLicenseState(true, new Date()));

            return info;
        }
    }

    /**
     * Create a new {@link ModuleInfo} via {@link Builder}.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Private, so instances can only be made through the Builder.
     */
    private ModuleInfo() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getVendorId() {
        return vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getVendorContactInfo() {
        return vendorContactInfo;
    }

    public void setVendorInfo(int vendorId, String vendorName, String vendorContactInfo) {
        this.vendorId = vendorId;
        this.vendorName = vendorName;
        this.vendorContactInfo = vendorContactInfo;
    }

    public String getLicenseFile() {
        return licenseFile;
    }

    public String getDocumentationRoot() {
        return docRoot;
    }

    public Version getVersion() {
        return version;
    }

    public Version getRequiredIgnitionVersion() {
        return requiredIgnitionVersion;
    }

    public int getRequiredFrameworkVersion() {
        return requiredFrameworkVersion;
    }

    public Map<Integer, String> getHooks() {
        return hooks;
    }

    public List<JarInfo> getJars() {
        return jars;
    }

    public List<JarInfo> getExports() {
        return exports;
    }

    public List<LibraryInfo> getLibsRequired() {
        return libsRequired;
    }

    /**
     * Never returns null, so callers such as getDependencies(scope) and toXML can iterate without
     * checks.
     */
    public @NonNull List<ModuleDependency> getDependencies() {
        if (dependencies == null) {
            return Collections.emptyList();
        } else {
            return dependencies;
        }
    }

    /**
     * A dependency is kept only if every bit of the requested scope is set in its own scope. For
     * example, a dependency scope of 0b011 passes a request of 0b001, since 0b011 & 0b001 equals
     * 0b001, but fails a request of 0b101. A request of 0 keeps every dependency.
     */
    public @NonNull List<ModuleDependency> getDependencies(int scope) {
        return getDependencies().stream()
                .filter(dep -> ((dep.getScope() & scope) == scope))
                .collect(Collectors.toList());
    }

    public boolean isFree() {
        return free;
    }

    public boolean isSelfSigned() {
        return selfSigned;
    }

    /**
     * These setters only turn the flag on. No method shown turns it off again.
     */
    public void setFree() {
        this.free = true;
    }

    public boolean isMakerEditionCompatible() {
        return makerEditionCompatible;
    }

    public void setMakerEditionCompatible() {
        this.makerEditionCompatible = true;
    }

    public void setSelfSigned() {
        this.selfSigned = true;
    }

    /**
     * A free module is never in trial. Otherwise a missing license state counts as trial, as does
     * a state whose mode is Trial.
     */
    public boolean isTrialMode() {
        return !isFree() && (getLicenseState() == null || getLicenseState().getLicenseMode() == LicenseMode.Trial);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ModuleInfo that = (ModuleInfo) o;

        // Compares the same four fields that hashCode uses, keeping the two consistent.
        // Dependencies, jars and license state play no part.
        return new EqualsBuilder().append(vendorId, that.vendorId)
                .append(id, that.id)
                .append(name, that.name)
                .append(version, that.version)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires both seeds to be odd.
        return new HashCodeBuilder(17, 37).append(id)
                .append(name)
                .append(vendorId)
                .append(version)
                .toHashCode();
    }


    /**
     * A library required by the module, with the scope it is needed in. The constructor is
     * package-private.
     */
    public static class LibraryInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        int scope;
        String name;

        LibraryInfo(String name, int scope) {
            this.name = name;
            this.scope = scope;
        }

        public int getScope() {
            return scope;
        }

        public void setScope(int scope) {
            this.scope = scope;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }


    /**
     * Keeps track of whether the exported jar is native or not
     */
    public static class JarInfo implements Serializable {
        int scope;
        String path;
        /**
         * An empty set means the jar has no OS restriction. The same holds for requiredArch.
         */
        Set<Platform.OperatingSystem> requiredOS;
        Set<Platform.Architecture> requiredArch;

        public JarInfo(int scope, String path) {
            this(scope, path, null, null);
        }

        /**
         * Each comma-separated token is turned into an enum value by fromString. A null or blank
         * string leaves the set empty, meaning no restriction.
         */
        public JarInfo(int scope, String path, String requiredOS, String requiredArch) {
            this.scope = scope;
            this.path = path;
            this.requiredOS = new HashSet<>();
            this.requiredArch = new HashSet<>();

            if (StringUtils.isNotBlank(requiredOS)) {
                String[] requiredOSlist = requiredOS.split(",");
                for (String os : requiredOSlist) {
                    this.requiredOS.add(Platform.OperatingSystem.fromString(os));
                }
            }

            if (StringUtils.isNotBlank(requiredArch)) {
                String[] requiredArchList = requiredArch.split(",");
                for (String arch : requiredArchList) {
                    this.requiredArch.add(Platform.Architecture.fromString(arch));
                }
            }
        }


        public int getScope() {
            return scope;
        }

        public String getPath() {
            return path;
        }

        /**
         * Values are joined in HashSet iteration order, which may differ from the input order. An
         * empty set gives an empty string, which toXML treats as absent.
         */
        public String getRequiredOS() {
            StringBuilder sb = new StringBuilder();
            for (Iterator<Platform.OperatingSystem> itr = requiredOS.iterator(); itr.hasNext() ; ) {
                sb.append(itr.next());
                if (itr.hasNext()) {
                    sb.append(",");
                }
            }
            return sb.toString();
        }

        public String getRequiredArch() {
            StringBuilder sb = new StringBuilder();
            for (Iterator<Platform.Architecture> itr = requiredArch.iterator(); itr.hasNext() ; ) {
                sb.append(itr.next());
                if (itr.hasNext()) {
                    sb.append(",");
                }
            }
            return sb.toString();
        }

        /**
         * With no OS listed, every OS matches.
         */
        public boolean isRequiredOS(Platform.OperatingSystem os) {
            if (requiredOS.isEmpty()) {
                return true;
            } else {
                return requiredOS.contains(os);
            }
        }

        public boolean isRequiredArchitecture(Platform.Architecture arch) {
            if (requiredArch.isEmpty()) {
                return true;
            } else {
                return requiredArch.contains(arch);
            }
        }


        /**
         * A jar counts as native as soon as it has an OS or an architecture restriction.
         */
        public boolean isNativeLib() {
            return !requiredOS.isEmpty() || !requiredArch.isEmpty();
        }

    }

    public LicenseState getLicenseState() {
        return licenseState;
    }

    public void setLicenseState(LicenseState newState) {
        this.licenseState = newState;
    }

    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    @Override
    public String toString() {
        // Returns the id, so graph and cycle messages show modules by id.
        return getId();
    }

    /**
     * Poor-man's XML encoding. Generates an XML representation of this ModuleInfo object.
     *
     * @return a String containing the XML
     */
    public String toXML() {
        StringBuilder buffer = new StringBuilder();
        String nl = "\n";

        // Writes a modules root that holds exactly one module element.
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append(nl);
        buffer.append("<modules>")
                .append(nl);
        buffer.append("\t<module>")
                .append(nl);
        buffer.append("\t\t<id>")
                .append(getId())
                .append("</id>")
                .append(nl);
        buffer.append("\t\t<name>")
                .append(getName())
                .append("</name>")
                .append(nl);
        // A null description or license file is written as the text null, because StringBuilder
        // appends null references that way.
        buffer.append("\t\t<description>")
                .append(getDescription())
                .append("</description>")
                .append(nl);
        buffer.append("\t\t<crc>")
                .append(getCrc())
                .append("</crc>")
                .append(nl);
        buffer.append("\t\t<version>");
        Version version = getVersion();
        // The module version uses the parseable form, while the required Ignition version and the
        // dependency versions below use the basic form.
        if (version == null) {
            buffer.append("Unknown");
        } else {
            buffer.append(version.toParseableString());
        }

        buffer.append("</version>").append(nl);
        buffer.append("\t\t<requiredignitionversion>");
        Version reqIAVersion = getRequiredIgnitionVersion();
        if (reqIAVersion == null) {
            buffer.append("Unknown");
        } else {
            buffer.append(reqIAVersion.getBasicString());
        }

        buffer.append("</requiredignitionversion>").append(nl);
        buffer.append("\t\t<requiredframeworkversion>")
                .append(getRequiredFrameworkVersion())
                .append("</requiredframeworkversion>")
                .append(nl);
        buffer.append("\t\t<license>")
                .append(getLicenseFile())
                .append("</license>")
                .append(nl);
        String docRoot = getDocumentationRoot();
        // Optional elements are left out entirely when their value is absent.
        if (docRoot != null) {
            buffer.append("\t\t<documentation>")
                    .append(docRoot)
                    .append("</documentation>")
                    .append(nl);
        }

        int vendorId = getVendorId();
        // Only positive vendor ids are written, so the default of 0 is omitted.
        if (vendorId > 0) {
            buffer.append("\t\t<vendorId>")
                    .append(vendorId)
                    .append("</vendorId>")
                    .append(nl);
        }

        String vendorName = getVendorName();
        if (vendorName != null && !vendorName.isEmpty()) {
            buffer.append("\t\t<vendorName>")
                    .append(vendorName)
                    .append("</vendorName>")
                    .append(nl);
        }

        String vendorContactInfo = getVendorContactInfo();
        if (vendorContactInfo != null && !vendorContactInfo.isEmpty()) {
            buffer.append("\t\t<vendorContactInfo>")
                    .append(vendorContactInfo)
                    .append("</vendorContactInfo>")
                    .append(nl);
        }

        buffer.append("\t\t<selfsigned>")
                .append(isSelfSigned() ? "true" : "false")
                .append("</selfsigned>")
                .append(nl);

        //write out dependencies
        for (ModuleDependency md : getDependencies()) {
            // Each dependency's scope bitmask becomes a scope code. Its required flag is not
            // written.
            buffer.append("\t\t<depends scope=\"")
                    .append(ApplicationScope.toCode(md.getScope()))
                    .append("\"");

            Version depVersion = md.getVersion();
            if (depVersion != null) {
                buffer.append(" version=\"")
                    .append(depVersion.getBasicString())
                    .append("\"");
            }
            buffer.append(">")
                    .append(md.getModuleId())
                    .append("</depends>")
                    .append(nl);
        }

        //write out jars
        for (JarInfo theJar : getJars()) {
            buffer.append("\t\t<jar scope=\"")
                    .append(ApplicationScope.toCode(theJar.getScope()))
                    .append("\"");
            String os = theJar.getRequiredOS();
            String arch = theJar.getRequiredArch();
            // OS and architecture lists are lowercased before being written.
            if (os != null && !os.isEmpty()) {
                buffer.append(" os=\"")
                        .append(os.toLowerCase())
                        .append("\"");
            }
            if (arch != null && !arch.isEmpty()) {
                buffer.append(" arch=\"")
                        .append(arch.toLowerCase())
                    .append("\"");
            }
            buffer.append(">")
                    .append(theJar.getPath())
                    .append("</jar>")
                    .append(nl);
        }

        //write out libs required
        for (LibraryInfo require : getLibsRequired()) {
            buffer.append("\t\t<require scope=\"")
                    .append(ApplicationScope.toCode(require.getScope()))
                    .append("\">")
                    .append(require.getName())
                    .append("</require>")
                    .append(nl);
        }

        //Write out hook information
        Collection<Integer> hooks = getHooks()
                .keySet();
        // Hooks are written in the map's key iteration order.
        for (Integer hook : hooks) {
            buffer.append("\t\t<hook scope=\"")
                    .append(ApplicationScope.toCode(hook))
                    .append("\">")
                    .append(getHooks()
                            .get(hook))
                    .append("</hook>")
                    .append(nl);
        } //end hooks loop

        //Write out export information
        for (JarInfo export : getExports()) {
            buffer.append("\t\t<export scope=\"")
                    .append(ApplicationScope.toCode(export.getScope()))
                    .append("\"");

            // loadNative is not stored. It is derived from whether the export has OS or
            // architecture restrictions.
            String isNative = export.isNativeLib() ? "true" : "false";
            buffer.append(" loadNative=\"")
                    .append(isNative)
                    .append("\"")
                    .append(">")
                    .append(export.getPath())
                    .append("</export>")
                    .append(nl);
        }
        buffer.append("\t</module>\n");
        buffer.append("</modules>");
        return buffer.toString();
    }


    /**
     * Orders modules so that each dependency comes before its dependents. For example, if B
     * depends on A, the result is [A, B], or [B, A] when reverse is set. Missing dependencies and
     * version shortfalls do not fail here; those modules are still listed, just without that
     * ordering edge.
     */
    public static List<ModuleInfo> sortDependencyOrder(List<ModuleInfo> list, int scope, boolean reverse)
            throws DependencyCycleException {
        if (list.isEmpty()) {
            // An empty input is returned as the same list, without building a graph. Any other
            // input yields a new list.
            return list;
        }

        ModuleDependencyGraph graph = new ModuleDependencyGraph(list, scope);
        List<ModuleInfo> ret = graph.getInTopologicalOrder();
        if (reverse) {
            Collections.reverse(ret);
        }
        return ret;
    }

    /**
     * A dependency on another module by id, limited to a scope bitmask, with an optional minimum
     * version and a required flag.
     */
    public static class ModuleDependency implements Serializable {

        private final int scope;
        private final String moduleId;
        private final Version version;
        private final boolean required;

        /**
         * Package-private, so dependencies are created only within this package.
         */
        ModuleDependency(int scope, String moduleId, Version version, boolean required) {
            this.scope = scope;
            this.moduleId = moduleId;
            this.version = version;
            this.required = required;
        }

        public int getScope() {
            return scope;
        }

        public String getModuleId() {
            return moduleId;
        }

        public Version getVersion() {
            return version;
        }

        public boolean isRequired() { return required; }

        /**
         * The required flag is ignored, so a required and an optional dependency with the same
         * scope, id and version count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ModuleDependency that = (ModuleDependency) o;
            return scope == that.scope &&
                    Objects.equals(moduleId, that.moduleId) &&
                    Objects.equals(version, that.version);
        }

        @Override
        public int hashCode() {
            return Objects.hash(scope, moduleId, version);
        }

        @Override
        public String toString() {
            // The version is shown only when one is set.
            if (version != null) {
                return String.format("ModuleDependency[moduleId=\"%s\", version=\"%s\"]", moduleId, version);
            } else {
                return String.format("ModuleDependency[moduleId=\"%s\"]", moduleId);
            }
        }
    }
}
