/*
 * Describes one module for the rest of the program: its id, name, vendor, versions, license file,
 * documentation root, dependencies, jars, exports, library requirements and hooks. Modules are
 * built through Builder, which checks the id and name and stamps a fresh trial license state; a
 * few public setters then adjust flags, license state, crc and install path.
 * getDependencies(scope) is what ModuleDependencyGraph reads to build edges, and
 * sortDependencyOrder wraps that graph to order a list of modules. toXML writes the metadata out
 * as a descriptor document. Nested JarInfo parses comma-separated OS and architecture
 * restrictions, while LibraryInfo and ModuleDependency carry plain values.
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

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The constructor is private, so instances come only from newBuilder; fields are filled by the
 * builder and afterwards by the few public setters below.
 */
public class ModuleInfo implements Serializable {
    /**
     * Changing this value makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 2L;

    private String id; // unique identifier
    private String name; // human readable name
    private String description; // description of the module and its purpose
    /**
     * toXML writes this only when it is greater than 0.
     */
    private int vendorId;
    private String vendorName;
    private String vendorContactInfo;

    private String licenseFile;
    private String docRoot;

    // Versioning
    private Version version; // version of this module
    private Version requiredIgnitionVersion; // version of the platform that is required by this module
    private int requiredFrameworkVersion; // version of the framework that is required by this module

    /**
     * Volatile because these flags are set through setters that may run on another thread after
     * construction.
     */
    private volatile boolean free = false;
    private volatile boolean makerEditionCompatible = false;
    private boolean selfSigned = false;

    /**
     * build always sets a trial state here; isTrialMode reads a null value as trial.
     */
    private LicenseState licenseState;

    /**
     * Keys are passed to ApplicationScope.toCode as scopes when toXML writes one hook element per
     * entry.
     */
    private Map<Integer, String> hooks = new HashMap<>();

    /**
     * Stays null until setDependencies, addDependency or build assigns it; getDependencies hides
     * the null from callers.
     */
    private List<ModuleDependency> dependencies;

    /**
     * These start as empty lists; the builder setters replace them with the caller's lists as
     * given, without copying.
     */
    private List<JarInfo> jars = new ArrayList<>();
    private List<JarInfo> exports = new ArrayList<>();
    private List<LibraryInfo> libsRequired = new ArrayList<>();

    /**
     * Only stored and written by toXML; it takes no part in equals or hashCode.
     */
    private long crc;

    private String installPath;

    /**
     * Holds one ModuleInfo that every setter writes directly. build returns that same instance, so
     * setters called after build still change the returned module, and a second build returns it
     * again with a new trial license state.
     */
    public static class Builder {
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

        public Builder setSelfSigned(boolean selfSigned) {
            info.selfSigned = selfSigned;
            return this;
        }

        /**
         * The map is stored as given, not copied, so later changes to the caller's map show up in
         * getHooks and toXML.
         */
        public Builder setHooks(Map<Integer, String> hooks) {
            info.hooks = hooks;
            return this;
        }

        public Builder setDependencies(List<ModuleDependency> dependencies) {
            // Copies the list, so later changes to the caller's list do not affect this module.
            info.dependencies = new ArrayList<>(dependencies);
            return this;
        }

        /**
         * Appends to whatever list setDependencies made, so set and added dependencies combine in
         * call order; a later setDependencies call replaces them all.
         */
        public Builder addDependency(ModuleDependency dependency) {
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

        /**
         * toXML iterates this list without a null check, which is what the non-null annotation
         * guards.
         */
        public Builder setRequire(@Nonnull List<LibraryInfo> require) {
            info.libsRequired = require;
            return this;
        }

        /**
         * StringUtils.isBlank rejects null, empty and whitespace-only values, so an id of "  "
         * fails here with IllegalArgumentException. All other fields keep whatever the setters
         * left, including nulls.
         */
        public ModuleInfo build() {
            if (StringUtils.isBlank(info.id)) {
                throw new IllegalArgumentException("Module id must not be empty");
            }
            if (StringUtils.isBlank(info.name)) {
                throw new IllegalArgumentException("Module name must not be empty");
            }
            // Makes dependencies non-null after build. The fallback list is immutable, so
            // addDependency must not be called on it after build.
            if (info.dependencies == null) {
                info.dependencies = Collections.emptyList();
            }

            // Every built module starts with a trial license state stamped with the current time.
            info.setLicenseState(new TrialLicenseState(true, new Date()));
            return info;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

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

    /**
     * Same effect as Builder.setVendor but on a built module. vendorId is part of equals and
     * hashCode, so changing it while the module sits in a hash-based collection or the dependency
     * graph breaks lookups of that module.
     */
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
     * @return The list of dependencies, or an empty list if none are set.
     */
    @Nonnull
    public List<ModuleDependency> getDependencies() {
        if (dependencies == null) {
            return Collections.emptyList();
        }
        else {
            return dependencies;
        }
    }

    /**
     * With scope 0 every dependency matches, because any value ANDed with 0 equals 0. The result
     * is a new list on each call.
     */
    @Nonnull
    public List<ModuleDependency> getDependencies(int scope) {
        // A dependency matches only when its scope contains all the requested bits. For example, a
        // dependency of scope 3 matches a request for 1, but one of scope 1 does not match a
        // request for 3.
        return getDependencies().stream().filter((dep) -> (dep.getScope() & scope) == scope).collect(Collectors.toList());
    }

    public boolean isFree() {
        return free;
    }

    public boolean isSelfSigned() {
        return selfSigned;
    }

    /**
     * One-way: no method clears this flag, and the same holds for makerEditionCompatible and the
     * setSelfSigned below.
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

    /**
     * Unlike Builder.setSelfSigned, which takes a value, this can only turn the flag on.
     */
    public void setSelfSigned() {
        this.selfSigned = true;
    }

    public boolean isTrialMode() {
        // A free module is never in trial mode. A non-free module with no license state counts as
        // trial.
        return !this.isFree() && (this.getLicenseState() == null || this.getLicenseState().getLicenseMode() == LicenseMode.Trial);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ModuleInfo that = (ModuleInfo) o;

        // Identity is vendor, id, name and version only. This must stay consistent with hashCode,
        // because the dependency graph keys its vertices on these values.
        return new EqualsBuilder()
            .append(vendorId, that.vendorId)
            .append(id, that.id)
            .append(name, that.name)
            .append(version, that.version)
            .isEquals();
    }

    /**
     * Uses the same four fields as equals. Crc, license state, dependencies and paths are left
     * out, so two modules differing only there are equal and hash alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .append(id)
            .append(name)
            .append(vendorId)
            .append(version)
            .toHashCode();
    }

    /**
     * Pairs a library name with a scope bitmask; toXML writes each one as a require element. The
     * constructor is package-private, so instances are made within this package.
     */
    public static class LibraryInfo implements Serializable {
        private static final long serialVersionUID = 1;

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
     * Describes one jar path with a scope bitmask and optional OS and architecture restrictions.
     * Both restriction sets are never null after construction.
     */
    public static class JarInfo implements Serializable {
        int scope;
        String path;
        Set<Platform.OperatingSystem> requiredOS;
        Set<Platform.Architecture> requiredArch;

        public JarInfo(int scope, String path) {
            // Passing null for both means no OS or architecture restriction.
            this(scope, path, null, null);
        }

        /**
         * Both sets are created empty before any parsing, so blank or null restriction strings
         * leave them empty rather than null. A value such as "a,b" splits into two strings, each
         * converted by fromString; equal results collapse into one set entry.
         */
        public JarInfo(int scope, String path, String requiredOS, String requiredArch) {
            this.scope = scope;
            this.path = path;
            this.requiredOS = new HashSet<>();
            this.requiredArch = new HashSet<>();

            if (StringUtils.isNotBlank(requiredOS)) {
                // Accepts a comma-separated list. Entries are not trimmed before fromString is
                // called.
                String[] requiredOSlist = requiredOS.split(",");
                for (String os : requiredOSlist) {
                    this.requiredOS.add(Platform.OperatingSystem.fromString(os));
                }
            }

            // Parsed the same way as the OS list, with the same lack of trimming.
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
         * Returns an empty string when there is no restriction. The order follows the set's
         * iteration, so it is not stable.
         */
        public String getRequiredOS() {
            // With two entries the loop writes the first, a comma, then the second; the hasNext
            // check after each append keeps a trailing comma out.
            StringBuilder sb = new StringBuilder();

            Iterator<Platform.OperatingSystem> itr = requiredOS.iterator();
            while (itr.hasNext()) {
                sb.append(itr.next().toString());
                if (itr.hasNext()) {
                    sb.append(",");
                }
            }
            return sb.toString();
        }

        /**
         * Joins the same way as getRequiredOS and returns an empty string when unrestricted.
         */
        public String getRequiredArch() {
            StringBuilder sb = new StringBuilder();

            Iterator<Platform.Architecture> itr = requiredArch.iterator();
            while (itr.hasNext()) {
                sb.append(itr.next().toString());
                if (itr.hasNext()) {
                    sb.append(",");
                }
            }
            return sb.toString();
        }

        public boolean isRequiredOS(Platform.OperatingSystem os) {
            // An empty set means the jar applies to every OS. The same rule holds for architecture
            // below.
            if (requiredOS.isEmpty()) {
                return true;
            }
            return requiredOS.contains(os);
        }

        public boolean isRequiredArchitecture(Platform.Architecture arch) {
            if (requiredArch.isEmpty()) {
                return true;
            }
            return requiredArch.contains(arch);
        }

        public boolean isNativeLib() {
            // A jar is treated as native when it is restricted by OS or by architecture.
            return (!requiredOS.isEmpty() || !requiredArch.isEmpty());
        }
    }

    public LicenseState getLicenseState() {
        return licenseState;
    }

    /**
     * Replaces the trial state that build set; isTrialMode reads whatever is stored here.
     */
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

    /**
     * Returns only the id, so logging a module or a list of modules shows ids.
     */
    @Override
    public String toString() {
        return this.getId();
    }

    /**
     * Values are written without XML escaping. Null text fields are written out as the word
     * "null", except documentation and the vendor fields, which are omitted when absent.
     */
    public String toXML() {
        StringBuilder buffer = new StringBuilder();
        String nl = "\n";

        // The single module is wrapped in a modules root element, giving one descriptor per call.
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buffer.append(nl);
        buffer.append("<modules>");
        buffer.append(nl);
        buffer.append("\t<module>");
        buffer.append(nl);
        buffer.append("\t\t<id>");
        buffer.append(this.getId());
        buffer.append("</id>");
        buffer.append(nl);
        buffer.append("\t\t<name>");
        buffer.append(this.getName());
        buffer.append("</name>");
        buffer.append(nl);
        buffer.append("\t\t<description>");
        buffer.append(this.getDescription());
        buffer.append("</description>");
        buffer.append(nl);
        buffer.append("\t\t<crc>");
        buffer.append(this.getCrc());
        buffer.append("</crc>");
        buffer.append(nl);
        buffer.append("\t\t<version>");
        Version version = this.getVersion();
        // A missing module version writes the text Unknown. The module version uses
        // toParseableString, while the required platform version and dependency versions below use
        // getBasicString.
        if (version == null) buffer.append("Unknown");
        else buffer.append(version.toParseableString());
        buffer.append("</version>");
        buffer.append(nl);
        buffer.append("\t\t<requiredignitionversion>");
        Version reqIAVersion = this.getRequiredIgnitionVersion();
        if (reqIAVersion == null) buffer.append("Unknown");
        else buffer.append(reqIAVersion.getBasicString());
        buffer.append("</requiredignitionversion>");
        buffer.append(nl);
        buffer.append("\t\t<requiredframeworkversion>");
        // Written as a plain int, which is 0 when the builder never set it.
        buffer.append(this.getRequiredFrameworkVersion());
        buffer.append("</requiredframeworkversion>");
        buffer.append(nl);
        buffer.append("\t\t<license>");
        buffer.append(this.getLicenseFile());
        buffer.append("</license>");
        buffer.append(nl);

        String docRoot = this.getDocumentationRoot();
        if (docRoot != null) {
            buffer.append("\t\t<documentation>");
            buffer.append(docRoot);
            buffer.append("</documentation>");
            buffer.append(nl);
        }

        int vendorId = this.getVendorId();
        // Vendor ids of 0 or less are left out of the output.
        if (vendorId > 0) {
            buffer.append("\t\t<vendorId>");
            buffer.append(vendorId);
            buffer.append("</vendorId>");
            buffer.append(nl);
        }

        String vendorName = this.getVendorName();
        // Empty vendor strings are skipped as well as null ones, so the element never appears with
        // no content.
        if (vendorName != null && vendorName.length() > 0) {
            buffer.append("\t\t<vendorName>");
            buffer.append(vendorName);
            buffer.append("</vendorName>");
            buffer.append(nl);
        }

        String vendorContactInfo = this.getVendorContactInfo();
        if (vendorContactInfo != null && vendorContactInfo.length() > 0) {
            buffer.append("\t\t<vendorContactInfo>");
            buffer.append(vendorContactInfo);
            buffer.append("</vendorContactInfo>");
            buffer.append(nl);
        }

        buffer.append("\t\t<selfsigned>");
        buffer.append(this.isSelfSigned() ? "true" : "false");
        buffer.append("</selfsigned>");
        buffer.append(nl);

        // List the dependencies
        for (ModuleDependency md : this.getDependencies()) {
            // Each dependency becomes a depends element with its scope code; the version attribute
            // appears only when a minimum version is set.
            buffer.append("\t\t<depends scope=\"");
            buffer.append(ApplicationScope.toCode(md.getScope()));
            buffer.append("\"");
            Version depVersion = md.getVersion();
            if (depVersion != null) {
                buffer.append(" version=\"");
                buffer.append(depVersion.getBasicString());
                buffer.append("\"");

            }
            buffer.append(">");
            buffer.append(md.getModuleId());
            buffer.append("</depends>");
            buffer.append(nl);
        }

        // List the jars
        for (JarInfo theJar : this.getJars()) {
            buffer.append("\t\t<jar scope=\"");
            buffer.append(ApplicationScope.toCode(theJar.getScope()));
            buffer.append("\"");

            // getRequiredOS and getRequiredArch return empty strings for unrestricted jars, which
            // leaves these attributes out; present values are lowercased.
            String os = theJar.getRequiredOS();
            String arch = theJar.getRequiredArch();
            if (os != null && os.length() > 0) {
                buffer.append(" os=\"");
                buffer.append(os.toLowerCase());
                buffer.append("\"");
            }

            if (arch != null && arch.length() > 0) {
                buffer.append(" arch=\"");
                buffer.append(arch.toLowerCase());
                buffer.append("\"");
            }

            buffer.append(">");

            buffer.append(theJar.getPath());
            buffer.append("</jar>");
            buffer.append(nl);
        }

        // List the library requirements
        for (LibraryInfo require : this.getLibsRequired()) {
            buffer.append("\t\t<require scope=\"");
            buffer.append(ApplicationScope.toCode(require.getScope()));

            buffer.append("\">");
            buffer.append(require.getName());
            buffer.append("</require>");
            buffer.append(nl);
        }

        // Builders that never call setHooks keep the empty map, so no hook elements are written.
        Collection<Integer> hooks = this.getHooks().keySet();
        // Each key's value is looked up again in the map. Element order follows the map's
        // iteration, which for the default HashMap is not a fixed order.
        for (Integer hook : hooks) {
            buffer.append("\t\t<hook scope=\"");
            buffer.append(ApplicationScope.toCode(hook));
            buffer.append("\">");
            buffer.append(this.getHooks().get(hook));
            buffer.append("</hook>");
            buffer.append(nl);
        }

        for (JarInfo export : this.getExports()) {
            buffer.append("\t\t<export scope=\"");
            buffer.append(ApplicationScope.toCode(export.getScope()));
            buffer.append("\"");

            // loadNative is true when the export has any OS or architecture restriction, following
            // isNativeLib.
            String isNative = "false";
            if (export.isNativeLib()) {
                isNative = "true";
            }
            buffer.append(" loadNative=\"");
            buffer.append(isNative);
            buffer.append("\"");

            buffer.append(">");
            buffer.append(export.getPath());
            buffer.append("</export>");
            buffer.append(nl);
        }
        buffer.append("\t</module>\n");
        buffer.append("</modules>");
        return buffer.toString();
    }

    /**
     * Builds a new ModuleDependencyGraph for the given scope and returns its topological order,
     * dependencies first unless reverse is set. Dependencies with an unknown id or too low a
     * version get no edge, so they do not affect the order; a cycle surfaces as
     * DependencyCycleException.
     */
    public static List<ModuleInfo> sortDependencyOrder(List<ModuleInfo> list, int scope, boolean reverse) throws DependencyCycleException {
        // An empty input list is returned as the same instance, not as a copy.
        if (list.isEmpty()) {
            return list;
        }
        else {
            ModuleDependencyGraph graph = new ModuleDependencyGraph(list, scope);
            // getInTopologicalOrder returns a new ArrayList each call, so reversing it in place
            // does not touch the graph.
            List<ModuleInfo> ret = graph.getInTopologicalOrder();
            if (reverse) {
                // A reversed order puts dependents before their dependencies, as needed for
                // shutdown.
                Collections.reverse(ret);
            }
            return ret;
        }
    }

    /**
     * A dependency declaration made of a scope bitmask, a module id and an optional minimum
     * version. It is immutable.
     */
    public static class ModuleDependency implements Serializable {
        private final int scope;
        private final String moduleId;
        private final Version version;

        /**
         * Package-private, so dependencies are created within this package. A null version means
         * no minimum, which the graph accepts without a version check.
         */
        ModuleDependency(int scope, String moduleId, Version version) {
            this.scope = scope;
            this.moduleId = moduleId;
            this.version = version;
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

        /**
         * All three fields count, so the same module id with a different scope or version is a
         * different dependency.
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
            // The version part is left out of the text when there is no minimum version.
            if (version != null) {
                return String.format("ModuleDependency[moduleId=\"%s\", version=\"%s\"]", moduleId, version);
            }
            else {
                return String.format("ModuleDependency[moduleId=\"%s\"]", moduleId);
            }
        }
    }
}
