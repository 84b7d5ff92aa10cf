/*
 * Immutable, serializable description of one OPC browse result: the server, item path, element
 * type, display name and path, and Java data type.
 */
package com.garvozo.ignition.common.script.builtin.ialabs;

import com.garvozo.ignition.common.opc.BrowseElementType;

import java.io.Serializable;

public class OPCBrowseTag implements Serializable {

    private final String opcServer;
    private final String opcItemPath;
    private final BrowseElementType type;
    private final String displayName;
    private final String displayPath;
    private final Class<?> dataType;

    /**
     * Parameter order differs from field order: opcItemPath comes last, after dataType, so
     * positional calls must follow this signature.
     */
    public OPCBrowseTag(String opcServer, BrowseElementType type, String displayName, String displayPath, Class<?> dataType, String opcItemPath) {
        this.opcServer = opcServer;
        this.type = type;
        this.displayName = displayName;
        this.displayPath = displayPath;
        this.dataType = dataType;
        this.opcItemPath = opcItemPath;
    }

    public String getOpcServer() {
        return opcServer;
    }

    public String getOpcItemPath() {
        return opcItemPath;
    }

    /**
     * Returns the element type's toString form; a null type makes this throw NullPointerException.
     */
    public String getType() {
        return this.type.toString();
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getDisplayPath() {
        return this.displayPath;
    }

    public Class<?> getDataType() {
        return dataType;
    }
}
