/*
 * Holds a module's metadata: identity, vendor, version requirements, hook and dependency maps, jar
 * lists and a license state. Instances come only from Builder, which writes fields into one
 * ModuleInfo. On build, it checks the id and name and sets a free or trial license state.
 * sortDependencyOrder builds a directed graph with an edge from each module's dependency for one
 * scope to that module. It throws DependencyCycleException on a cycle and otherwise returns a
 * topological order, optionally reversed.
 */
package com.garvozo.ignition.common.modules;

import com.garvozo.ignition.common.licensing.FreeLicenseState;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.licensing.TrialLicenseState;
import com.garvozo.ignition.common.model.Version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jgrapht.DirectedGraph;
import org.jgrapht.alg.CycleDetector;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.traverse.TopologicalOrderIterator;

/**
 * Represents the metadata and structure of an Ignition module.
 */
public class ModuleInfo implements Serializable {

    private static final long serialVersionUID = 0x1L;

    /**
     * Every setter writes straight into the single ModuleInfo created here, and build returns that
     * same object. Calling setters after build, or calling build twice, therefore changes an
     * instance that was already handed out.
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

        public Builder setFree(boolean free) {
            info.free = free;
            return this;
        }

        /**
         * Stores the caller's map reference as is; getHooks later returns that same map.
         */
        public Builder setHooks(Map<Integer, String> hooks) {
            info.hooks = hooks;
            return this;
        }

        public Builder setDependencies(Map<Integer, ModuleDependency> dependencies) {
            info.dependencies = dependencies;
            return this;
        }

        /**
         * Replaces the default empty list with the caller's list, so passing null makes getJars
         * return null.
         */
        public Builder setJars(List<JarInfo> jars) {
            info.jars = jars;
            return this;
        }

        public Builder setExports(List<JarInfo> exports) {
            info.exports = exports;
            return this;
        }

        /**
         * isBlank rejects null, empty and whitespace-only text, so an id of "  " fails. Each call
         * replaces the license state: a free module gets a FreeLicenseState, and any other module
         * gets a TrialLicenseState created with the current date.
         */
        public ModuleInfo build() {
            if (StringUtils.isBlank(info.id)) {
                throw new IllegalArgumentException("Module id must not be empty");
            }

            if (StringUtils.isBlank(info.name)) {
                throw new IllegalArgumentException("Module name must not be empty");
            }

            if (info.free) {
                info.setLicenseState(new FreeLicenseState());
            } else {
                info.setLicenseState(new TrialLicenseState(true, new Date()));
            }

            return info;
        }
    }

    /**
     * Used as the key in sortDependencyOrder's lookup map and returned by toString.
     */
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
    private boolean free = false;

    private Map<Integer, String> hooks;
    /**
     * Keyed by scope, so a module records at most one dependency per scope. Like hooks, it stays
     * null unless the builder sets it, whereas jars and exports start as empty lists.
     */
    private Map<Integer, ModuleDependency> dependencies;

    private List<JarInfo> jars = new ArrayList<JarInfo>();
    private List<JarInfo> exports = new ArrayList<JarInfo>();
    
    /**
     * Set by Builder.build and replaceable later through setLicenseState.
     */
    private LicenseState licenseState;

    public static Builder newBuilder() {
        return new Builder();
    }

    private ModuleInfo() { }
    
    /**
     * @return the id
     */
    public String getId() {
        return this.id;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the vendorId
     */
    public int getVendorId() {
        return vendorId;
    }

    /**
     * @return the vendorName
     */
    public String getVendorName() {
        return vendorName;
    }

    /**
     * @return the vendorContactInfo
     */
    public String getVendorContactInfo() {
        return vendorContactInfo;
    }

    /**
     * @return the licenseFile
     */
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
    
    public Map<Integer, ModuleDependency> getDependencies() {
        return dependencies;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isTrialMode() {
        // A free module is never in trial mode. Otherwise, a missing license state counts as
        // trial, as does a state whose mode is LicenseMode.Trial.
        return !isFree() && (getLicenseState() == null || getLicenseState().getLicenseMode() == LicenseMode.Trial);
    }

    /**
     * Pairs an integer scope with a path. Its only constructor does not set the deprecated native
     * library fields, so they keep false and null unless assigned elsewhere.
     */
    public static class JarInfo implements Serializable {
        int scope;
        String path;
        @Deprecated
        boolean nativeLib;
        @Deprecated
        String nativeLibOS;
        @Deprecated
        String nativeLibArch;
        
        public JarInfo(int scope, String path) {
            this.scope = scope;
            this.path = path;
        }

        public int getScope() {
            return scope;
        }

        public String getPath() {
            return path;
        }

        @Deprecated
        public boolean isNativeLib() {
            return nativeLib;
        }
        
        @Deprecated
        public String getNativeLibOS() {
            return nativeLibOS;
        }
        
        @Deprecated
        public String getNativeLibArch() {
            return nativeLibArch;
        }
    }

    /**
     * Names a required module and an optional version. Equality and hashing use both fields, and a
     * null version equals only another null version.
     */
    public static class ModuleDependency implements Serializable {
        private final String moduleId;
        private final Version version;

        public ModuleDependency(String moduleId, Version version) {
            this.moduleId = moduleId;
            this.version = version;
        }

        public String getModuleId() {
            return moduleId;
        }

        public Version getVersion() {
            return version;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ModuleDependency that = (ModuleDependency) o;

            if (!moduleId.equals(that.moduleId)) return false;
            if (version != null ? !version.equals(that.version) : that.version != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = moduleId.hashCode();
            // Uses the usual 31-multiplier combination. A null version adds 0, so in that case the
            // hash is 31 times moduleId.hashCode().
            result = 31 * result + (version != null ? version.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // The version part is left out when the version is null, so moduleId "a" prints as
            // ModuleDependency[moduleId="a"].
            if (version != null) {
                return String.format("ModuleDependency[moduleId=\"%s\", version=\"%s\"]", moduleId, version);
            } else {
                return String.format("ModuleDependency[moduleId=\"%s\"]", moduleId);
            }
        }
    }


    public LicenseState getLicenseState() {
        return licenseState;
    }

    public void setLicenseState(LicenseState newState) {
        licenseState = newState;
    }

    @Override
    public String toString() {
        return getId();
    }
    
    // -------------------- Functionality -------------------- //
    
    /**
     * Sorts the given list of modules (given by their {@code ModuleInfo}s) in dependency order.
     * That is, a module comes after every module upon which it directly depends.
     * 
     * @throws DependencyCycleException if the modules depend on each other in a cycle
     */
    public static List<ModuleInfo> sortDependencyOrder(
            List<ModuleInfo> list, int scope, boolean reverse) throws DependencyCycleException {
        
        // An empty input returns the same list object rather than a new one, and the reverse flag
        // has no effect in that case.
        if (list.isEmpty())
            return list;
        
        List<ModuleInfo> ret;
        
        // Translate the list in to a directed graph.
        DirectedGraph<ModuleInfo, DefaultEdge> g 
                = new DefaultDirectedGraph<ModuleInfo, DefaultEdge>(DefaultEdge.class);
        
        // To assist in adding edges to the graph as dictated by the data.
        Map<String, ModuleInfo> map = new HashMap<String, ModuleInfo>();
        
        // Add all vertices to the graph.
        for (ModuleInfo mi : list) {
            
            // ModuleInfo does not override equals, so distinct objects with the same id each
            // become a vertex. The map keeps only the last of them, so dependency edges attach to
            // that one.
            g.addVertex(mi);
            map.put(mi.getId(), mi);
        }
        
        // Finish building it by adding edges as dictated by module dependencies.
        for (ModuleInfo mi : list) {
            String depId = null;
            
            if (mi.getDependencies() != null) {
                // Only the dependency stored under the requested scope is used; entries for other
                // scopes play no part in this sort.
                ModuleDependency moduleDependency = mi.getDependencies().get(scope);
                depId = moduleDependency != null ? moduleDependency.getModuleId() : null;
            }
            
            // If the current module depends on some other module in scope...
            if (depId != null) {
                // A dependency on a module that is not in the list adds no edge, so the dependent
                // module is placed as if it had no dependency.
                ModuleInfo dep = map.get(depId);
                
                // ...then it's worth putting in the graph, with an edge from the
                // dependency to the current module, so the dependency comes first
                // in topological order.
                if (dep != null)
                    g.addEdge(dep, mi);
            }
        }
        
        // Cycles must be rejected before ordering, because a cyclic graph has no topological order
        // to iterate.
        CycleDetector<ModuleInfo, DefaultEdge> detector
                = new CycleDetector<ModuleInfo, DefaultEdge>(g);
        
        // If the graph has a cycle...
        if (detector.detectCycles()) {
            
            // The names of the modules found on cycles are sorted so the message does not depend
            // on set order. For example, modules named Beta and Alpha that depend on each other
            // give "...circular dependency: Alpha, Beta".
            Set<ModuleInfo> causes = detector.findCycles();
            
            List<String> causeNames = new ArrayList<String>(causes.size());
            
            for (ModuleInfo mi : causes)
                causeNames.add(mi.getName());
            
            Collections.sort(causeNames);
            
            String message =
                    "The following modules are involved in a circular dependency: "
                    + StringUtils.join(causeNames, ", ");
            
            throw new DependencyCycleException(message);
        }
        
        ret = new ArrayList<ModuleInfo>(list.size());
        // Each dependency comes before the module that needs it. If A depends on B in this scope,
        // the edge B to A yields [B, A], and reverse turns it into [A, B]. Modules without edges
        // may land anywhere in the order.
        TopologicalOrderIterator<ModuleInfo, DefaultEdge> iter
                = new TopologicalOrderIterator<ModuleInfo, DefaultEdge>(g);
        
        // ...otherwise put them in the resulting List in dependency order.
        while (iter.hasNext())
            ret.add(iter.next());
        
        // If the caller has requested reverse...
        if (reverse)
            // ...then reverse the list!
            Collections.reverse(ret);
        
        // Return the ModuleInfos in that order.
        return ret;
    }
}
