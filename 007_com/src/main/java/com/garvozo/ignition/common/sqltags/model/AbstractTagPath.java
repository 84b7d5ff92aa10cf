package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;

import java.util.Locale;

public abstract class AbstractTagPath implements TagPath {

	/**
	 * Both strings are built once on first use and cached; they are transient, so a deserialized
	 * path rebuilds them. A subclass whose source, components or property can change must clear
	 * them, or the cached text goes stale.
	 */
	private transient String pathWithSourceLazy;
	private transient String pathWithoutSourceLaze;
	
	private static final long serialVersionUID = -6927030423551417190L;

	/**
	 * Returns a fully qualified string representation of this tag path, which includes
	 * the source, system, and property.
	 */	
    @Override
    public String toStringFull() {
        if (pathWithSourceLazy == null) {
            pathWithSourceLazy = _createPath(true);
        }
        return pathWithSourceLazy;
    }

	/**
	 * Returns a tag path representation without the source, system and property.
	 */	
    @Override
    public String toStringPartial() {
        if (pathWithoutSourceLaze == null) {
            pathWithoutSourceLaze = _createPath(false);
        }
        return pathWithoutSourceLaze;
    }
    
	/**
	 * Returns true if this path represents an ancestor of the given path.
	 */
	@Override
    public boolean isAncestorOf(Path child) {
		// Only a strictly deeper TagPath can be a descendant, so a path is never its own ancestor.
		if (child.getPathLength() > getPathLength() && (child instanceof TagPath)) {
			TagPath childTP = (TagPath)child;

			String mySource = getSource();
			String theirSource = childTP.getSource();
			// Sources must match case-insensitively or both be null. A null source and an empty
			// one are not treated as equal here.
			if ((mySource == null && theirSource == null) || 
			    (mySource != null && theirSource != null && 
			     mySource.equalsIgnoreCase(theirSource))) {
				// Every one of this path's components must equal the child's component at the same
				// index, ignoring case. The child's extra trailing components are not checked.
				for (int i=getPathLength()-1; i >= 0; i--) {
					if (!getPathComponent(i).equalsIgnoreCase(childTP.getPathComponent(i)))
						return false;
				}
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Returns a case-insensitive hash code of the full string representation of this tag path.
	 */
	@Override
	public int hashCode() {
        // The hash is built from lowercased text so that it agrees with the case-insensitive
        // equals below.
        return toStringFull().toLowerCase(Locale.ROOT).hashCode();
	}

	/**
	 * Performs a check against another object to determine if they are 
	 * both instances of a Tag path and have the same string representation.
	 */
    @Override
    public boolean equals(Object obj) {
    	if (this == obj) {
    		return true;
    	}
    	else if (obj == null) {
    		return false;
    	}
    	else if (!(obj instanceof TagPath)) {
    		return false;
    	}
    	else {
    		// This only handles equality of 'full' tag paths, including the provider.  Thus, two TagPaths may be
    		// considered 'not equal', and yet reference the same Tag.
            return this.toStringFull().equalsIgnoreCase(((TagPath) obj).toStringFull());
    	}
    }
    
    /**
     * Creates the string form of the path; when full, the source, system and
     * non-default property are included.
     */
    protected String _createPath(boolean full) {
    	String source = getSource();
    	String system = getSystem();
    	
        int pathSize = getPathLength();
        
        TagProp prop = getProperty();
        
    	// Null source and system are treated as empty, so neither one adds a bracket prefix.
    	if (source == null)	source = "";
    	if (system == null) system = "";

    	StringBuilder sb = new StringBuilder();
        // The bracket prefix appears only when at least one of source or system is non-empty. With
        // an empty source and a system of "s", the result is "[/s]"-style, with the separator
        // placed before the system.
        if (full && (!"".equals(source) || !"".equals(system))) {
            sb.append("[");
            sb.append(source);
            if (!"".equals(system)) {
                sb.append(TagPathParser.PATH_SEPARATOR);
                sb.append(system);
            }
            sb.append("]");
        }
        for (int i = 0; i < pathSize; i++) {
            sb.append(getPathComponent(i));
            if (i < pathSize-1) {
                sb.append(TagPathParser.PATH_SEPARATOR);
            }
        }
        
        // The Value property is the implied default, so it is left out. Any other property is
        // added after the property separator.
        if (full && prop != null && prop != TagProp.Value) {
        	sb.append(TagPathParser.PROPERTY_SEPARATOR);
        	sb.append(prop.toString());
        }
        
        return sb.toString();        
    }
    
	@Override
	public String toString() {
		return toStringFull();
	}
	
	/**
	 * Compares two tag path objects.
	 * 
	 * @return a negative integer, zero, or a positive integer as this object
	 * is less than, equal to, or greater than the specified object.
	 */
	@Override
    public int compareTo(TagPath that) {
		if (that == null) {
			// Null sorts after every path. This breaks symmetry with Comparable conventions but
			// keeps the existing ordering.
			return -1;
		}
		else {
			// Comparison order is source, then system, then depth, then components, then property.
			// Null and empty source or system compare equal and sort first.
			int cmpSource = compareStrings(this.getSource(), that.getSource());
			if (cmpSource == 0) {
				int cmpSystem = compareStrings(this.getSystem(), that.getSystem());
				if (cmpSystem == 0) {
					// provider and source are the same, next check the path components, 
					// If the number of components is unequal, then the deeper component
					// is "bigger" otherwise, do a string comparison
					
					int thisLen = this.getPathLength();
					int thatLen = that.getPathLength();
					if (thisLen == thatLen) {						
						for (int i = 0; i < thisLen; i++) {
							int cmp = this.getPathComponent(i).compareToIgnoreCase(that.getPathComponent(i));
							if (cmp != 0) {
								return cmp;
							}
						}
						
						// Equal components fall back to the property, with a null property sorting
						// lowest.
						return TypeUtilities.compareNullLow(this.getProperty() == TagProp.Value ? null : this.getProperty(),
								that.getProperty() == TagProp.Value ? null : that.getProperty());
					}
					
					// At this point the lengths differ, so the shallower path sorts first whatever
					// its component text.
					return (thisLen < thatLen) ? -1 : ((thisLen == thatLen) ? 0 : 1);
				}
				else {
					return cmpSystem;
				}
			}
			else {
				return cmpSource;
			}		
		}
	}
    
	/**
	 * Null and empty strings are treated as the same value and sort before any non-empty string.
	 * Non-empty strings compare ignoring case.
	 */
	private int compareStrings(String s1, String s2) {
		boolean s1Empty = TypeUtilities.isNullOrEmpty(s1);
		boolean s2Empty = TypeUtilities.isNullOrEmpty(s2);
		
		if (s1Empty && s2Empty) {
			return 0;
		}
		else if (s1Empty) {
			return -1;
		}
		else if (s2Empty) {
			return 1;
		}
		else {
			return s1.compareToIgnoreCase(s2);
		}
	}
}
