/*
 * Carries the values one client launch starts with: main class, timestamp, gateway addresses,
 * platform edition, edge flags, project name, scope and a user byte array. The constructor sets
 * them once and the getters read them back.
 */
package com.garvozo.ignition.client.launch;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class LaunchSpec implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable after recompilation, as long as
     * the fields stay compatible.
     */
    static final long serialVersionUID = -2438747787644077549L;

    private String mainClass;
    private long timestamp;
    private List<GatewayAddress> addresses;
    private String platformEdition;
    private List<String> edgeFlags = new LinkedList<>();
    private String projectName;
    private String projectVersion;
    private String scope;
    private byte[] userObject;

    public LaunchSpec(
        String mainClass,
        long timestamp,
        List<GatewayAddress> addresses,
        String platformEdition,
        List<String> edgeFlags,
        String projectName,
        String scope,
        byte[] userObject
    ) {
        this.mainClass = mainClass;
        this.timestamp = timestamp;
        this.addresses = addresses;
        this.platformEdition = platformEdition;
        // A null edgeFlags keeps the empty LinkedList default, so getEdgeFlags never returns null.
        if (edgeFlags != null) {
            this.edgeFlags = edgeFlags;
        }
        this.projectName = projectName;
        this.scope = scope;
        // The array is stored and returned by reference, so later changes made by the caller show
        // through getUserObject.
        this.userObject = userObject;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<GatewayAddress> getAddresses() {
        return addresses;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getProjectVersion() {
        return projectVersion;
    }

    public String getScope() {
        return scope;
    }

    public String getMainClass() {
        return mainClass;
    }

    public byte[] getUserObject() {
        return userObject;
    }

    public String getPlatformEdition() {
        return platformEdition;
    }

    public List<String> getEdgeFlags() {
        return edgeFlags;
    }
}
