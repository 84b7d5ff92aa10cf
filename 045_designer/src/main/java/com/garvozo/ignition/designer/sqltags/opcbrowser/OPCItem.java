/*
 * Turns a browsed OPC structure into tag definitions. Each instance is either a named branch that
 * holds child items or a leaf that wraps one browse element. createTag walks that tree
 * depth-first, building a folder tag for each branch and an OPC tag for each leaf. A leaf tag
 * takes its data type, access rights, engineering range, units and documentation from numbered
 * properties of the browse element when those properties are present.
 */
package com.garvozo.ignition.designer.sqltags.opcbrowser;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.tags.TagUtilities;

import java.util.List;

/**
 * A fake item for the tag browser
 */
public class OPCItem {

    /**
     * Set only by the branch constructor; leaves leave it null and take their name from the browse
     * element's item name.
     */
    String name;
    /**
     * May be null for a branch, in which case createTag yields an empty folder.
     */
    List<OPCItem> children;
    BrowseElement browseElement;
    OPCItemType type;

    public OPCItem(String name, List<OPCItem> children) {
        this.name = name;
        this.children = children;
        type = OPCItemType.BRANCH;
    }

    public OPCItem(BrowseElement browseElement) {
        this.browseElement = browseElement;
        type = OPCItemType.ITEM;
    }

    public BrowseElement getBrowseElement() {
        return browseElement;
    }

    /**
     * Branches always count as complete; a leaf defers to its browse element.
     */
    public boolean isComplete() {
        return type == OPCItemType.BRANCH || browseElement.isComplete();
    }

    public OPCItemType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public List<OPCItem> getChildren() {
        return children;
    }

    public TagDefinition createTag() {
        if (getType() == OPCItemType.BRANCH) {
            String name;
            // If sanitizeName rejects the branch name, the whole branch and all its children yield
            // null, so the parent folder skips it.
            try {
                name = TagUtilities.sanitizeName(getName());
            } catch (IllegalArgumentException ignored) {
                return null;
            }
            TagDefinition folderTag = new TagDefinition(name, TagType.Folder);
            folderTag.setEnabled(true);
            List<OPCItem> children = getChildren();
            if (children != null) {
                // Each child recurses, and children that return null are left out: a folder with
                // children "A" and a rejected "B" ends up holding only "A".
                for (OPCItem child : children) {
                    TagNode t = child.createTag();
                    if (t != null) {
                        folderTag.addChild(t);
                    }
                }
            }
            return folderTag;
        } else {
            BrowseElement elm = getBrowseElement();
            String name;
            try {
                name = TagUtilities.sanitizeName(elm.getItemName());
            } catch (IllegalArgumentException ignored) {
                return null;
            }
            TagDefinition tag = new TagDefinition(name, TagType.OPC);
            // Property 1 carries an integer code that is mapped to a data type; with no such
            // property the tag defaults to String. A non-numeric value throws
            // NumberFormatException out of createTag.
            if (elm.getProperty(1) != null) {
                DataType dType = DataType.getTypeForValue(Integer.parseInt(elm.getProperty(1).getValue()));
                tag.setDataType(dType);
                // DateTime tags also get a display format string.
                if (dType == DataType.DateTime) {
                    tag.setAttribute(TagProp.FormatString, new BasicQualifiedValue("yyyy-MM-dd h:mm:ss aa"));
                }
            } else {
                tag.setDataType(DataType.String);
            }
            tag.setEnabled(true);
            tag.setAttribute(TagProp.OPCServer, new BasicQualifiedValue(elm.getServer()));
            tag.setAttribute(TagProp.OPCItemPath, new BasicQualifiedValue(elm.getItemId()));
            // Properties 5, 102 and 103 are parsed as numbers and likewise throw on non-numeric
            // text; 100 and 101 are copied as plain text.
            if (elm.getProperty(5) != null) {
                tag.setAccessRights(AccessRightsType.getTypeForValue(Integer.parseInt(elm.getProperty(5).getValue())));
            }

            if (elm.getProperty(100) != null) {
                tag.setAttribute(TagProp.EngUnit, new BasicQualifiedValue(elm.getProperty(100).getValue()));
            }

            if (elm.getProperty(101) != null) {
                tag.setAttribute(TagProp.Documentation, new BasicQualifiedValue(elm.getProperty(101).getValue()));
            }

            if (elm.getProperty(102) != null) {
                tag.setAttribute(TagProp.EngHigh, new BasicQualifiedValue(Double.parseDouble(elm.getProperty(102).getValue())));
            }

            if (elm.getProperty(103) != null) {
                tag.setAttribute(TagProp.EngLow, new BasicQualifiedValue(Double.parseDouble(elm.getProperty(103).getValue())));
            }
            return tag;
        }
    }
}
