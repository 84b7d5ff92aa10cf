/*
 * Fixed SERVER-type browse element for one server name: it uses an empty node id, the server name
 * as display name, an empty description and Object as datatype.
 */
package com.garvozo.ignition.common.opc;

public class ServerBrowseElement implements OPCBrowseElement {
	
	ServerNodeId nodeId;
	
	public ServerBrowseElement(String serverName) {
		this.nodeId = new BasicServerNodeId(serverName, "");
	}

	public String getDescription() {
		return "";
	}

	public Class<?> getDatatype() {
		return Object.class;
	}

	public String getDisplayName() {
		return nodeId.getServerName();
	}

	public BrowseElementType getElementType() {
		return BrowseElementType.SERVER;
	}

	public ServerNodeId getServerNodeId() {
		return nodeId;
	}
}
