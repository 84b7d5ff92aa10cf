/*
 * Serializable, mutable record of one node in a browse result: server, browse path, item name,
 * item id, a numeric item type and optional properties keyed by integer id. toBrowseElement builds
 * one from an OPCBrowseElement, encoding the type as 0 for a server, 2 for data variables and
 * properties, and 1 otherwise. createRequestElement makes a bare copy for a detail request,
 * fillInDetails merges the answer back and sets complete, and toXML writes the element as nested
 * tags.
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

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class BrowseElement implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String server;
    protected String browsePath;
    protected String itemName;
    protected String itemId;
    protected int itemType;
    /**
     * Null until the first addProperty or fillInDetails; readers treat null as having no
     * properties.
     */
    protected Map<Integer,PropertyElement> properties;    
    /**
     * Set by addProperty, by fillInDetails, and by toBrowseElement when a node id exists. toXML
     * writes it as the isComplete attribute.
     */
    protected boolean complete = false;

    /**
     * 
     * @return The serverNodeId of this browse element
     */
    public ServerNodeId asServerNodeId() {
        return new BasicServerNodeId(server, itemId);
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


    /**
     * @return The item type.
     */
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
        complete = value;
    }


    /**
     * Copy the item id and properties from the other element.
     */
    public void fillInDetails(BrowseElement elm) {
        // Takes the map reference itself, so both elements share one properties map afterwards and
        // an addProperty on either shows in both. complete is set even when the other element has
        // no properties.
        this.setItemId(elm.getItemId());
        properties = elm.properties;
        complete = true;        
    }


    public Collection<PropertyElement> getProperties() {
        if (properties == null)
            return Collections.emptySet();

        // A read-only live view of the map's values in HashMap order, which reflects properties
        // added later.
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
     * Make a new BrowseElement that is used in a detailed browse request for this element.
     * This version will not copy a list of PropertyElements.
     * 
     * @param type The item type that will be set on the request element.
     * @return A request browse element.
     */
    public BrowseElement createRequestElement(int type) {
        // The copy carries no properties and complete stays false, whatever this element holds.
        BrowseElement elm = new BrowseElement();

        elm.setServer(server);
        elm.setBrowsePath(browsePath);
        elm.setItemName(itemName);
        elm.setItemId(itemId);
        elm.setItemType(type);
        return elm;
    }


    public void toXML(StringBuilder out) {
        toXML(out, itemType, true);
    }


    public void toXML(StringBuilder out, int type, boolean includeProperties) {

        // Example: an incomplete element with only server S and item type 0 yields
        // <BrowseElement>, <Server>S</Server>, <ItemType>0</ItemType> and </BrowseElement>, each
        // on its own line. Null text fields are left out entirely.
        out.append("<BrowseElement");
        if (isComplete())
            out.append(" isComplete=\"true\"");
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
        out.append(Integer.toString(itemType));
        out.append("</ItemType>\n");

        // Skipped when includeProperties is false or no property was ever added.
        if (includeProperties && properties != null) {
            out.append("<Properties>\n");
            for (PropertyElement elm : getProperties()) {
                out.append("<PropertyElement ");
                out.append("ID=\"").append(Integer.toString(elm.getId()));
                out.append("\" Name=\"").append(elm.getName());
                out.append("\"><Value>").append(XMLUtil.quoteCharacters(elm.getValue()));
                out.append("</Value></PropertyElement>\n");
            }            
            out.append("</Properties>\n");
        }
        out.append("</BrowseElement>\n");
    }
    
    
    public void addProperty(int id, String name, String value) {
        // The map is created lazily. A later call with the same id replaces the earlier property,
        // and every call marks the element complete.
        if (properties == null)
            properties = new HashMap<Integer,PropertyElement>();
        properties.put(id, new PropertyElement(id, name, value));
        setComplete(true);
    }


    /**
     * Serializable triple of id, name and value stored in the properties map; its constructor is
     * package-private. toString gives, for example, [1] "Datatype"=7.
     */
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
    }


    public static List<BrowseElement> toBrowseElements(List<OPCBrowseElement> opcElements) {
        List<BrowseElement> ret = new ArrayList<BrowseElement>();
        
        // A null list gives an empty list; otherwise each input yields one output in the same
        // order.
        if (opcElements != null) {
            for (OPCBrowseElement opcElem : opcElements) {
                ret.add(toBrowseElement(opcElem));
            }
        }
        
        return ret;
    }
    
    
    
    public static BrowseElement toBrowseElement(OPCBrowseElement opcElem) {
        BrowseElement e = new BrowseElement();
        // The OPC element and its ServerNodeId must be non-null; only the server name is read
        // here.
        e.setServer(opcElem.getServerNodeId().getServerName());
        
        // SERVER becomes 0, with the server name as item name. FOLDER, OBJECT, METHOD and any
        // other type become 1, and DATAVARIABLE and PROPERTY become 2.
        switch(opcElem.getElementType()) {
            case SERVER: e.setItemType(0); e.setItemName(e.getServer()); break;
            case FOLDER: e.setItemType(1); break;
            case OBJECT: e.setItemType(1); break;
            case METHOD: e.setItemType(1); break;
            case DATAVARIABLE: 
            case PROPERTY:
                e.setItemType(2);
                // When the class maps to a DataType, its integer code is stored as property 1
                // named Datatype, which through addProperty also marks the element complete.
                DataType t = DataType.getTypeForClass(opcElem.getDatatype());
                if (t != null) {
                    e.addProperty(1, "Datatype", TypeUtilities.toString(t.getIntValue()));
                }
                break;
            default: e.setItemType(1);
        }
        
        // A server keeps its server name as item name and gets no item id. Other elements take the
        // display name, plus the node id as item id when present, which also marks them complete.
        if(opcElem.getElementType() != BrowseElementType.SERVER) {
            if(opcElem.getServerNodeId().getNodeId() != null) {
                e.setItemId(opcElem.getServerNodeId().getNodeId().toString());
                e.setComplete(true);
            }
            e.setItemName(opcElem.getDisplayName());
        }
        
        return e;
    }
}
