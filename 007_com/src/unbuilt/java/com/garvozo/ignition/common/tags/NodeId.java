package com.garvozo.ignition.common.tags;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

/**
 * Hierarchical id of a member of a node system.  A {@link NodeId} points to a single node and is made of a
 * chain of ids:
 * <ul>
 *     <li>1st id: the entity id</li>
 *     <li>each following id: a member nested within the node named by the previous id</li>
 * </ul>
 * The last id in the chain is the id of the node itself.
 */
public class NodeId implements Serializable {

    /**
     * Supplies the individual ids that make up a chain; the instance set through setIdFactory is
     * shared by every NodeId creation and by fromString.
     */
    public interface IdFactory {
        public Serializable newId();

        /**
         * Create a new ID for the given name.
         * If not supported, the newId() method is used to generate
         * a unique new ID.
         *
         * @param name name to base the ID on
         * @return new ID.
         */
        public default Serializable newId(Serializable name) {
            // Names are ignored by default, so two calls with the same name still get distinct ids
            // unless a factory overrides this.
            return newId();
        }

        /**
         * Must accept the strings produced by toString on its own ids, since fromString feeds each
         * dot-separated part through here.
         */
        public Serializable fromString(String idStr);
    }

    public static class TestIdFactory implements IdFactory {
        private AtomicLong generator = new AtomicLong();

        @Override
        public Serializable newId() {
            // Ids start at 1 and only increase, so ids from one factory instance are unique and
            // predictable within the process.
            return generator.incrementAndGet();
        }

        @Override
        public Serializable fromString(String idStr) {
            // Throws NumberFormatException for any part that is not a decimal long.
            return Long.parseLong(idStr);
        }
    }

    public static class UuidIdFactory implements IdFactory {
        @Override
        public Serializable newId() {
            return UUID.randomUUID();
        }

        @Override
        public Serializable fromString(String idStr) {
            // Throws IllegalArgumentException for a part that is not in UUID text form.
            return UUID.fromString(idStr);
        }
    }

    /**
     * Static and unsynchronized: replacing it affects all later ids in the process, including ids
     * parsed by fromString.
     */
    private static IdFactory idFactory = new UuidIdFactory();

    /**
     * Ids from the entity down to this node.  See {@link #idChain()}.
     */
    Serializable[] idChain;

    /**
     * Setup the factory to use when creating node IDs.
     * The factory should only be based on {@link Serializable} types
     * so that the ids can be serialized.
     *
     * @param factory factory to use to generate new identifiers
     */
    public static void setIdFactory(IdFactory factory) {
        // Ids created earlier keep their old type; mixing factories can leave chains that
        // fromString with the new factory cannot parse.
        idFactory = factory;
    }

    /**
     * Construct a node id with the specified lineage.
     * @param chain chain of ids
     */
    private NodeId(Serializable[] chain) {
        // The array is stored as given, not copied, so forChain callers and idChain() callers
        // share it with this id.
        this.idChain = chain;
    }

    /**
     * Construct a new Node ID as a child to id, starting with a new identifier.
     * @param parent optional parent to become a member of.  If null, {@code newId}
     *               becomes the top level id.
     * @param newId new id to extend the chain
     */
    private NodeId(Serializable[] parent, Serializable newId) {
        // A null parent gives a one-element chain; otherwise the parent's ids are copied into a
        // fresh array one longer, so the parent array is never written to.
        Serializable[] thisChain = new Serializable[(parent == null ? 0 : parent.length) + 1];
        if (parent == null) {
            thisChain[0] = newId;
        } else {
            System.arraycopy(parent, 0, thisChain, 0, parent.length);
            thisChain[parent.length] = newId;
        }
        idChain = thisChain;
    }

    /**
     * Create a new node id using the standard {@link IdFactory}
     * @return node id
     */
    public static NodeId newId() {
        return new NodeId(null, idFactory.newId());
    }

    /**
     * Create a new node id using the standard {@link IdFactory}
     * @param name name passed to the factory for the new id
     * @return node id
     */
    public static NodeId newId(Serializable name) {
        return new NodeId(null, idFactory.newId(name));
    }

    /**
     * Create a new node id that is the child of the current node.
     * @return node id
     */
    public NodeId newChildId() {
        return new NodeId(idChain, idFactory.newId());
    }

    /**
     * Rehydrate a node id from its constituent parts.
     *
     * @param ids lineage of identifiers to build a node id for
     * @return node id pointing to a node
     */
    public static NodeId forChain(Serializable... ids) {
        // An empty array is accepted here, but getMemberId, getEntityId and newParentEntity then
        // throw ArrayIndexOutOfBoundsException.
        return new NodeId(ids);
    }

    /**
     * Construct a node identifier for a child node of the 'current' node
     *
     * @param child node to build a member id for
     * @return node identifier that is a 'member' of the current identified node
     */
    public NodeId memberId(NodeId child) {
        Serializable[] newId = new Serializable[this.idChain.length + child.idChain.length];
        System.arraycopy(this.idChain, 0, newId, 0, this.idChain.length);
        System.arraycopy(child.idChain, 0, newId, this.idChain.length, child.idChain.length);

        return new NodeId(newId);
    }

    /**
     * Construct a node identifier that is inherited to a child node of the 'current' node.  The first id of
     * the member's chain is dropped and the rest is appended to the current chain:
     * <pre>
     *     a.{b} + x.{c} -> a.{b}.{c}
     * </pre>
     * @param member node to build a member id for
     * @return node identifier that is a 'member' of the current identified node
     */
    public NodeId inheritedMemberId(NodeId member) {
        // The member's first id is dropped, e.g. a chain of 2 plus a member chain of 3 gives 2 + 3
        // - 1 = 4 ids; an empty member chain makes this size negative and throws.
        Serializable[] newId = new Serializable[this.idChain.length + member.idChain.length -  1];
        System.arraycopy(this.idChain, 0, newId, 0, this.idChain.length);
        // A one-id member contributes nothing, so the result is a plain copy of this chain.
        if (member.idChain.length > 1) {
            System.arraycopy(member.idChain, 1, newId, this.idChain.length, member.idChain.length - 1);
        }

        return new NodeId(newId);
    }

    /**
     * Create a new node id for a new root node entity.
     * @param entityId new id of the entity
     * @return new node id that changes the current node id to a new
     *          id for a different parent entity
     */
    public NodeId newParentEntity(Serializable entityId) {
        Serializable[] newId = new Serializable[this.idChain.length];
        System.arraycopy(this.idChain, 0, newId, 0, this.idChain.length);
        // Only the entity id is replaced; e.g. a.b.c with entity z becomes z.b.c.
        newId[0] = entityId;

        return new NodeId(newId);
    }

    /**
     * Get the id of the 'member' provided in this NodeId
     */
    public Serializable getMemberId() {
        return idChain[idChain.length - 1];
    }

    /**
     * Shorthand to create a new NodeId containing only this member's id.
     *   It is equivalent to calling {@code NodeId.forChain(getMemberId())}
     * @return node id of this member alone
     */
    public NodeId getMemberNodeId() {
        return NodeId.forChain(getMemberId());
    }

    /**
     * Is this node inherited?  This is determined if the length of the idChain > 2.
     * This differs from {@link #isMember()}.
     * @return true if the chain is longer than two ids.
     */
    public boolean isInherited() {
        // Two ids means a direct member of an entity; three or more means the member was carried
        // down through another node.
        return idChain.length > 2;
    }

    /**
     * Does the lineage contain a member node? This is determined if the length of the idChain > 1
     * @return true if a member
     */
    public boolean isMember() {
        return idChain.length > 1;
    }

    /**
     * Return the parent (potentially owner) of the current node member.
     * @return node id
     */
    public NodeId getOwner() {
        // A one-id chain yields an empty chain here, and an empty chain throws
        // NegativeArraySizeException.
        Serializable[] newId = new Serializable[this.idChain.length - 1];
        System.arraycopy(this.idChain, 0, newId, 0, this.idChain.length - 1);

        return new NodeId(newId);
    }

    /**
     * Check if the current node id is a member of the other provided {@code NodeId}.
     * @param other other id to check against
     * @return true if other is a parent/member of the current NodeId
     */
    public boolean isMemberOf(NodeId other) {
        // Prefix test: this id matches when other's ids equal this chain's leading ids, so an id
        // counts as a member of itself.
        if (idChain.length < other.idChain.length) return false;

        for (int x = other.idChain.length - 1; x >= 0; x --) {
            // Checks from the deepest shared position back to the entity; a null id in this chain
            // throws NullPointerException.
            if (!idChain[x].equals(other.idChain[x])) return false;
        }

        return true;
    }

    /**
     * Reference to the NodeId pointing to the entity wrapper
     * @return nodeid pointing to the entity wrapper
     */
    public NodeId getEntityId() {
        return new NodeId(new Serializable[] { idChain[0] });
    }

    /**
     * Get the full list of identifiers from the entity to this nodeId
     *
     * @return serializable list of elements of the identifier
     */
    public Serializable[] idChain() {
        return idChain;
    }

    @Override
    public String toString() {
        // The format carries no escaping, so an id whose text contains '.' will not parse back
        // into the same chain.
        return StringUtils.join(idChain, ".");
    }

    /**
     * Convert from the string representation of a node id
     * @param value ids joined with '.'
     * @return node id
     */
    public static NodeId fromString(String value) {
        // StringUtils.split drops empty parts, so "a..b" gives two ids, and an empty string gives
        // an empty chain.
        String[] parts = StringUtils.split(value, ".");
        Serializable[] idParts = new Serializable[parts.length];
        for (int i = 0; i < parts.length; i++) {
            idParts[i] = idFactory.fromString(parts[i]);
        }

        return new NodeId(idParts);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Must stay consistent with equals, which compares the chains element by element.
        result = prime * result + Arrays.hashCode(idChain);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass never equals a plain NodeId with the same chain.
        if (getClass() != obj.getClass())
            return false;
        NodeId other = (NodeId) obj;
        if (!Arrays.equals(idChain, other.idChain))
            return false;
        return true;
    }

}
