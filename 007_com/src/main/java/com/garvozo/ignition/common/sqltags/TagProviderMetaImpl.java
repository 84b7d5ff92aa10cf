/*
 * Describes a tag provider: a name, an optional display path, a description, a set of provider
 * flag bits, and a map of tag metadata keyed by core type and subtype. The constructors cut a
 * slash-separated path down to its last segment and register each accepted TagMeta. Registration,
 * lookups, acceptance checks and the creatable list all build their keys through keyFor, so they
 * must keep producing the same key. intersect and combine build new instances: intersect keeps
 * only shared types and ANDs the flags, while combine keeps all types and ORs the flags.
 */
package com.garvozo.ignition.common.sqltags;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.common.sqltags.model.types.ExtendedTagType;
import com.garvozo.ignition.common.sqltags.model.types.TagMeta;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.util.Flags;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A serializable implementation of TagProviderMeta.
 */
public class TagProviderMetaImpl implements Serializable, TagProviderMeta {
	private static final long serialVersionUID = 2L;

	private String name;
	private String displayPath;
	private String description;
	/**
	 * Keys are lower-cased "coretype_subtype" strings from keyFor, so a later registration with
	 * the same key replaces the earlier entry.
	 */
	private Map<String, TagMeta> tagTypes = new HashMap<>();
	private Flags flags = new Flags();

	public TagProviderMetaImpl(String name, String desc) {
		this(name, desc, null, new Flags());
	}

	
	public TagProviderMetaImpl(String name, String desc, Collection<TagMeta> acceptedTypes) {
		this(name, desc, acceptedTypes, new Flags());
	}
	
	public TagProviderMetaImpl(String name, String desc, Collection<TagMeta> acceptedTypes,Flags flags) {
		
		// if the name has any slashes in it,
		// assume it's a full path and set the display path equal to the name
		if (name.contains("/")) {
			// set the display path
			this.displayPath = name;
			// find the last token
			String[] segments = name.split("/");
			name = segments[segments.length-1];
		}
		
		this.name = name;
		this.description = desc;
		// The caller's Flags are copied through rawValue, so later setFlag calls on this instance
		// leave the caller's object unchanged.
		this.flags = flags != null ? new Flags(flags.rawValue()) : new Flags();

		if(acceptedTypes != null) {
			for (TagMeta tm : acceptedTypes) {
				// If two accepted types map to the same key, the later one in iteration order
				// wins.
				registerTypeType(tm);
			}
		}
		
	}
	
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getDisplayPath() {
		return this.displayPath;
	}

	public void setDisplayPath(String value) {
		this.displayPath = value;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public boolean isFlagSet(int flag) {
		return flags.hasFlag(flag);
	}
	
	public void setFlag(int flag, boolean b) {
		flags.setFlag(flag,b);
	}
	public TagProviderMetaImpl setFlag(int flag) {
		setFlag(flag, true);
		return this;
	}

	public TagProviderMetaImpl setFlags(int... flags){
		for(int i : flags){
			setFlag(i, true);
		}
		return this;
	}
	
	public TagProviderMetaImpl clearFlag(int flag) {
		setFlag(flag, false);
		return this;
	}
	
	@Override
	public Flags getFlags() {
		return this.flags;
	}

	@Override
	public boolean isSystem() {
		return isFlagSet(4);
	}

	@Override
	public boolean supportsEditRoles() {
		return isFlagSet(16) || isFlagSet(8) || isFlagSet(32);
	}

	@Override
	public boolean hasSubDrivers() {
		return isFlagSet(2);
	}

	@Override
	public boolean hasScanClasses() {
		return isFlagSet(1);
	}

	@Override
	public String toString() {
		return getName();
	}


	protected String keyFor(TagType type, String subType) {
		// For example, a type whose name() is "X" with subtype "Ab" gives "x_ab". A null subtype
		// is formatted as the text "null".
		return String.format("%s_%s", type.name(), subType).toLowerCase();
	}

	@Override
	public TagMeta getTagMeta(ExtendedTagType type) {
		// A null type yields null. A type that was never registered yields a fresh TagMeta with
		// empty editing flags, so a non-null type never gets null back. That fresh TagMeta is not
		// stored in the map.
		if(type == null) {
			return null;
		}
		TagMeta ret = tagTypes.get(keyFor(type.getCoreType(), type.getSubType()));
		if(ret == null) {
			ret = new TagMeta();
			ret.setType(type);
			ret.setEditingFlags(new Flags());
		}
		return ret;
	}

	@Override
	public boolean canAcceptTag(ExtendedTagType type) {
		// Unlike getTagMeta, this needs a non-null type.
		return tagTypes.containsKey(keyFor(type.getCoreType(), type.getSubType()));
	}


	
	public void registerTypeType(TagMeta meta) {
		tagTypes.put(keyFor(meta.getType().getCoreType(),meta.getType().getSubType()), meta);
	}


	@Override
	public Collection<TagMeta> getCreatableTagTypes() {
		// Guava's filter returns a live view over the map values, not a copy, so later
		// registrations show up in it. Entries are kept when their editing flags have bit 8 set.
		return Collections2.filter(tagTypes.values(), new Predicate<TagMeta>() {
			@Override
			public boolean apply(TagMeta input) {
				return input.getEditingFlags().hasFlag(8);
			}

		});
	}

	@Override
	public Collection<TagMeta> getTagTypes() {
		// This is the map's live values view, so it reflects later registrations.
		return tagTypes.values();
	}


	@Override
	public TagProviderMeta intersect(TagProviderMeta other) {
		// Types are matched by TagMeta equality, not by key.
		Set<TagMeta> types = new HashSet<TagMeta>(getTagTypes());
		types.retainAll(other.getTagTypes());

		TagProviderMetaImpl ret = new TagProviderMetaImpl("Multiple", "", types);
		// This replaces the flags the constructor created with the AND of both providers' flags.
		ret.flags = this.flags.and(other.getFlags());

		return ret;
	}


	@Override
	public TagProviderMeta combine(TagProviderMeta other) {
		TagProviderMetaImpl ret = new TagProviderMetaImpl(this.getName(), this.getDescription());

		for(TagMeta tm : getTagTypes()) {
			ret.registerTypeType(tm);
		}
		// The other provider's types are registered second, so on a shared key its TagMeta
		// replaces this one's.
		for(TagMeta tm : other.getTagTypes()) {
			ret.registerTypeType(tm);
		}

		ret.flags = this.flags.or(other.getFlags());
		return ret;
	}
}
