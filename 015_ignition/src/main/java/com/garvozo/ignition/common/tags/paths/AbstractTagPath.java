/*
 * Supplies the shared behavior of tag paths: string rendering, case-insensitive equality and
 * ordering, ancestor checks and hashing. All of it is built on the source, component and property
 * accessors that a subclass provides. The full string, partial string and hash are computed on
 * first use and cached in transient fields, so they are rebuilt after deserialization. Subclasses
 * must call clearCache whenever those accessors would return something new. Equality and hashing
 * both go through the full string.
 */
package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractTagPath implements TagPath
{
	private static final long	serialVersionUID	= 1L;


	// Transient Members
	private transient String pathWithSourceLazy;
	private transient String pathWithoutSourceLazy;
	private transient int hashCode;


    // ~ Constructors ---------------------------------------------------------------------------------------------------------

	public AbstractTagPath()
	{
		
	}
	
	@Override
	public String toStringFull()
	{
		if (pathWithSourceLazy == null) {
			pathWithSourceLazy = _createPath(true);
		}
		return pathWithSourceLazy;
	}

	@Override
	public String toStringPartial()
	{
		if (pathWithoutSourceLazy == null) {
			pathWithoutSourceLazy = _createPath(false);
		}
		return pathWithoutSourceLazy;
	}

	@Override
	public boolean isAncestorOf(Path child)
	{
		// The child must be a TagPath and strictly longer. Sources match when both are null or are
		// equal ignoring case, and each of this path's components must equal the child's component
		// at the same index, ignoring case. Example: source p with a, b is an ancestor of source P
		// with A, b, c, but not of a path equal to itself.
		if (child.getPathLength() > getPathLength() && child instanceof TagPath) {
			TagPath childTP = (TagPath) child;
			
			// and if we're the same source
			String mySource = getSource();
			String theirSource = childTP.getSource();
			
			if ((mySource == null && theirSource == null) || (mySource != null && theirSource != null && mySource.equalsIgnoreCase(theirSource))) {
				for (int i = getPathLength() - 1; i >= 0; i--) {
					// stop as soon as we find items that aren't equal
					if (!getPathComponent(i).equalsIgnoreCase(childTP.getPathComponent(i))) {
						return false;
					}
				}
			
				// everything matched, so we're all good
				return true;
			}
		}
		
		return false;
	}


	@Override
	public int hashCode()
	{
		int h = hashCode;

		// Zero means the hash has not been computed, so a string that hashes to 0 is stored as 1
		// to avoid recomputing it on every call. Lower-casing with Locale.ROOT makes paths that
		// differ only in letter case hash alike, because equals ignores case.
		if( h == 0 )
		{
			// We use toStringFull here because it is lazily created already.
			h = toStringFull().toLowerCase(Locale.ROOT).hashCode();

			if( h == 0 )
				h = 1;

			hashCode = h;
		}

		return h;
	}

    /**
     * Clears any cached values held for optimization purposes.
     * Subclasses should force a clear when any writable state is changed.
     */
    protected void clearCache() {
        this.pathWithSourceLazy = null;
        this.pathWithoutSourceLazy = null;
        this.hashCode = 0;
    }

	@Override
	public boolean equals(final Object obj)
	{
		if( this == obj )
			return (true);

		if( obj == null )
			return (false);

		if( !(obj instanceof TagPath) )
			return (false);

		// Any TagPath can equal this one when the full strings match ignoring case, so the source
		// and any non-Value property take part in the comparison.
		return toStringFull().equalsIgnoreCase(((TagPath) obj).toStringFull());
	}

	/**
	 * The full form is a bracketed source (omitted when empty), then the components joined by
	 * PATH_SEPARATOR, then PROPERTY_SEPARATOR and the property unless the property is null or
	 * TagProp.Value. The partial form keeps only the joined components. Example: source p,
	 * components a and b, and property X give [p], a, separator, b, property separator, X. With
	 * TagProp.Value the string ends after b, so it matches the path with no property.
	 */
	protected String _createPath(boolean full)
	{
		String source = getSource();
		int pathSize = getPathLength();
		Property<?> prop = getProperty();

		if (source == null) {
			source = "";
		}
		
		StringBuilder sb = new StringBuilder();
		
		if (full && !"".equals(source)) {
			sb.append("[");
			sb.append(source);
			sb.append("]");
		}
	
		for (int i = 0; i < pathSize; i++) {
			sb.append(getPathComponent(i));
			
			if (i < pathSize - 1) {
				sb.append(TagPathParser.PATH_SEPARATOR);
			}
		}
		
		if( full )
		{
			if( prop != null && prop != TagProp.Value )
			{
				sb.append(TagPathParser.PROPERTY_SEPARATOR);
				sb.append(prop);
			}
		}
		
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return toStringFull();
	}

	/**
	 * Orders a null property before any non-null one, and otherwise compares names
	 * case-sensitively.
	 */
	public static int compareNullLow(Property<?> c1, Property<?> c2)
	{
		if( c1 == null && c2 == null )
			return 0;

		else if( c1 == null )
			return -1;

		else if( c2 == null )
			return 1;

		return c1.getName().compareTo(c2.getName());
	}

	@Override
	public int compareTo(TagPath that)
	{
		// A null argument sorts after this path.
		if( that == null )
			return -1;

		// Orders by source first, with null or empty lowest and case ignored. Then shorter paths
		// come first, then components are compared in order ignoring case, then properties, with
		// TagProp.Value treated as no property. Example: a, z sorts before b, c, d because it has
		// fewer components.
		int cmpSource = compareStrings(this.getSource(), that.getSource());

		if( cmpSource == 0 )
		{
			// source compares are equal, compare path components
			int thisLen = this.getPathLength();
			int thatLen = that.getPathLength();

			// compare components only when both paths have the same length
			if( thisLen == thatLen )
			{
				for( int i = 0; i < thisLen; i++ )
				{

					int cmp = StringUtils.compareIgnoreCase(getPathComponent(i), that.getPathComponent(i));
					if( cmp != 0 )
						return cmp;
				}

				// all components are equal; this could still be a valid compare
				// for matching property names
				return compareNullLow(getProperty() == TagProp.Value ? null : getProperty(),
						that.getProperty() == TagProp.Value ? null : that.getProperty());
			}

			if( thisLen < thatLen )
				return -1;

			else if( thisLen == thatLen )
				return 0;

			else
				return 1;
		}

		return cmpSource;
	}

	private int compareStrings(String s1, String s2)
	{
		boolean s1Empty = TypeUtilities.isNullOrEmpty(s1);
		boolean s2Empty = TypeUtilities.isNullOrEmpty(s2);

		if (s1Empty && s2Empty) { return 0; }
		else if (s1Empty) { return -1; }
		else if (s2Empty) { return 1; }
		else {
			return s1.compareToIgnoreCase(s2);
		}
	}
}
