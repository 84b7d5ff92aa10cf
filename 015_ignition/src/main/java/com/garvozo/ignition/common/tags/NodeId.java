package com.garvozo.ignition.common.tags;

import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

/**
 * NodeId represents the path to a node. It is a series of
 * {@link Serializable} ids starting at the top of the config tree and
 * going down to the member of the node it represents.
 * <p>
 * NodeId elements may be any {@link Serializable} representing an Id unique within that container.
 */
public class NodeId implements Serializable {

	public static final NodeIdFactory UUID_FACTORY = new NodeIdFactory(new UuidIdFactory());
	public static final NodeIdFactory STRING_FACTORY = new NodeIdFactory(new StringIdFactory());

	/**
	 * The first element is the entity id and later elements are nested member ids, so length 1 is
	 * an entity, 2 a direct member, and more than 2 an inherited member.
	 */
	Serializable[] idChain;

	private NodeId(Serializable[] idChain) {
		this.idChain = idChain;
	}

	private NodeId(Serializable[] parent, Serializable newId) {
		// A null parent gives a single-element chain holding only newId.
		Serializable[] thisChain = new Serializable[(parent == null ? 0 : parent.length) + 1];
		if (parent == null) {
			thisChain[0] = newId;
		}
		else {
			System.arraycopy(parent, 0, thisChain, 0, parent.length);
			thisChain[parent.length] = newId;
		}
		this.idChain = thisChain;
	}

	/**
	 * Create a new node id using the standard (UUID) {@link IdFactory}
	 * @return node id
	 */
	public static NodeId newId() {
		return UUID_FACTORY.newId();
	}

	/**
	 * Create a new node id using the standard (UUID) {@link IdFactory}
	 * @param name name passed to the factory for the new id
	 * @return node id
	 */
	public static NodeId newId(Serializable name) {
		return UUID_FACTORY.newId(name);
	}

	public static NodeId forChain(Serializable... ids) {
		return new NodeId(ids);
	}

	/**
	 * Appends the child's whole chain. For example, [A] with [B, C] gives [A, B, C].
	 */
	public NodeId memberId(NodeId child) {
		Serializable[] newId = new Serializable[idChain.length + child.idChain.length];
		System.arraycopy(idChain, 0, newId, 0, idChain.length);
		System.arraycopy(child.idChain, 0, newId, idChain.length, child.idChain.length);
		return new NodeId(newId);
	}

	/**
	 * Drops the member's first id, its own entity, and puts this chain in its place. For example,
	 * [X, Y] with [A, B] gives [X, Y, B], and [X] with [A] gives [X].
	 */
	public NodeId inheritedMemberId(NodeId member) {
		// The first id of the member chain is replaced by this chain
		Serializable[] newId = new Serializable[idChain.length + member.idChain.length - 1];
		System.arraycopy(idChain, 0, newId, 0, idChain.length);
		if (member.idChain.length > 1) {
			System.arraycopy(member.idChain, 1, newId, idChain.length, member.idChain.length - 1);
		}
		return new NodeId(newId);
	}

	/**
	 * Keeps the chain length and swaps only the root id, e.g. [A, B] becomes [E, B].
	 */
	public NodeId newParentEntity(Serializable entityId) {
		Serializable[] newId = new Serializable[idChain.length];
		System.arraycopy(idChain, 0, newId, 0, idChain.length);
		newId[0] = entityId;
		return new NodeId(newId);
	}

	public Serializable getMemberId() {
		return idChain[idChain.length - 1];
	}

	public NodeId getMemberNodeId() {
		return NodeId.forChain(getMemberId());
	}

	public boolean isInherited() {
		return idChain.length > 2;
	}

	public boolean isMember() {
		return idChain.length > 1;
	}

	/**
	 * Expects a chain of at least one element. A one-element chain gives an empty NodeId.
	 */
	public NodeId getOwner() {
		Serializable[] newId = new Serializable[idChain.length - 1];
		System.arraycopy(idChain, 0, newId, 0, idChain.length - 1);
		return new NodeId(newId);
	}

	/**
	 * Prefix test: true when other's chain is a leading part of this chain, including when the two
	 * are equal.
	 */
	public boolean isMemberOf(NodeId other) {
		if (idChain.length < other.idChain.length) {
			return false;
		}
		for (int x = other.idChain.length - 1; x >= 0; x--) {
			if (!idChain[x].equals(other.idChain[x])) {
				return false;
			}
		}
		return true;
	}

	public NodeId getEntityId() {
		return new NodeId(new Serializable[]{idChain[0]});
	}

	public Serializable[] idChain() {
		return idChain;
	}

	@Override
	public String toString() {
		// "." also separates elements in fromString. Any id whose string form contains a dot won't
		// parse back into the same chain.
		return StringUtils.join(idChain, ".");
	}

	public int length() {
		return idChain.length;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(idChain);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		NodeId other = (NodeId) obj;
		if (!Arrays.equals(idChain, other.idChain)) {
			return false;
		}
		return true;
	}

	public static final class NodeIdFactory {

		private final IdFactory idFactory;

		public NodeIdFactory(IdFactory idFactory) {
			this.idFactory = idFactory;
		}

		public NodeId newId() {
			// Always a single-element chain; newChildId extends an existing chain instead.
			return new NodeId(null, idFactory.newId());
		}

		public NodeId newId(Serializable name) {
			return new NodeId(null, idFactory.newId(name));
		}

		public NodeId newPathId(TagPath path) {
			return newId(path.toStringPartial());
		}

		public NodeId fromString(String value) {
			// StringUtils.split drops empty tokens, so "a..b" parses as two parts and a null value
			// gives null, which makes the length access fail.
			String[] parts = StringUtils.split(value, ".");
			Serializable[] idParts = new Serializable[parts.length];
			for (int i = 0; i < parts.length; i++) {
				idParts[i] = idFactory.fromString(parts[i]);
			}
			return new NodeId(idParts);
		}

		public NodeId newChildId(NodeId root) {
			return idFactory.newChildId(root);
		}

	}

	public interface IdFactory {

		/**
		 * By default the name is ignored and a random id is returned.
		 */
		default Serializable newId(Serializable name) {
			return newId();
		}

		Serializable newId();

		Serializable fromString(String value);

		default NodeId newChildId(NodeId root) {
			return new NodeId(root.idChain, newId());
		}
	}

	public static class UuidIdFactory implements IdFactory {

		@Override
		public Serializable newId() {
			return UUID.randomUUID();
		}

		@Override
		public Serializable fromString(String value) {
			return UUID.fromString(value);
		}
	}

	public static class StringIdFactory implements IdFactory {

		@Override
		public Serializable newId() {
			return UUID.randomUUID().toString();
		}

		// Derives a stable id from the name; falls back to a random id on failure
		@Override
		public Serializable newId(Serializable name) {
			try {
				// The same name always gives the same id string; it is a name-based UUID built
				// from the MD5 digest of the UTF-8 name.
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(name.toString().getBytes(StandardCharsets.UTF_8));
				byte[] bytes = md.digest();
				return UUID.nameUUIDFromBytes(bytes).toString();
			}
			catch (Exception ex) {
				return newId();
			}
		}

		@Override
		public Serializable fromString(String value) {
			// String ids are their own text, so each part is kept as the String it was written from.
			return value;
		}
	}

	public static class TestIdFactory implements IdFactory {

		private AtomicLong generator = new AtomicLong();

		@Override
		public Serializable newId() {
			// Sequential ids starting at 1, unique per factory instance.
			return generator.incrementAndGet();
		}

		@Override
		public Serializable fromString(String value) {
			return Long.parseLong(value);
		}
	}
}
