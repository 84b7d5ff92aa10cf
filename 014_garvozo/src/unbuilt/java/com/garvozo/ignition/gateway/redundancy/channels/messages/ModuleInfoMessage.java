/*
 * Carries a list of module id and version pairs under MSGID_MODULE_INFO and checks it against
 * another node's module list. The constructor reduces each GatewayModule to a BasicModuleInfo.
 * isCompatibleWith builds the same reduced list from the other side, sorts both by id and requires
 * every module of that list to appear here with a compatible version. Modules present only in this
 * message are ignored.
 */
package com.garvozo.ignition.gateway.redundancy.channels.messages;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.gateway.model.GatewayModule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class ModuleInfoMessage extends Message {
    private static final long serialVersionUID = 4912179217092423330L;

    /**
     * Null when built with the no-arg constructor, which makes isCompatibleWith return false.
     */
    protected List<BasicModuleInfo> moduleInfo;

    public ModuleInfoMessage() {
        super(Message.MSGID_MODULE_INFO);
    }

    public ModuleInfoMessage(List<GatewayModule> modules) {
        super(Message.MSGID_MODULE_INFO);
        this.moduleInfo = createBasicInfo(modules);
    }

    /**
     * A null module list yields an empty list rather than null.
     */
    protected List<BasicModuleInfo> createBasicInfo(List<GatewayModule> modules) {
        List<BasicModuleInfo> ret = new ArrayList<BasicModuleInfo>();
        if (modules != null) {
            for (GatewayModule gm : modules) {
                ret.add(new BasicModuleInfo(gm.getInfo()));
            }
        }
        return ret;
    }

    /**
     * The logger must be non-null, as it is used on every path past the null check; sorting
     * reorders this message's own list in place.
     */
    public boolean isCompatibleWith(List<GatewayModule> masterModules, Logger logger) {
        List<BasicModuleInfo> masterBasicInfo = createBasicInfo(masterModules);
        if (this.moduleInfo == null) return false;

        Collections.sort(this.moduleInfo);
        Collections.sort(masterBasicInfo);

        if(logger.isDebugEnabled()) {
            logger.debug(String.format("Comparing module manifests:\n%s\n%s", moduleInfo.toString(), masterBasicInfo.toString()));
        }

        // b is not reset between master modules: because both lists are sorted by id, the scan
        // resumes where the last match was found. Example: master [a, c] against [a, b, c] matches
        // a at b=0, then advances past b to c at b=2 and returns true; an empty master list
        // returns true at once.
        int m, b = 0;
        for (m = 0; m < masterBasicInfo.size(); m++) {
            while (b < moduleInfo.size()) {      //get a matching module from this with the same ID
                if (TypeUtilities.equalsIgnoreCase(moduleInfo.get(b).getId(), masterBasicInfo.get(m).getId()))
                    break;
                b++;
            }
            // Running off the end means no remaining entry had the master's id, so the module
            // counts as missing.
            if (b >= moduleInfo.size()) {
                logger.warn(String.format("The module '%s' is missing from the backup system.", masterBasicInfo.get(m).getId()));
                return false;
            }
            if (!checkVersionCompatibility(masterBasicInfo.get(m).getVersion(), moduleInfo.get(b).getVersion())) {
                logger.warn(String.format("Version mismatch between master and backup nodes for module '%s'. Versions: [%s / %s]",
                        masterBasicInfo.get(m).getId(), masterBasicInfo.get(m).getVersion(), moduleInfo.get(b).getVersion()));
                return false;
            }
        }
        return true;
    }

    protected boolean checkVersionCompatibility(Version master, Version backup) {
        // allowDev is always true here, so a dev version on either side passes without comparing
        // build numbers.
        boolean allowDev = true;
        if (allowDev && (master.isDev() || backup.isDev())) {
            return true;
        }
        // Otherwise the two versions must report the same build number.
        if (master.getBuildNumber() == backup.getBuildNumber())
            return true;

        return false;
    }


    /**
     * Serializable id and version pair sent in place of the full module, ordered by id for the
     * sorted scan in isCompatibleWith.
     */
    public static class BasicModuleInfo implements Serializable, Comparable<BasicModuleInfo> {
        String id;
        Version version;

        public BasicModuleInfo(ModuleInfo info) {
            this.version = info.getVersion();
            this.id = info.getId();
        }

        public Version getVersion() {
            return version;
        }

        public String getId() {
            return id;
        }

        public int compareTo(BasicModuleInfo o) {
            // A null argument compares as equal; otherwise the order is case-sensitive
            // String.compareTo on the ids.
            if (o == null) return 0;
            return this.getId().compareTo(o.getId());
        }

        @Override
        public String toString() {
            return String.format("(%s/%s)", id, version);
        }
    }

    @Override
    public String toString() {
        // Prints null when no list was set.
        return moduleInfo == null ? "null" : moduleInfo.toString();
    }

}
