/*
 * Holds parsed variable names as a tree, one node per address component, built by repeated insert
 * calls on a root. Insertion creates missing nodes on the way down and widens a node's
 * Micro800Dimension from the indices seen below it, so array bounds are inferred from the element
 * rows present. accept then walks the tree depth first, joining component names into full paths
 * and letting a Visitor decide for each node whether to go deeper.
 */
package com.garvozo.ignition.drivers.micro800.util.tags;

import com.garvozo.ignition.drivers.micro800.tags.Micro800Dimension;
import com.garvozo.ignition.drivers.micro800.tags.Micro800ElementRange;
import com.garvozo.ignition.drivers.micro800.tags.address.Micro800AddressComponent;
import com.garvozo.ignition.drivers.micro800.tags.address.Micro800AddressParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a node in a tree structure for the purpose of importing out of an exported global variable tag file.
 */
public class GlobalVariableTreeNode {

    private final String name;
    private final String dataType;
    private final String stringSize;
    private final String attribute;
    /**
     * Keyed by address component value; LinkedHashMap keeps children in first-insertion order,
     * which getChild and traversal rely on.
     */
    private final LinkedHashMap<String, GlobalVariableTreeNode> children = new LinkedHashMap<>();
    /**
     * Starts scalar and is widened only by maybeUpdateDimension when index components pass through
     * this node.
     */
    private Micro800Dimension dimension = Micro800Dimension.SCALAR;

    /**
     * The root has empty fields, so accept starts paths at the top-level names with no leading
     * delimiter.
     */
    public GlobalVariableTreeNode() {
        this("", "", "", "");
    }

    private GlobalVariableTreeNode(String name, String dataType, String stringSize, String attribute) {
        this.name = name;
        this.dataType = dataType;
        this.stringSize = stringSize;
        this.attribute = attribute;
    }


    public GlobalVariableTreeNode insert(String address, String dataType, String stringSize, String attribute) throws Micro800AddressParser.ParseException {
        var currentNode = this;

        List<Micro800AddressComponent> components = Micro800AddressParser.parseStaticAddress(address).getComponents();

        for (var component : components) {
            // The range is recorded on the node reached by the preceding components, the array
            // node, before moving into the child for this index.
            if (component instanceof Micro800AddressComponent.IndexComponent indexComponent) {
                maybeUpdateDimension(currentNode, indexComponent.getIndices());
            }

            if (currentNode.children.containsKey(component.getValue())) {
                currentNode = currentNode.children.get(component.getValue());
            } else {
                // new nodes inherit the parent's attribute when the parent has one
                String actualAttribute = StringUtils.isBlank(currentNode.attribute) ? attribute : currentNode.attribute;

                currentNode = currentNode.children.computeIfAbsent(component.getValue(), c ->
                    new GlobalVariableTreeNode(c, dataType, stringSize, actualAttribute)
                );
            }
        }

        // Returns the node for the last component; for an address already present, nothing new is
        // created.
        return currentNode;
    }

    public void accept(Visitor visitor) {
        accept(this.name, visitor);
    }

    /**
     * Pre-order and depth first: the visitor sees a node before its children, and a false result
     * skips only that node's subtree, not its siblings.
     */
    private void accept(String parentPath, Visitor visitor) {
        String path = this.name;

        if (!parentPath.isBlank()) {
            // Child names beginning with '[' are appended directly, so a path reads "A[3]" rather
            // than "A.[3]".
            String delimiter = this.name.startsWith("[") ? "" : ".";
            path = parentPath + delimiter + this.name;
        }

        boolean traverseDeeper = visitor.visit(path, this);

        if (traverseDeeper) {
            for (GlobalVariableTreeNode child : this.children.values()) {
                child.accept(path, visitor);
            }
        }
    }

    /**
     * Widens each dimension's inclusive range to cover the given index: a range of 2..2 seeing
     * index 5 becomes 2..5, and index 0 then makes it 0..5; a dimension not yet known starts as
     * index..index.
     */
    private void maybeUpdateDimension(GlobalVariableTreeNode node, int[] indices) {
        var elementRanges = new ArrayList<>(
            Arrays.stream(node.dimension.getElementRanges()).toList()
        );

        for (int i = 0; i < indices.length; i++) {
            int index = indices[i];

            if (elementRanges.size() - 1 < i) {
                elementRanges.add(new Micro800ElementRange(index, index)); // create a SCALAR element range at this dimension
            } else {
                int oldRangeStartIndex = elementRanges.get(i).getStart();
                int oldRangeEndIndex = elementRanges.get(i).getEndInclusive();

                if (index < oldRangeStartIndex) {
                    // update start range
                    elementRanges.set(i, new Micro800ElementRange(index, oldRangeEndIndex));
                } else if (index > oldRangeEndIndex) {
                    // update end range
                    elementRanges.set(i,  new Micro800ElementRange(oldRangeStartIndex, index));
                }

                // do nothing if this element range falls within the known range already
            }
        }

        // A new Micro800Dimension is assigned on every call, even when no range changed.
        node.dimension = new Micro800Dimension(elementRanges);
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public Micro800Dimension getDimension() {
        return dimension;
    }

    public Integer getStringSize() {
        // A blank size means 0; any other text must be a decimal integer, or parseInt throws
        // NumberFormatException.
        return StringUtils.isBlank(stringSize) ? 0 : Integer.parseInt(stringSize);
    }

    public String getAttribute() {
        return attribute;
    }

    public String getReadWrite() {
        // Matched case-insensitively; an empty or unrecognised attribute maps to read-write.
        return switch (attribute.toLowerCase()) {
            case "read" -> "R";
            case "write" -> "W";
            default -> "RW";
        };
    }

    public Map<String, GlobalVariableTreeNode> getChildren() {
        return children;
    }

    @Nullable
    public GlobalVariableTreeNode getChild(int index) {
        // Walks the entries in insertion order; returns null when index is negative or not less
        // than the child count.
        int i = 0;

        for (Iterator<Map.Entry<String, GlobalVariableTreeNode>> it = children.entrySet().iterator(); it.hasNext();) {
            if (index == i) {
                return it.next().getValue();
            }

            it.next();
            i++;
        }

        return null;
    }

    public interface Visitor {
        /**
         * Visit some node with a full name as opposed to a relative name.
         *
         * @param path the full name
         * @param node the current node
         * @return true to continue traversing deeper, false to stop
         */
        boolean visit(String path, GlobalVariableTreeNode node);
    }
}
