/*
 * Shows a tag property in the tag tree and makes it expandable when its current value is an array
 * or a Dataset. Each incoming value reclassifies the node as scalar, array or dataset, and that
 * category decides whether the node may have children. The child browse reads the current value
 * again and builds one node per array element or one node per dataset column. The node subscribes
 * to its own tag path.
 */
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.client.tags.tree.node.values.ArrayValueTreeNode;
import com.garvozo.ignition.client.tags.tree.node.values.DatasetColumnTreeNode;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PropertyNode extends TagTreeNode {

    protected enum ValueCategory {
        Scalar, Array, Dataset
    }

    /**
     * Null until the first value arrives; getvCat treats that as Scalar.
     */
    private ValueCategory vCat;

    public PropertyNode(NodeBrowseInfo info, BrowseTreeNode parent) {
        super(info, parent);
    }

    /**
     * A node that has not received a value yet counts as scalar, so it is shown as a leaf.
     */
    private ValueCategory getvCat() {
        if (vCat == null) {
            vCat = ValueCategory.Scalar;
        }
        return vCat;
    }

    @Override
    public boolean isLeaf() {
        return !getAllowsChildren();
    }

    @Override
    public boolean getAllowsChildren() {
        return getvCat() != ValueCategory.Scalar;
    }

    /**
     * The category is recomputed from each value, so a property whose value changes from an array
     * to a scalar stops allowing children.
     */
    @Override
    protected void setCurrentValue(QualifiedValue qv) {
        super.setCurrentValue(qv);

        Object v = qv == null ? null : qv.getValue();
        // Null values and any type other than an array or a Dataset stay Scalar.
        ValueCategory vc = ValueCategory.Scalar;
        if (v != null) {
            if (v.getClass().isArray()) {
                vc = ValueCategory.Array;
            } else if (Dataset.class.isAssignableFrom(v.getClass())) {
                vc = ValueCategory.Dataset;
            }
        }

        if (vCat != vc) {
            vCat = vc;
        }
    }

    @Override
    protected TagPath getSubscriptionPath() {
        return getTagPath();
    }

    @Override
    public List<BrowseTreeNode> executeChildrenBrowse() throws Exception {
        // The children follow the current value, not the stored category; a null value gives no
        // children.
        Object v = getValue() == null ?
            null : getValue().getValue();

        if (v == null) {
            return Collections.emptyList();
        } else {
            List<BrowseTreeNode> ret = new ArrayList<>();

            if (v.getClass().isArray()) {

                // One child per element, each referring back to this node by its index; an empty
                // array gives no children.
                for (int i = 0; i < Array.getLength(v); i++) {
                    ret.add(new ArrayValueTreeNode(this, this, i));
                }

            } else if (Dataset.class.isAssignableFrom(v.getClass())) {

                Dataset d = (Dataset) v;
                // Column paths are built beside this property, under its parent path, not beneath
                // it.
                TagPath colPathBase = getTagPath().getParentPath();

                for (int c = 0; c < d.getColumnCount(); c++) {
                    String colName = d.getColumnName(c);

                    // Example: a property named Value with a column Speed gets the sibling path
                    // Value[Speed] under the same parent.
                    TagPath colPath = colPathBase.getChildPath(String.format("%s[%s]", getName(), colName));
                    // Each column node is typed as a property with children, using the dataset's
                    // column type.
                    NodeBrowseInfo info = new NodeBrowseInfo(colPath, NodeDescription.newBuilder()
                        .name(colName).objectType(TagObjectType.Property).hasChildren(true).dataType(d.getColumnType(c)).build());

                    ret.add(new DatasetColumnTreeNode(this, info, colName, d));
                }

            }

            return ret;
        }
    }
}
