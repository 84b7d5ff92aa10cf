/*
 * Describes a browse node in a form that is written out as a fixed XML layout. It has string
 * fields for server, path, name and id, an integer item type, and an optional map of numbered
 * properties. An element counts as complete once its details are filled in, a property is added,
 * or a node id is set during conversion. Static helpers turn OPCBrowseElement nodes into this form
 * and turn a BrowseElement back into a ServerNodeId. equals ignores case in the strings but
 * compares property maps by reference.
 */
package com.garvozo.ignition.common.opc;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class BrowseElement implements Serializable {

	public static final Integer PROP_PROVIDER = 500;
	public static final Integer PROP_DRIVER = 501;

	private static final long serialVersionUID = 1L;

	protected String server;
	protected String browsePath;
	protected String itemName;
	protected String itemId;
	protected int itemType;
	/**
	 * Stays null until the first addProperty, or until fillInDetails copies a map; the getters
	 * treat null as having no properties.
	 */
	protected Map<Integer, PropertyElement> properties;

	protected boolean complete;
	
	/**
	 * Creates a new empty element.
	 */
	public BrowseElement() {
		this.complete = false;
	}

	public BrowseElement(int itemType) {
		this.complete = false;
		this.itemType = itemType;
	}

	/**
	 * Passes itemId as is, so the node id may be null, whereas toServerNodeId substitutes an empty
	 * string.
	 */
	public ServerNodeId asServerNodeId() {
		return new ServerNodeId(server, itemId);
	}

	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public String getServer() {
		return server;
	}

	public String getBrowsePath() {
		return browsePath;
	}

	public String getItemName() {
		return itemName;
	}

	public String getItemId() {
		return itemId;
	}

	public int getItemType() {
		return itemType;
	}

	public PropertyElement getProperty(int id) {

		if (properties == null)
			return null;
		return properties.get(id);
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean value) {
		this.complete = value;
	}

	public void fillInDetails(BrowseElement elm) {
		setItemId(elm.getItemId());
		// The map object itself is taken, not copied; when elm already has properties, later
		// addProperty calls on either element change both.
		this.properties = elm.properties;
		this.complete = true;
	}

	public Collection<PropertyElement> getProperties() {
		if (properties == null)
			return Collections.emptySet();
		// A read-only view over the live map values, not a snapshot.
		return Collections.unmodifiableCollection(properties.values());
	}

	public void setServer(String server) {
		this.server = server;
	}
	public void setBrowsePath(String browsePath) {
		this.browsePath = browsePath;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	/**
	 * Copies only the identity fields, so the request element starts incomplete and without
	 * properties.
	 */
	public BrowseElement createRequestElement(int type) {
		BrowseElement elm = new BrowseElement();
		elm.setServer(this.server);
		elm.setBrowsePath(this.browsePath);
		elm.setItemName(this.itemName);
		elm.setItemId(this.itemId);
		elm.setItemType(type);

		return elm;
	}
	
	public void toXML(StringBuilder out) {
		// Uses the element's own item type and includes properties.
		toXML(out, this.itemType, true);
	}

	/**
	 * Null string fields are left out, and ItemType is written from the type argument, not the
	 * field. The Properties block appears whenever the map is non-null and includeProperties is
	 * true.
	 */
	public void toXML(StringBuilder out, int type, boolean includeProperties) {
		out.append("<BrowseElement");
		if (isComplete()) {
			out.append(" isComplete=\"true\"");
		}
		out.append(">\n");

		if (server != null) {
			out.append("<Server>");
			out.append(XMLUtil.quoteCharacters(server));
			out.append("</Server>\n");
		}

		if (browsePath != null) {
			out.append("<BrowsePath>");
			out.append(XMLUtil.quoteCharacters(browsePath));
			out.append("</BrowsePath>\n");
		}

		if (itemName != null) {
			out.append("<ItemName>");
			out.append(XMLUtil.quoteCharacters(itemName));
			out.append("</ItemName>\n");
		}

		if (itemId != null) {
			out.append("<ItemID>");
			out.append(XMLUtil.quoteCharacters(itemId));
			out.append("</ItemID>\n");
		}

		out.append("<ItemType>");
		out.append(Integer.toString(type));
		out.append("</ItemType>\n");

		// If includeProperties is true, and if we have properties to send
		if (includeProperties && properties != null) {
			out.append("<Properties>\n");

			for (PropertyElement elm : getProperties()) {
				out.append("<PropertyElement ");
				out.append("ID=\"");
				// The ID is an int, so unlike the name and value it needs no escaping.
				out.append(Integer.toString(elm.getId()));
				out.append("\" Name=\"");
				// The property name is XML escaped, like the value.
				out.append(XMLUtil.quoteCharacters(elm.getName()));
				out.append("\"><Value>");
				out.append(XMLUtil.quoteCharacters(elm.getValue()));
				out.append("</Value></PropertyElement>\n");
			}
			out.append("</Properties>\n");
		}

		out.append("</BrowseElement>\n");
	}
	
	public void addProperty(int id, String name, String value) {
		if (properties == null) {
			properties = new HashMap<Integer, PropertyElement>();
		}
		// A repeated id replaces the earlier property; adding any property marks the element
		// complete.
		this.properties.put(id, new PropertyElement(id, name, value));
		this.setComplete(true);
	}

	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj instanceof BrowseElement) {
			BrowseElement be = (BrowseElement) obj;
			equal =  StringUtils.equalsIgnoreCase(server, be.server);
			equal &= StringUtils.equalsIgnoreCase(browsePath, be.browsePath);
			equal &= StringUtils.equalsIgnoreCase(itemName, be.itemName);
			equal &= StringUtils.equalsIgnoreCase(itemId, be.itemId);
			equal &= (itemType == be.itemType);
			// Two elements whose maps are equal but separate objects compare unequal; hashCode
			// hashes map contents, which still agrees with this stricter test.
			equal &= (properties == be.properties);
			equal &= (complete == be.complete);
		}
		return equal;
	}
	
	@Override
	public int hashCode() {
		int hash = itemType + 7;
		// Strings are lowercased before hashing so that case-only differences, which equals
		// ignores, give the same hash.
		hash = 31 * hash + (server == null ? 0 : server.toLowerCase().hashCode());
		hash = 31 * hash + (browsePath == null ? 0 : browsePath.toLowerCase().hashCode());
		hash = 31 * hash + (itemName == null ? 0 : itemName.toLowerCase().hashCode());
		hash = 31 * hash + (itemId == null ? 0 : itemId.toLowerCase().hashCode());
		hash = 31 * hash + (properties == null ? 0 : properties.hashCode());
		hash = 31 * hash + (complete ? 1 : 0);
		return hash;
	}
	
	public static class PropertyElement implements Serializable {
		
		private static final long serialVersionUID = 1L;

		int id;
		String name;
		String value;
		
		PropertyElement(int id, String name, String value) {
			this.id = id;
			this.name = name;
			this.value = value;
		}
		
		public int getId() {
			return id;
		}
		public String getName() {
			return name;
		}
		public String getValue() {
			return value;
		}
		
		public String toString() {
			return "[" + id + "] \"" + name + "\"=" + value;
		}
		
		@Override
		public boolean equals(Object obj) {
			boolean equal = false;
			if (obj instanceof PropertyElement) {
				PropertyElement pe = (PropertyElement) obj;
				equal = (id == pe.id);
				// Name and value compare ignoring case, matching the lowercased hashing below.
				equal &= StringUtils.equalsIgnoreCase(name, pe.name);
				equal &= StringUtils.equalsIgnoreCase(value, pe.value);
			}
			return equal;
		}
		
		@Override
		public int hashCode() {
			int hash = id + 7;
			hash = 31 * hash + (name == null ? 0 : name.toLowerCase().hashCode());
			hash = 31 * hash + (value == null ? 0 : value.toLowerCase().hashCode());
			return hash;
		}
	}

    /**
     * A null list yields an empty list, never null.
     */
    public static List<BrowseElement> toBrowseElements(List<OPCBrowseElement> opcElements) {
        List<BrowseElement> ret = new ArrayList<BrowseElement>();
        if (opcElements != null) {
            for (OPCBrowseElement opcElem : opcElements) {
                ret.add(toBrowseElement(opcElem));
            }
        }
        return ret;
    }
    
    /**
     * Requires a non-null server node id. SERVER maps to item type 0; DATAVARIABLE and PROPERTY
     * map to 2, plus property 1 "Datatype" when the class has a DataType; anything else maps to 1.
     */
    public static BrowseElement toBrowseElement(OPCBrowseElement opcElem) {
        BrowseElement e = new BrowseElement();
        e.setServer(opcElem.getServerNodeId().serverName());
        switch (opcElem.getElementType()) {
            case SERVER:
                e.setItemType(0);
                e.setItemName(e.getServer());
                break;
            case DATAVARIABLE:
            case PROPERTY:
                e.setItemType(2);
                DataType t = DataType.getTypeForClass(opcElem.getDatatype());
                if (t != null) {
                    // addProperty also marks the element complete, even if the node id below turns
                    // out to be null.
                    e.addProperty(1, "Datatype", TypeUtilities.toString(t.getIntValue()));
                }
                break;
            default:
                e.setItemType(1);
        }
        
        // A non-server node takes its display name as item name, and its node id when non-null; a
        // server keeps its server name as item name and no item id.
        if (opcElem.getElementType() != BrowseElementType.SERVER) {
            if (opcElem.getServerNodeId().nodeId() != null) {
                e.setItemId(opcElem.getServerNodeId().nodeId());
                e.setComplete(true);
            }
            
            e.setItemName(opcElem.getDisplayName());
        }
        
        
        return e;
    }
    
    /**
     * Returns null when there is no server; a missing item id becomes an empty string, the same
     * shape ServerBrowseElement uses.
     */
    public static ServerNodeId toServerNodeId(BrowseElement elem) {
        if (elem == null || elem.getServer() == null) {
            return null;
        }
        
        return new ServerNodeId(
                elem.getServer(),
                (elem.getItemId() == null ? "" : elem.getItemId()));
    }
}
