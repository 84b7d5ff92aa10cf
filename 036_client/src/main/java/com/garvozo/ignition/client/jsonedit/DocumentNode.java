/*
 * Holds one node of an editable JSON-like tree: its type (Object, Array or Value), its key under
 * the parent, its scalar value, quality, visibility, validation errors and an immutable list of
 * children. Every mutator fires a PropertyChangeEvent, and the overridden PropertyChangeSupport
 * also forwards each event to the bound DocumentModel. Nodes are built unbound; install then
 * attaches a model and parent down the subtree, and uninstall detaches them again. Child lists are
 * copy-on-write, so "children" events carry distinct old and new lists. Keys follow the parent:
 * strings under objects, and positions 0..n-1 under arrays, renumbered after every insert, move or
 * removal.
 */
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.document.DocumentPrimitive;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.NameUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class DocumentNode {

    /**
     * Stays null until install binds the node. While it is null, toJson yields JsonNull,
     * findSchema finds nothing and change events reach only listeners registered on this node.
     */
    private DocumentModel model;
    /**
     * Null marks the root, as read by isRoot, getPath and isKeyEditable.
     */
    private DocumentNode parent;
    private NodeType type;
    /**
     * A String under an Object parent and a Number index under an Array parent. getPath ignores
     * the root's key.
     */
    private Object key;
    /**
     * Kept apart from key and set without firing any event. getDirtyPath builds a path from it.
     */
    private Object dirtyKey;
    private Object value;
    private QualityCode quality;
    /**
     * Null exactly for Value nodes and an unmodifiable list for Object and Array nodes. Every
     * change swaps in a new list rather than mutating the old one.
     */
    private List<DocumentNode> children;
    private boolean visible = true;
    private Collection<ValidationResults.ValidationError> validationErrors = Collections.emptyList();

    /**
     * Listeners registered on this node hear each event first, then the model's onNodeChanged
     * hears it when a model is bound.
     */
    protected final PropertyChangeSupport change = new PropertyChangeSupport(this) {
        @Override
        public void firePropertyChange(PropertyChangeEvent event) {
            super.firePropertyChange(event);
            if (model != null) {
                model.onNodeChanged(event);
            }
        }
    };

    /**
     * Object and Array nodes start with an empty immutable list. Every other type gets null
     * children, which the rest of the class treats as marking a value node.
     */
    public DocumentNode(NodeType type) {
        this.type = type;
        if (type == NodeType.Object || type == NodeType.Array) {
            this.children = Collections.emptyList();
        }
        else {
            this.children = null;
        }
    }

    /**
     * Copy constructor. Makes a recursive copy of the subtree under copy.
     */
    public DocumentNode(DocumentNode copy) {
        // Only type, key, value, quality and the child subtree are carried over. The copy has no
        // model or parent, a null dirty key, default visibility and no validation errors, so it
        // must be installed to join a model.
        this.type = copy.type;
        this.key = copy.key;
        this.value = copy.value;
        this.quality = copy.quality;
        if (copy.children != null) {
            children = Collections.unmodifiableList(
                copy.children.stream()
                    .map(DocumentNode::new)
                    .collect(Collectors.toList()));
        }
    }

    /** @return the model instance, if bound, or null if not. */
    public DocumentModel getModel() {
        return model;
    }

    /**
     * Returns empty when the node is unbound or the model has no schema; otherwise it looks the
     * schema up by this node's current path.
     */
    public Optional<JsonSchema> findSchema() {
        if (getModel() != null && getModel().getSchema() != null) {
            return getModel().getSchema().findSchemaForPath(getPath());
        }
        return Optional.empty();
    }

    /**
     * Called by the model when this builds so we can attach all our callbacks.
     * We propagate that to our children.
     */
    void install(DocumentModel model, DocumentNode parent) {
        this.model = model;
        this.parent = parent;

        // Children are installed after model and parent are set and before this node's visibility
        // is computed, so the visibility check sees this node already attached.
        installChildren(model);

        // determine visibility now
        this.setVisible(JsonSchemaFilterListener.isNodeVisible(this));
    }

    private void installChildren(DocumentModel model) {
        if (children != null) {
            children.forEach(child -> child.install(model, this));
        }
    }

    /**
     * Detaches bottom-up, children first, leaving an unbound subtree that can be installed again.
     */
    void uninstall() {
        uninstallChildren();

        parent = null;
        model = null;
    }

    private void uninstallChildren() {
        if (children != null) {
            children.forEach(DocumentNode::uninstall);
        }
    }

    /**
     * Matches the raw key with Objects.equals, so an Integer 0 and the String "0" do not match.
     * Returns the first match, or empty for a value node.
     */
    public Optional<DocumentNode> findChild(Object key) {
        if (children != null) {
            return children.stream()
                .filter(node -> Objects.equals(node.getKey(), key))
                .findFirst();
        }
        return Optional.empty();
    }

    /**
     * Walks one path element at a time from the root. A Number key selects that position in an
     * Array node, a String key selects the first Object child whose key string equals it, and any
     * other combination ends in empty. For example, the path "items", 2 returns the third child of
     * the root's "items" child, but only if that child is an array with at least three elements.
     */
    public Optional<DocumentNode> findNode(JsonPath path) {
        if (!isRoot()) {
            throw new IllegalArgumentException("Finding by path must start at the root");
        }

        JsonPath[] elements = path.getPathElements();

        DocumentNode node = this;
        for (JsonPath pathElement : elements) {
            Object key = pathElement.getKey();
            if (key instanceof Number) {
                int index = ((Number) key).intValue();
                if (node.isArray() && index < node.children.size()) {
                    node = node.children.get(index);
                }
                else {
                    return Optional.empty();
                }
            }
            else {
                String name = (String) key;
                if (node.isObject()) {
                    Optional<DocumentNode> found = node.children.stream()
                        .filter(n -> n.getKeyAsString().equals(name))
                        .findFirst();
                    if (found.isPresent()) {
                        node = found.get();
                    }
                    else {
                        return Optional.empty();
                    }
                }
                else {
                    return Optional.empty();
                }
            }
        }

        return Optional.of(node);
    }

    // <editor-fold desc="Setters and Getters">

    public void setType(NodeType type) {
        // Keeps the children when switching between Object and Array.
        setType(type, true);
    }

    public void setType(NodeType type, boolean retainChildren) {
        if (this.type == type) {
            return; // no-op
        }

        // Captured before the type changes so the "valueJson" event can carry the old tree.
        JsonElement oldJson = toJson();
        NodeType oldType = this.type;

        this.type = type;

        if (type == NodeType.Object || type == NodeType.Array) {
            if (children == null) {
                children = Collections.emptyList();
            }
            else {
                // Uninstalling first sets each child's model to null, so the key changes below
                // reach only the children's own listeners, not the model, until installChildren
                // rebinds them.
                uninstallChildren();
                if (retainChildren) {
                    if (type == NodeType.Array) {
                        // array requires integer keys, while object requires string keys
                        int index = 0;
                        for (DocumentNode node : children) {
                            node.setKey(index++);
                        }
                    }
                    else {
                        // though they're not terribly useful names
                        for (DocumentNode node : children) {
                            // For instance, children keyed 0, 1 and 2 become "item_0", "item_1"
                            // and "item_2".
                            node.setKey("item_" + node.getKey().toString());
                        }
                    }
                    installChildren(model);
                }
                else {
                    // When the children are not retained, the old ones stay uninstalled and are
                    // dropped.
                    children = Collections.emptyList();
                }
            }
        }
        else {
            // Switching to Value detaches and discards any children.
            uninstallChildren();
            children = null;
        }

        // "type" fires before "valueJson", and the new tree is built only after the children are
        // settled.
        change.firePropertyChange("type", oldType, type);

        JsonElement newJson = toJson();
        change.firePropertyChange("valueJson", oldJson, newJson);
    }

    /**
     * @return the path of field names needed to access this node.
     */
    public JsonPath getPath() {
        // Built recursively up to the root: under an Array parent the key is read as an index,
        // otherwise as a string. For example, the third element of the root field "items" yields
        // ROOT, then "items", then 2.
        if (isRoot()) {
            return JsonPath.ROOT;
        }
        else if (parent.isArray()) {
            return parent.getPath().createChildPath(getKeyAsIndex());
        }
        else {
            return parent.getPath().createChildPath(getKeyAsString());
        }
    }

    /**
     * @return the path of field names needed to access this node using the current dirty key.
     */
    public JsonPath getDirtyPath() {
        // Needs a parent. Combines the parent's committed path with this node's dirty key.
        return parent.getPath().createChildPath(getDirtyKeyAsString());
    }

    /**
     * The boolean overload of firePropertyChange fires only when the flag actually changes.
     */
    public void setVisible(boolean visible) {
        boolean old = this.visible;
        this.visible = visible;
        change.firePropertyChange("visible", old, visible);
    }

    public boolean isVisible() {
        return visible;
    }

    /** @return a gson tree of this node built by the model, or JsonNull if not bound to a model. */
    public JsonElement toJson() {
        if (model == null) {
            return JsonNull.INSTANCE;
        }
        return model.toJson(this);
    }

    public boolean isRoot() {
        return parent == null;
    }

    /**
     * Root nodes and array elements never have editable keys. For any other node the model
     * decides, so a model must be bound by then.
     */
    boolean isKeyEditable() {
        return !isRoot()
            && parent.getType() != NodeType.Array
            && model.isKeyEditable(this);
    }

    boolean isValueEditable() {
        // Needs a bound model.
        return model.isValueEditable(this);
    }

    public NodeType getType() {
        return type;
    }

    public Object getKey() {
        return key;
    }

    public String getKeyAsString() {
        return TypeUtilities.toString(key);
    }

    public int getKeyAsIndex() {
        // Throws ClassCastException when the key is not a Number, as it is under an Object parent.
        return ((Number) key).intValue();
    }

    public void setKey(Object newKey) {
        Object oldKey = key;
        this.key = newKey;
        change.firePropertyChange("key", oldKey, key);
    }

    public Object getDirtyKey() {
        return dirtyKey;
    }

    public String getDirtyKeyAsString() {
        return TypeUtilities.toString(dirtyKey);
    }

    public void setDirtyKey(Object newDirtyKey) {
        // No event fires, so neither listeners nor the model learn of dirty key edits.
        this.dirtyKey = newDirtyKey;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        // The JSON snapshots are taken on either side of the assignment. The "value" event fires
        // first, then "valueJson", each carrying before and after values.
        JsonElement oldJson = toJson();
        Object oldValue = this.value;
        this.value = value;
        change.firePropertyChange("value", oldValue, value);
        JsonElement newJson = toJson();
        change.firePropertyChange("valueJson", oldJson, newJson);
    }

    public QualityCode getQuality() {
        return quality;
    }

    public void setQuality(QualityCode quality) {
        QualityCode old = this.quality;
        this.quality = quality;
        change.firePropertyChange("quality", old, quality);
    }

    public boolean isNull() {
        // Only Value nodes count as null; containers never do, even with no children.
        return type == NodeType.Value && value == null;
    }

    public boolean isObjectOrArray() {
        return NodeType.isObjectOrArray(type);
    }

    public boolean isObject() {
        return type == NodeType.Object;
    }

    public boolean isArray() {
        return type == NodeType.Array;
    }

    public DocumentNode getParent() {
        return parent;
    }

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    public Iterator<DocumentNode> getChildren() {
        return children == null ? Collections.emptyIterator() : children.iterator();
    }

    public void appendChild(DocumentNode newNode) {
        // Goes through insertChild at the end position, so it gets the same key handling and
        // install.
        insertChild(getChildCount(), newNode);
    }

    public void insertChild(int index, DocumentNode newNode) {
        if (!isObjectOrArray()) {
            throw new IllegalArgumentException("Cannot insert a child into a value node.");
        }
        // Valid positions run from 0 to getChildCount inclusive, the last one meaning append.
        if (index < 0 || index > getChildCount()) {
            throw new IllegalArgumentException("Bad index: " + index);
        }

        // Under an Object, a non-string key becomes "key". A key already used by a sibling is
        // replaced by a name that NameUtil derives from it with the "_%d" pattern, and findChild
        // checks whether each candidate is taken.
        if (type == NodeType.Object) {
            if (!(newNode.getKey() instanceof String)) {
                newNode.setKey("key");
            }

            String originalKey = newNode.getKeyAsString();
            if (findChild(originalKey).isPresent()) {
                NameUtil.NameFactory factory = NameUtil.BasicNameFactory.create(originalKey, "_%d");
                NameUtil.NameValidator validator = name -> findChild(name).isPresent();
                String safeKey = NameUtil.nextName(factory, validator);
                newNode.setKey(safeKey);
            }
        }

        List<DocumentNode> oldChildren = children;
        List<DocumentNode> newChildren = new ArrayList<>(oldChildren);
        newChildren.add(index, newNode);
        children = Collections.unmodifiableList(newChildren);

        // Keys are set after the new list is in place. For example, inserting at 1 into a, b, c
        // gives the new node key 1, then renumbers b to 2 and c to 3.
        if (type == NodeType.Array) {
            newNode.setKey(index);

            for (int i = index + 1; i < children.size(); i++) {
                children.get(i).setKey(i);
            }
        }

        // Under an unbound parent the new node stays unbound until the parent is installed.
        if (model != null) {
            newNode.install(model, this);
        }

        change.firePropertyChange("children", oldChildren, newChildren);
    }

    public void setChild(int index, DocumentNode newNode) {
        if (!isObjectOrArray()) {
            throw new IllegalArgumentException("Cannot replace child of a value node.");
        }
        // Unlike insertChild, the index must name an existing child.
        if (index < 0 || index >= getChildCount()) {
            throw new IllegalArgumentException("Cannot replace node that isn't a child.");
        }

        List<DocumentNode> oldChildren = children;
        List<DocumentNode> newChildren = new ArrayList<>(oldChildren);
        newChildren.set(index, newNode);
        children = Collections.unmodifiableList(newChildren);

        // Under an Object, only a non-string key is replaced, with "key". Under an Array the node
        // takes the index of the slot it fills.
        if (type == NodeType.Object) {
            if (!(newNode.getKey() instanceof String)) {
                newNode.setKey("key");
            }
        }
        if (type == NodeType.Array) {
            newNode.setKey(index);
        }
        if (model != null) {
            newNode.install(model, this);
        }
        change.firePropertyChange("children", oldChildren, newChildren);
    }

    /**
     * Returns -1 for a value node or a node that is not a child. List.indexOf compares with
     * equals, which DocumentNode does not override, so this is identity.
     */
    public int indexOf(DocumentNode childNode) {
        if (children != null) {
            return children.indexOf(childNode);
        }
        return -1;
    }

    /**
     * Invalid positions are ignored without any change. For an Array, every child is renumbered to
     * match its new position.
     */
    public void repositionNode(DocumentNode child, int newIndex) {
        List<DocumentNode> oldChildren = children;
        int oldIndex = oldChildren.indexOf(child);
        if (oldIndex < 0 || newIndex < 0 || newIndex >= children.size()) {
            return; // bad index
        }

        // For example, moving the child at 0 to index 2 in a, b, c gives b, c, a, with keys then
        // 0, 1 and 2. No install or uninstall is needed because the parent stays the same.
        List<DocumentNode> newChildren = new ArrayList<>(oldChildren);
        newChildren.remove(oldIndex);
        newChildren.add(newIndex, child);
        children = Collections.unmodifiableList(newChildren);
        if (isArray()) {
            for (int i = 0; i < children.size(); i++) {
                children.get(i).setKey(i);
            }
        }
        change.firePropertyChange("children", oldChildren, newChildren);
    }

    /**
     * Passing a node that is not a child changes nothing and fires nothing. Otherwise array
     * siblings are renumbered and the removed subtree is left unbound.
     */
    public void removeChild(DocumentNode node) {
        List<DocumentNode> oldChildren = children;
        List<DocumentNode> newChildren = new ArrayList<>(oldChildren);
        if (newChildren.remove(node)) {
            children = Collections.unmodifiableList(newChildren);

            if (isArray()) {
                int index = 0;
                for (DocumentNode child : children) {
                    child.setKey(index++);
                }
            }
            node.uninstall();

            change.firePropertyChange("children", oldChildren, newChildren);
        }
    }

    /**
     * The map's iteration order becomes the child order, and its keys become the children's keys.
     * Old children are uninstalled after the swap, and new ones are installed only when this node
     * is bound.
     */
    public void replaceChildren(Map<String, DocumentNode> newChildMap) {
        if (!isObject()) {
            throw new IllegalArgumentException("Cannot replace children with map for non-object");
        }

        List<DocumentNode> oldChildren = children;
        List<DocumentNode> newChildren = Collections.unmodifiableList(new ArrayList<>(newChildMap.values()));
        children = newChildren;
        oldChildren.forEach(DocumentNode::uninstall);
        newChildMap.forEach((name, node) -> {
            node.setKey(name);
            if (model != null) {
                node.install(model, this);
            }
        });

        change.firePropertyChange("children", oldChildren, newChildren);
    }

    /**
     * Works like the map version for arrays, with keys set to list positions 0..n-1.
     */
    public void replaceChildren(List<DocumentNode> newChildArray) {
        if (!isArray()) {
            throw new IllegalArgumentException("Cannot replace children with array for non-array");
        }

        List<DocumentNode> oldChildren = children;
        List<DocumentNode> newChildren = Collections.unmodifiableList(new ArrayList<>(newChildArray));
        children = newChildren;
        oldChildren.forEach(DocumentNode::uninstall);
        for (int i = 0; i < newChildren.size(); i++) {
            newChildren.get(i).setKey(i);
            if (model != null) {
                newChildren.get(i).install(model, this);
            }
        }
        change.firePropertyChange("children", oldChildren, newChildren);
    }

    /**
     * Reorders this node's children so the order matches the schema.
     * Also calls this method recursively on all children.
     */
    public void reorderBySchema(@Nonnull JsonPath path, @Nonnull JsonSchema schema) {
        // Only Object nodes are reordered, and only when the schema for this path declares at
        // least one property. Arrays just pass the call on, using each element's index path.
        if (isObject()) {
            schema.findSchemaForPath(path)
                .map(JsonSchema::getDeclaredProperties)
                .ifPresent(propertyNames -> {
                    if (!propertyNames.isEmpty()) {
                        Map<String, DocumentNode> map = this.children.stream()
                            .collect(
                                Collectors.toMap(DocumentNode::getKeyAsString, Function.identity(), (u, v) -> v,
                                    LinkedHashMap::new));

                        List<DocumentNode> children = new ArrayList<>(this.children.size());
                        // Declared properties come first in schema order, then undeclared children
                        // keep their original order. For example, children c, x, a with declared
                        // properties a, b, c become a, c, x.
                        for (String name : propertyNames) {
                            DocumentNode declaredChild = map.remove(name);
                            if (declaredChild != null) {
                                children.add(declaredChild);
                            }
                        }
                        children.addAll(map.values());

                        List<DocumentNode> oldChildren = this.children;
                        this.children = Collections.unmodifiableList(children);
                        change.firePropertyChange("children", oldChildren, children);
                    }
                });
            // recursively reorder
            children.forEach(child -> child.reorderBySchema(path.createChildPath(child.getKeyAsString()), schema));
        }
        else if (isArray()) {
            children.forEach(child -> child.reorderBySchema(path.createChildPath(child.getKeyAsIndex()), schema));
        }
    }

    /**
     * A null becomes a null value, a number primitive a Number, a boolean a Boolean, and any other
     * primitive its string. Objects and arrays are rejected because only Value nodes carry a
     * scalar.
     */
    public void setValueJson(JsonElement element) {
        if (element.isJsonNull()) {
            setValue(null);
        }
        else if (element.isJsonPrimitive()) {
            JsonPrimitive prim = element.getAsJsonPrimitive();
            if (prim.isNumber()) {
                setValue(prim.getAsNumber());
            }
            else if (prim.isBoolean()) {
                setValue(prim.getAsBoolean());
            }
            else {
                setValue(prim.getAsString());
            }
        }
        else {
            throw new IllegalArgumentException("Unknown type: " + element);
        }
    }

    /**
     * Uses the same mapping for document elements.
     */
    public void setValueDocument(DocumentElement element) {
        if (element.isDocumentNull()) {
            setValue(null);
        }
        else if (element.isDocumentPrimitive()) {
            DocumentPrimitive prim = element.getAsDocumentPrimitive();
            if (prim.isNumber()) {
                setValue(prim.getAsNumber());
            }
            else if (prim.isBoolean()) {
                setValue(prim.getAsBoolean());
            }
            else {
                setValue(prim.getAsString());
            }
        }
        else {
            throw new IllegalArgumentException("Unknown type: " + element);
        }
    }

    public Collection<ValidationResults.ValidationError> getValidationErrors() {
        return validationErrors;
    }

    public void setValidationErrors(Collection<ValidationResults.ValidationError> validationErrors) {
        Collection<ValidationResults.ValidationError> oldErrors = this.validationErrors;
        this.validationErrors = validationErrors;
        change.firePropertyChange("validationErrors", oldErrors, validationErrors);
    }
    // </editor-fold>

    @Override
    public String toString() {
        // Containers show their child count as "{n}" or "[n]"; value nodes show "null" or the
        // value's text. The root's key shows as "(root)".
        final String valueString;
        if (type == NodeType.Object) {
            valueString = String.format("{%d}", children.size());
        }
        else if (type == NodeType.Array) {
            valueString = String.format("[%d]", children.size());
        }
        else {
            valueString = isNull() ? "null" : value.toString();
        }
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("type", type)
            .append("key", isRoot() ? "(root)" : key)
            .append("value", valueString)
            .toString();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        change.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        change.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        change.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        change.removePropertyChangeListener(propertyName, listener);
    }

}
