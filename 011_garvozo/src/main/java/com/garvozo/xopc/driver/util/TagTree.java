package com.garvozo.xopc.driver.util;

import com.garvozo.xopc.driver.api.tags.DriverTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Arranges tags by their "/"-separated addresses: each address element is a node, folders are the
 * nodes without a tag. The root has the empty address and no parent; children keep the order in
 * which they were first added.
 */
public class TagTree<T extends DriverTag> {

    /**
     * The root is the only node with a null parent and an empty address and element.
     */
    private final TagTreeNode<T> root = new TagTreeNode<>(null, "", "");

    public TagTreeNode<T> getRoot() {
        return root;
    }

    /**
     * Adds the tag at its address, creating the folders on the way; a tag already at that address
     * is replaced.
     */
    public synchronized void addTag(T tag) {
        TagTreeNode<T> node = root;
        // split drops trailing empty elements, so "a/b/" and "a/b" reach the same node.
        for (String element : tag.getAddress().split("/")) {
            node = node.child(element);
        }
        // Setting the tag turns a folder into a tag node; any earlier tag there is dropped.
        node.tag = tag;
    }

    /**
     * The node at the address, or null if the tree has none there.
     */
    public synchronized TagTreeNode<T> findTag(String address) {
        TagTreeNode<T> node = root;
        // Checked first because splitting the empty address would look up one empty element below
        // the root instead of returning the root.
        if (address.isEmpty()) return node;
        for (String element : address.split("/")) {
            // Looks up without creating, so a search never adds folders.
            node = node.children.get(element);
            if (node == null) return null;
        }
        return node;
    }

    public static class TagTreeNode<T extends DriverTag> {

        private final TagTreeNode<T> parent;
        private final String address;
        private final String addressElement;
        private final Map<String, TagTreeNode<T>> children = new LinkedHashMap<>();
        private T tag;

        TagTreeNode(TagTreeNode<T> parent, String address, String addressElement) {
            this.parent = parent;
            this.address = address;
            this.addressElement = addressElement;
        }

        private TagTreeNode<T> child(String element) {
            // computeIfAbsent keeps one node per element, so a second tag under the same folder
            // reuses it and the folder keeps its first position.
            return children.computeIfAbsent(
                element,
                e -> new TagTreeNode<>(this, address.isEmpty() ? e : address + "/" + e, e)
            );
        }

        public TagTreeNode<T> getParent() {
            return parent;
        }

        public String getAddress() {
            return address;
        }

        public String getAddressElement() {
            return addressElement;
        }

        public T getTag() {
            return tag;
        }

        public List<TagTreeNode<T>> getChildren() {
            // A copy, so later additions do not show in a list already handed out, and callers
            // cannot change the tree through it.
            return Collections.unmodifiableList(new ArrayList<>(children.values()));
        }
    }

}
