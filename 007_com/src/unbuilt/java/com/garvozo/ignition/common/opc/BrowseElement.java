/*
 * Holds one browse result in serializable form: server, browse path, item name, optional item id,
 * an integer item type and an optional map of properties keyed by integer id. Instances are filled
 * through setters, copied into requests by createRequestElement, completed from another element by
 * fillInDetails, or converted from OPCBrowseElement by the static toBrowseElement. toXML writes
 * the fields as XML text, and the complete flag turns true when properties or details are added.
 * equals and hashCode compare the strings case-insensitively but treat the property map by
 * reference.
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

// Holder of browse information returned to clients.

public class BrowseElement implements Serializable {
    public final static Integer PROP_PROVIDER = 500;
    public final static Integer PROP_DRIVER = 501;

    private static final long serialVersionUID = 1L;

    protected String server;              /* containing server name */
    protected String browsePath;          /* path containing this item */
    protected String itemName;            /* this item's name */
    protected String itemId;              /* this item's id, may be null */
    protected int itemType;               /* the type of element represented */
    /**
     * Null until the first addProperty, or until fillInDetails copies a map from another element;
     * every reader checks for null.
     */
    protected Map<Integer, PropertyElement> properties;
    protected boolean complete = false;   /* whether this information has been fully expanded. */

    public BrowseElement() {
    }

    public BrowseElement(int itemType) {
        this.itemType = itemType;
    }

    /**
     * Passes itemId through as it is, null included, whereas toServerNodeId substitutes an empty
     * string.
     */
    public ServerNodeId asServerNodeId() {
        return new BasicServerNodeId(server, itemId);
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    public String getServer() {
        return this.server;
    }

    public String getBrowsePath() {
        return this.browsePath;
    }

    public String getItemName() {
        return this.itemName;
    }

    public String getItemId() {
        return this.itemId;
    }

    public int getItemType() {
        return this.itemType;
    }

    /**
     * The int id is boxed for the map lookup, and null is returned both when there are no
     * properties and when the id is absent.
     */
    public PropertyElement getProperty(int id) {
        if (this.properties == null) {
            return null;
        }
        return this.properties.get(id);
    }

    public boolean isComplete() {
        return this.complete;
    }

    public void setComplete(boolean value) {
        this.complete = value;
    }

    /**
     * Copies the item id and properties of the given element into this element and marks it complete.
     */
    public void fillInDetails(BrowseElement elm) {
        // The map reference is shared, not copied, so later additions to a non-null map show up in
        // both elements. A source with no properties leaves this element with none. Server, path,
        // name and type stay as they were.
        setItemId(elm.getItemId());
        this.properties = elm.properties;
        this.complete = true;
    }

    public Collection<PropertyElement> getProperties() {
        if (this.properties == null) {
            // The returned view is read-only but live, and its order follows the HashMap, so it is
            // unspecified.
            return Collections.emptySet();
        }
        return Collections.unmodifiableCollection(this.properties.values());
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

    //Create request element
    public BrowseElement createRequestElement(int type) {
        // The new element keeps the identifying fields with only the type replaced, but it starts
        // with no properties and complete false.
        BrowseElement elm = new BrowseElement();
        elm.setServer(this.server);
        elm.setBrowsePath(this.browsePath);
        elm.setItemName(this.itemName);
        elm.setItemId(this.itemId);
        elm.setItemType(type);

        return elm;
    }

    /**
     * Appends an XML representation of this BrowseElement, including its properties, to the builder.
     */
    public void toXML(StringBuilder out) {
        toXML(out, this.itemType, true);
    }

    /**
     * Null fields are left out entirely, ItemType is always present, and the Properties block
     * appears only when requested and a map exists. For example, server "S" with item type 2 and
     * no properties gives a BrowseElement holding just Server S and ItemType 2.
     */
    public void toXML(StringBuilder out, int type, boolean includeProperties) {
        out.append("<BrowseElement");
        // The isComplete attribute is written only when true, so its absence means false.
        if (isComplete()) {
            out.append(" isComplete=\"true\"");
        }
        out.append(">\n");

        if (this.server != null) {
            out.append("<Server>").append(XMLUtil.quoteCharacters(this.server)).append("</Server>\n");
        }
        if (this.browsePath != null) {
            out.append("<BrowsePath>").append(XMLUtil.quoteCharacters(this.browsePath)).append("</BrowsePath>\n");
        }
        if (this.itemName != null) {
            out.append("<ItemName>").append(XMLUtil.quoteCharacters(this.itemName)).append("</ItemName>\n");
        }
        if (this.itemId != null) {
            out.append("<ItemID>").append(XMLUtil.quoteCharacters(this.itemId)).append("</ItemID>\n");
        }
        out.append("<ItemType>").append(Integer.toString(this.itemType)).append("</ItemType>\n");

        if ((includeProperties) && (this.properties != null)) {
            out.append("<Properties>\n");
            for (PropertyElement elm : getProperties()) {
                out.append("<PropertyElement ").append("ID=\"").append(Integer.toString(elm.getId())).append(
                        "\" Name=\"").append(elm.getName()).append("\"><Value>").append(
                        XMLUtil.quoteCharacters(elm.getValue())).append("</Value></PropertyElement>\n");
            }
            out.append("</Properties>\n");
        }

        out.append("</BrowseElement>\n");
    }

    public void addProperty(int id, String name, String value) {
        if (this.properties == null) {
            this.properties = new HashMap<Integer, PropertyElement>();
        }
        // A property with an existing id replaces the earlier one, and adding any property marks
        // the element complete.
        this.properties.put(id, new PropertyElement(id, name, value));
        setComplete(true);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof BrowseElement) {
            BrowseElement be = (BrowseElement) obj;
            // StringUtils.equalsIgnoreCase treats two nulls as equal and null against text as
            // unequal; for example, "Tag1" and "TAG1" match.
            equal = (StringUtils.equalsIgnoreCase(this.server, be.server));
            equal &= (StringUtils.equalsIgnoreCase(this.browsePath, be.browsePath));
            equal &= (StringUtils.equalsIgnoreCase(this.itemName, be.itemName));
            equal &= (StringUtils.equalsIgnoreCase(this.itemId, be.itemId));
            equal &= (this.itemType == be.itemType);
            // Compared by reference, so two elements with separately built but identical property
            // maps are unequal, while elements sharing a map through fillInDetails can match.
            equal &= (this.properties == be.properties);
            equal &= (this.complete == be.complete);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Strings are lowercased before hashing to follow the case-insensitive comparison in
        // equals. The map's own hash is used, which elements sharing one map also share.
        int hash = this.itemType + 7;
        hash = 31 * hash + (this.server == null ? 0 : this.server.toLowerCase().hashCode());
        hash = 31 * hash + (this.browsePath == null ? 0 : this.browsePath.toLowerCase().hashCode());
        hash = 31 * hash + (this.itemName == null ? 0 : this.itemName.toLowerCase().hashCode());
        hash = 31 * hash + (this.itemId == null ? 0 : this.itemId.toLowerCase().hashCode());
        hash = 31 * hash + (this.properties == null ? 0 : this.properties.hashCode());
        hash = 31 * hash + (this.complete ? 1 : 0);
        return hash;
    }

    /**
     * Created only by code in this package, here through addProperty; equality ignores case in
     * both name and value.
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
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }

        public String toString() {
            return "[" + this.id + "] \"" + this.name + "\"=" + this.value;
        }

        @Override
        public boolean equals(Object obj) {
            boolean equal = false;
            if (obj instanceof PropertyElement) {
                PropertyElement pe = (PropertyElement) obj;
                equal = (this.id == pe.id);
                equal &= (StringUtils.equalsIgnoreCase(this.name, pe.name));
                equal &= (StringUtils.equalsIgnoreCase(this.value, pe.value));
            }
            return equal;
        }

        @Override
        public int hashCode() {
            int hash = this.id + 7;
            hash = 31 * hash + (this.name == null ? 0 : this.name.toLowerCase().hashCode());
            hash = 31 * hash + (this.value == null ? 0 : this.value.toLowerCase().hashCode());
            return hash;
        }
    }

    /**
     * A null list yields an empty list rather than null, and the elements are converted in their
     * original order.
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

    public static BrowseElement toBrowseElement(OPCBrowseElement opcElem) {
        BrowseElement e = new BrowseElement();
        e.setServer(opcElem.getServerNodeId().getServerName());

        // Maps the element type: SERVER becomes 0, DATAVARIABLE and PROPERTY become 2, and every
        // other element type becomes 1.
        switch (opcElem.getElementType()) {
            case SERVER:
                e.setItemType(0);
                e.setItemName(e.getServer()); // Item name is folder name, but for server, it's the server name.
                break;
            case DATAVARIABLE:
            case PROPERTY:
                e.setItemType(2);
                // Put the data type as a property if we were able to figure one out.
                DataType t = DataType.getTypeForClass(opcElem.getDatatype());
                if (t != null) {
                    // Stores the type's integer code as text under property id 1, named Datatype;
                    // addProperty also marks the element complete.
                    e.addProperty(1, "Datatype", TypeUtilities.toString(t.getIntValue()));
                }
                break;
            default:
                e.setItemType(1);
        }

        // For non-server elements the display name replaces any name set above. Complete is set
        // here only when a node id exists, unless the Datatype property has already set it.
        if (opcElem.getElementType() != BrowseElementType.SERVER) {

            if (opcElem.getServerNodeId().getNodeId() != null) {
                e.setItemId(opcElem.getServerNodeId().getNodeId().toString());
                e.setComplete(true);
            }

            e.setItemName(opcElem.getDisplayName());

        }

        return e;
    }

    /**
     * Returns null when there is no element or no server, and a missing item id is passed on as an
     * empty string.
     */
    public static ServerNodeId toServerNodeId(BrowseElement elem) {
        if (elem == null || elem.getServer() == null) {
            return null;
        }
        return new BasicServerNodeId(elem.getServer(), elem.getItemId() == null ? "" : elem.getItemId());
    }
}
