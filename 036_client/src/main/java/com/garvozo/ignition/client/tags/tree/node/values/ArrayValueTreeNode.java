/*
 * Presents one element of an array value, or one cell of a dataset value, as a leaf in the tag
 * browse tree. The node keeps no value of its own: each getValue call asks its value source for
 * the current value and picks out the element at row, or the cell at row and col. The constructors
 * chain down to the private one, which builds the node's path and browse info from the parent's
 * path. The cell forms then overwrite col and datasetCell. Every child-related and loading method
 * of the tree node is a no-op or returns an empty result.
 */
package com.garvozo.ignition.client.tags.tree.node.values;

import com.garvozo.ignition.client.tags.tree.TagTreeModel;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.TagTreeNode;
import com.garvozo.ignition.client.tags.tree.node.ValueNode;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.tree.TreeNode;

public class ArrayValueTreeNode implements BrowseTreeNode, ValueNode {

    /**
     * Supplies the whole array or dataset value; this node reads from it on each getValue call and
     * never caches the result.
     */
    ValueNode valueSource;
    BrowseTreeNode parent;
    /**
     * Array index for element nodes, or dataset row for cell nodes; it is also the number shown in
     * brackets in the node's name.
     */
    int row;
    int col;
    NodeBrowseInfo info;
    /**
     * When true, only a Dataset value yields a result; an array value then reads as null instead
     * of being indexed.
     */
    boolean datasetCell;


    /**
     * Element form for a tag node source: the element type is the component type of the parent's
     * data type, so the parent's info must describe an array type.
     */
    public ArrayValueTreeNode(TagTreeNode valueSource, BrowseTreeNode parent, int index) {
        this(valueSource, parent, index, parent.getInfo().getDataType().getComponentDataType());
    }

    /**
     * Element form for any value source: type is the element type of the array, which gives the
     * node's data type.
     */
    public ArrayValueTreeNode(ValueNode valueSource, BrowseTreeNode parent, int index, Class<?> type) {
        this(valueSource, parent, index, DataType.getTypeForClass(type));
    }

    /**
     * The node's name is the parent's item name with the index in brackets, placed beside the
     * parent under the same parent path, and its object type is always Property.
     */
    private ArrayValueTreeNode(ValueNode valueSource, BrowseTreeNode parent, int index, DataType dataType) {
        this.parent = parent;
        this.valueSource = valueSource;
        row = index;
        col = 0;
        TagPath p = parent.getTagPath();
        // For example, parent path Folder/Tag with index 3 gives Folder/Tag[3], named Tag[3]; the
        // column never appears in the name.
        p = p.getParentPath().getChildPath(String.format("%s[%d]", p.getItemName(), index));
        this.info = new NodeBrowseInfo(p,
            NodeDescription.newBuilder()
                .name(p.getItemName())
                .dataType(dataType)
                .objectType(TagObjectType.Property)
                .build());
    }

    /**
     * Cell form for a tag node source: the name and data type come from the element form with row
     * as the index, so both depend on the parent's path and data type, not on the column.
     */
    public ArrayValueTreeNode(TagTreeNode valueSource, BrowseTreeNode parent, int row, int col) {
        this(valueSource, parent, row);
        this.col = col;
        this.datasetCell = true;
    }

    /**
     * Cell form for any value source: type is the column's type. A dataset cell reads only from a
     * dataset value; otherwise the node reads array elements, as the element form does.
     */
    public ArrayValueTreeNode(ValueNode valueSource, BrowseTreeNode parent, int row, int col, Class<?> type,
                              boolean datasetCell) {
        this(valueSource, parent, row, type);
        this.col = col;
        this.datasetCell = datasetCell;
    }

    @Override
    public BrowseTreeNode getParent() {
        return parent;
    }

    @Override
    public NodeBrowseInfo getInfo() {
        return info;
    }

    @Override
    public boolean getAllowsChildren() {
        return false;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public TagPath getTagPath() {
        return info.getFullPath();
    }

    @Override
    public String getName() {
        return info.getName();
    }

    @Override
    public String getTooltipText() {
        return "";
    }

    @Override
    public String toString() {
        return getName();
    }

    public int getArrayIndex() {
        return row;
    }

    public int getRow() { return row; }

    public int getColumn() { return col; }

    /**
     * A missing source value gives NOT_FOUND; an index that misses gives a null value that keeps
     * the source's quality.
     */
    public QualifiedValue getValue() {
        QualifiedValue qv = valueSource.getValue();
        Object possibleArray = qv == null ? null : qv.getValue();

        Object v = null;
        if (possibleArray != null) {
            // Dataset values are read by row and column whatever datasetCell says; a row or column
            // past the dataset's size leaves the value null.
            if(possibleArray instanceof Dataset) {
                Dataset ds = (Dataset)possibleArray;
                if(row < ds.getRowCount() && col < ds.getColumnCount()){
                    v = ds.getValueAt(row, col);
                }
            } else if (!datasetCell) {
                // A value that is not an array gives length -1, so any index of 0 or more fails
                // the check below. For example, a length of 3 with index 5 also leaves v null.
                int arryLen = possibleArray != null && possibleArray.getClass().isArray() ? Array.getLength(possibleArray) : -1;
                if (getArrayIndex() < arryLen) {
                    v = Array.get(possibleArray, getArrayIndex());
                }
            }
        }
        // The quality is copied from the source value, so an element that is out of range still
        // reports the whole value's quality.
        return qv == null ? QualifiedValue.NOT_FOUND : new BasicQualifiedValue(v, qv.getQuality());
    }







    //  =========================== Unsupported Methods of TreeNode ==================

    public TreeNode getChildAt(int childIndex) {
        return null;
    }

    //always returns 0
    public int getIndex(TreeNode node) {
        return 0;
    }

    @SuppressWarnings({"unchecked"})
    public Enumeration children() {
        return Collections.emptyEnumeration();
    }


    public @Nullable Set<TagTypeDescriptor> getAllowedNewObjectTypes() {
        return Collections.emptySet();
    }

    public EditRights getEditRights() {
        return EditRights.noRights();
    }

    public boolean isLeaf() {
        return true;
    }

    public boolean isMetaNode() {
        return false;
    }

    public boolean isVisible() {
        return true;
    }

    public void setVisible(boolean visible) {
        //never hides, but doesnt care if you call on occasion
    }

    public boolean hasChild(String name) {
        return false;
    }

    public BrowseTreeNode findChildNodeByName(String name) {
        return null;
    }

    public void blockLoad() {
        //has no loading behavior to block
    }

    public void reload() {
        //cannot refresh
    }

    public void maybeBrowseAsync() {
        //cannot browse
    }

    public void install(TagTreeModel model, int index) {
        //this transient node needs no binding
    }

    public void uninstall() {
        //this transient node needs no binding
    }
}
