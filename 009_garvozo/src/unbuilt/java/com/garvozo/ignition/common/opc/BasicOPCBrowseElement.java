/*
 * Mutable holder implementing OPCBrowseElement, with one package-private field per getter: node
 * id, element type, data type class, display name and description.
 */
package com.garvozo.ignition.common.opc;

public class BasicOPCBrowseElement implements OPCBrowseElement {
    ServerNodeId serverNodeId;
    BrowseElementType elementType;
    Class<?> datatype;
    String displayName;
    String description;

	public BasicOPCBrowseElement(ServerNodeId serverNodeId, BrowseElementType type, 
			                     Class<?> datatype, String displayName, String description) {
		this.serverNodeId = serverNodeId;
		this.elementType = type;
		this.datatype = datatype;
		this.displayName = displayName;
		this.description = description;
	}
	
	/**
	 * Copy constructor that reads the five getters of another element. Referenced objects such as
	 * the ServerNodeId are shared, not cloned.
	 */
	public BasicOPCBrowseElement(OPCBrowseElement elm) {
		this(elm.getServerNodeId(),elm.getElementType(),elm.getDatatype(),elm.getDisplayName(),elm.getDescription());
	}
	
	public Class<?> getDatatype() {
		return datatype;
	}

	public String getDescription() {
		return description;
	}

	public String getDisplayName() {
		return displayName;
	}

	public BrowseElementType getElementType() {
		return elementType;
	}


	public ServerNodeId getServerNodeId() {
		return serverNodeId;
	}

	
	/**
	 * Produces, for example, BasicOPCBrowseElement[type=FOLDER, name=Pumps, desc=null,
	 * datatype=null, serverpath=...], with the node id rendered by its own toString.
	 */
	public String toString() {
		return String.format("BasicOPCBrowseElement[type=%s, name=%s, desc=%s, datatype=%s, serverpath=%s]",
				getElementType(),
				getDisplayName(),
				getDescription(),
				getDatatype(),
				getServerNodeId());
	}
}
