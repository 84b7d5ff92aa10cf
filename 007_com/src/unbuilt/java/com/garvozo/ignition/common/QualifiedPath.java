package com.garvozo.ignition.common;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Encapsulates a path that is made up of components that are
 * equivalent to {@link QualifiedValue qualified} pieces. Basically it allows you
 * to have a qualified path made up of multiple qualifiers,
 *
 * i.e.   sys:node/tag:/folder/member1/member2.
 *
 * It allows access to each  of the components, the id and values, methods to
 * create path lineages.
 *
 * You can find a single component by index from {@link #getPathComponent(int)}, or
 * any component via it's id with {@link #getPathComponentOrElse(String,String)}
 *
 */
public class QualifiedPath implements Serializable, Path
{
    private static final long serialVersionUID = 1L;

    protected static final String SUBPART_SEPERATOR = "/";
    protected static final String PART_SEPERATOR = ":/";
    protected static final String COMPONENTID_SEPERATOR = ":";

    private Part[] parts;

    private String toStringCache = null;

    public QualifiedPath() {
    }

    private QualifiedPath( Part[] parts )
    {
        this.parts = parts;
    }

    private QualifiedPath( List<Part> existing, List<Part> newParts )
    {
        if( existing != null )
        {
            // The array is sized for both lists. Example: 3 existing parts plus 2 new parts gives
            // a length of 5.
            parts = new Part[existing.size() + newParts.size()];
            System.arraycopy( existing.toArray(), 0, parts, 0, existing.size() );

            boolean lookForSub = true;
            int lastIdPart = -1;
            // Finds the last part that carries a component id; lastIdPart stays -1 when no
            // existing part is qualified.
            for( int x = existing.size() - 1; x >= 0; x-- )
            {
                if( !StringUtils.isBlank( existing.get( x ).compId ) )
                {
                    lastIdPart = x;
                    break;
                }
            }
            // New parts are appended starting at index existing.size(), right after the copied
            // existing parts.
            for( int i = 0, j = existing.size(); i < newParts.size(); i++, j++ )
            {
                parts[j] = newParts.get( i );

                // Rebuilds the owning part for each leading id-less new part until the first part
                // that has an id. The copy keeps compId and value as they are, so the array gains
                // a new but equal Part.
                if( lookForSub && lastIdPart >= 0 && StringUtils.isBlank( parts[j].getId() ) )
                    parts[lastIdPart] = new Part( parts[lastIdPart], true );
                else
                    lookForSub = false;
            }
        }
        else
        {
            parts = newParts.toArray( new Part[newParts.size()] );
        }
    }

    /**
     * Varargs is a list of IDs/value pairs, so it should be even
     *
     * @param idValPairs
     */
    public static QualifiedPath of( String... idValPairs )
    {
        if( idValPairs == null || idValPairs.length == 0 )
            return new QualifiedPath();

        assert( idValPairs.length % 2 == 0 );

        List<Part> parts = new ArrayList<>();
        for( int i = 0; i < idValPairs.length; i += 2 )
        {
            parts.addAll( parseSubParts( idValPairs[i], idValPairs[i+1] ) );
        }

        return new QualifiedPath( parts.toArray( new Part[parts.size()] ) );
    }



    public QualifiedPath extend( String id, String value )
    {
        // A path built with the no-arg constructor has null parts, so extend passes null and the
        // new path holds only the parsed pair.
        return new QualifiedPath(  parts == null ? null : Arrays.asList( parts ),  parseSubParts( id, value ) );
    }

    public QualifiedPath prepend( String id, String value )
    {
        // The parsed pair goes first and the current parts follow. Null parts count as an empty
        // list.
        return new QualifiedPath( parseSubParts( id, value ),  parts == null ? new ArrayList<Part>() : Arrays.asList( parts ) );
    }

    public QualifiedPath insert( String id, String value, String beforeComponentId )
    {
        int ndx = indexOf( beforeComponentId );
        // Lookup is case-insensitive, and a blank id or an empty path throws here as well.
        if( ndx < 0 ) throw new IllegalArgumentException( String.format( "Component '%s' not found in path '%s'", beforeComponentId, this.toString() ) );

        List<Part> subParts = parseSubParts( id, value );

        // If id and value are both blank, parseSubParts can return nothing, and then this same
        // instance is returned.
        if( subParts == null || subParts.size() == 0 )
            return this;

        List<Part> newParts = new ArrayList<Part>();
        for( int i = 0; i < ndx; i++) newParts.add(parts[i]);
        newParts.addAll( subParts );
        // Starts at ndx so the component that was searched for, along with every part after it,
        // ends up after the inserted parts.
        for( int i = ndx; i < parts.length; i++) newParts.add(parts[i]);

        return new QualifiedPath( newParts.toArray( new Part[newParts.size()] ) );
    }

    @Override
    public int getPathLength()
    {
        return parts == null ? 0 : parts.length;
    }

    @Nullable
    public Part getPart( int i )
    {
        return parts != null ? parts[i] : null;
    }

    @Override
    public String getPathComponent( int i )
    {
        return parts[i].toStringSimple();
    }

    @Override
    public String getLastPathComponent()
    {
        return ( getPathLength() > 0 ? getPathComponent( getPathLength() - 1 ) : null );
    }

    @Nullable
    public String getLastPathComponentId()
    {
        for( int pos = getPathLength() - 1; pos >= 0;  pos-- )
        {
            if( parts[pos].getId() != null )
                return parts[pos].getId();
        }
        return null;
    }

    public String getFirstPathComponent()
    {
        return ( getPathLength() > 0 ? getPathComponent( 0 ) : null );
    }


    public String getFirstPathComponentId()
    {
        return ( getPathLength() > 0 ? parts[0].getId() : null );
    }

    private QualifiedPath identifiedSubPath( int startNdx )
    {
        QualifiedPath ret = null;
        // indexOf returns -1 for a missing id, so subpath(id) gives null when the id is absent.
        if( startNdx < 0 )
            return null;


        // Skip over any sub-parts attached to the starting node..
        for( int i = (startNdx + 1); i < getPathLength(); i++  )
        {
            if( parts[i].getId() != null )
                break;

            startNdx++;
        }

        // If every part after the start is id-less, newLen works out to 0 and an empty path comes
        // back, not null.
        if( startNdx < getPathLength() )
        {
            int newLen = parts.length - ( startNdx + 1 );
            Part[] newParts = new Part[newLen];
            System.arraycopy( parts, startNdx + 1, newParts, 0, newLen );
            ret = new QualifiedPath( newParts );
        }

        return ret;
    }

    public QualifiedPath subpath()
    {
        return identifiedSubPath( 0 );
    }

    public QualifiedPath subpath( String id )
    {
        return identifiedSubPath( indexOf( id ) );
    }


    private int indexOfLastQualifiedPart()
    {
        // Locate the last entries with qualifiers
        int endNdx = parts == null ? -1 : parts.length - 1;
        // Stops at index 0 even when part 0 has no id, so a non-empty path always yields 0 or
        // more.
        while( endNdx > 0 )
        {
            if( parts[endNdx].getId() == null )
                endNdx--;
            else
                break;
        }
        return endNdx;
    }


    /**
     * Returns a new path holding only the parts before the last qualified part.
     * @return the truncated path, or null if there are no parts
     */
    public QualifiedPath strip()
    {
        int endNdx = indexOfLastQualifiedPart();
        QualifiedPath ret = null;
        if( endNdx >= 0 )
        {
            // The last qualified part and all sub-parts after it are dropped. Example: parts [sys,
            // a, tag, b] give endNdx 2 and keep [sys, a].
            int newLen = endNdx;
            Part[] newParts = new Part[newLen];
            System.arraycopy(parts, 0, newParts, 0, newLen);
            ret = new QualifiedPath( newParts );
        }
        return ret;
    }


    public QualifiedPath remove( String id )
    {
        int ndx = this.indexOf( id );
        if( ndx < 0 )
            return this;


        int len = 1;
        // len counts the part holding the id plus the id-less sub-parts that trail it, since all
        // of them are removed together.
        for( int j = ndx + 1; j < parts.length; j++ ) if(parts[j].getId() == null ) len++; else break;

        Part[] newArry = new Part[parts.length - len];

        int newNdx = 0;
        for( int i = 0; i < ndx; i++ ) newArry[newNdx++] = parts[i];
        for( int i = ndx + len; i < parts.length; i++ ) newArry[newNdx++] = parts[i];

        return new QualifiedPath( newArry );
    }

    public QualifiedPath replace( String id, String value )
    {
        int ndx = this.indexOf( id );
        if( ndx < 0 )
            return this;

        List<Part> newParts = parseSubParts( id, value );

        int len = 1;
        for( int j = ndx + 1; j < parts.length; j++ ) if(parts[j].getId() == null ) len++; else break;

        // The array grows or shrinks by the difference between the new sub-part count and the old
        // one. Example: 5 parts, an old group of 2 and 3 new parts give 6.
        Part[] newArry = new Part[parts.length + ( newParts.size() - len ) ];

        for( int i = 0; i < ndx; i++ ) newArry[i] = parts[i];
        for( int i = ndx, j = 0; j < newParts.size(); i++, j++ )
            newArry[i] = newParts.get(j);

        // Copies the parts after the old group to their new positions, shifted by newParts.size()
        // - len.
        for( int i = (ndx + newParts.size()), j = (ndx + len); j < parts.length; i++, j++ ) newArry[i] = parts[j];

        return new QualifiedPath( newArry );
    }

    protected int indexOf( String id )
    {
        if( StringUtils.isBlank( id ) || parts == null  )
            return -1;

        for( int i = 0; i < parts.length; i++ )
        {
            // Ids are compared ignoring case, and the first match wins if the same id shows up
            // more than once.
            if( id.equalsIgnoreCase( parts[i].getId() )  )
                return i;
        }
        return -1;
    }



    /**
     * Searches the path for an ID part in the path and returns it.
     *
     * Will return ALL Parts assigned to the id, that is the part carrying the id
     * followed by all unqualified sub-parts up to the next qualified part.
     *
     * If the id is not found, null is returned.
     *
     * @param id
     */
    @Nullable
    protected Part[] getPartsFor( @Nullable String id )
    {
        Part[] ret = null;
        int ndx;
        if( StringUtils.isBlank( id ) || parts == null || (ndx=indexOf( id )) < 0  )
        {
            return ret;
        }
        else
        {
            Part root = parts[ndx];

            int subParts = 0;
            // Every id-less part up to the next qualified part counts as a sub-part of the one
            // found.
            for( int  j = (ndx + 1); j < parts.length; j++ ) if(parts[j].getId()==null) subParts++; else break;

            ret = new Part[subParts+1];
            ret[0] = root;
            for( int i= 0; i < subParts; i++ )
            {
                ret[i+1] = parts[ndx + i + 1];
            }
        }
        return ret;
    }

    /**
     * Looks for "id" to determine if it exists as a qualifier in this particular path, then returns the path component
     * associated with the qualifier.
     *
     * You can use the return value to check for existence
     *
     * @param id the qualifier id to look for, ie. drv
     * @return the path component for this qualifier, or null
     */
    @Nullable
    public String getPathComponent( @Nullable String id )
    {
        String ret = null;
        Part[] parts = getPartsFor( id );
        if( parts != null  && parts.length > 0 )
        {
            StringBuilder s = new StringBuilder();
            // A part whose value is null contributes nothing, though its separator is still
            // written.
            if( parts[0].getValue() != null )
                s.append( parts[0].toStringSimple() );

            for( int i = 1; i < parts.length; i++ )
            {
                // The separator comes before each sub-part, so a null sub-part value leaves an
                // empty segment such as "a/".
                s.append( SUBPART_SEPERATOR );
                if( parts[i].getValue() != null )
                        s.append(parts[i].toStringSimple());
            }
            ret = s.toString();
        }
        return ret;
    }

    /**
     * Looks for "id" to determine if it exists as a qualifier in this particular path, then returns the path component
     * associated with the qualifier.
     *
     * If the qualifier doesn't exist, then we return "orElse".
     *
     * If the qualifier exists, then we return the path component associated with the qualifier
     *
     * @param id the qualifier id to look for, ie. drv
     * @param orElse the value to return if the qualifier 'id' was not found
     */
    @Nonnull
    public String getPathComponentOrElse( @Nullable String id, @Nonnull String orElse )
    {
        String c = getPathComponent( id );
        return c == null ? orElse : c;
    }

    public boolean hasPathComponent( String id )
    {
        return indexOf( id ) >= 0;
    }


    /**
     * Returns this path without its last part.
     *
     * @return a new QualifiedPath representing the parent path
     */
    @Override
    public QualifiedPath getParentPath()
    {
        Part[] newParts = null;
        if( getPathLength() > 1 )
        {
            newParts = new Part[ getPathLength() - 1 ];
            // A path with one part or none turns into a path with null parts, and that path is
            // empty.
            System.arraycopy( parts, 0, newParts, 0, parts.length - 1 );
        }
        return new QualifiedPath( newParts );
    }

    @Override
    @Nonnull
    public String toString()
    {
        // The cache is filled only once. This relies on parts never changing after construction,
        // which holds because every modifying method returns a new instance.
        if( toStringCache == null )
        {
            // An empty path gives back "" without setting the cache, so the check runs again on
            // every call.
            if( parts == null )
                return "";

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.length; i++)
            {
                sb.append(parts[i].toString());
                if (i < parts.length - 1)
                {
                    //see if next item is a qualifier:
                    if (parts[i + 1].compId == null)
                        sb.append(SUBPART_SEPERATOR);
                    else
                        sb.append(PART_SEPERATOR);
                }
            }

            toStringCache = sb.toString();
        }
        return toStringCache;
    }

    @Nonnull
    public String toStringSimple()
    {
        // Ids and qualifier separators are left out, so different paths can produce the same
        // simple string.
        StringBuilder sb = new StringBuilder();
        if( parts != null )
        {
            for( int i = 0; i < parts.length; i++ )
            {
                sb.append( parts[i].toStringSimple() );
                if( i < parts.length - 1)
                {
                    sb.append(SUBPART_SEPERATOR);
                }
            }

            return sb.toString();
        }
        return "";
    }


    /**
     * Am I an ancestor of the given path?
     * @param child
     */
    @Override
    public boolean isAncestorOf( Path child )
    {
        // An empty path is an ancestor of any path. A path counts as its own ancestor, because
        // equal lengths pass this check.
        if( child.getPathLength() < getPathLength() )
            return false;

        // Check that each path component matches!
        for( int i = 0; i < getPathLength(); i++ )
        {
            if( !getPathComponent( i ).equalsIgnoreCase( child.getPathComponent( i ) ))
                return false;
        }

        return true;
    }



    @Override
    public int hashCode()
    {
        // equals() ignores case, so the hash must too
        return toString().toLowerCase( Locale.ROOT ).hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == null )
            return false;

        // Any object whose toString matches ignoring case counts as equal, whatever its type.
        return toString().equalsIgnoreCase( obj.toString() );
    }


    /**
     * Parses a Fully escaped, valid path composed of QualifiedPath segments, ie.
     *         sys:someValue/drv/tag
     *
     * You must ensure that the string were parsing is escaped back into native format.
     * @param value
     *
     * @return the parsed path, or null if the value is blank
     * @throws IOException
     */
    public static QualifiedPath parse( String value ) throws IOException
    {
        if( StringUtils.isBlank(value) )
            return null;


        // First, break the path up into qualified sub parts
        final String[] parts = value.split( PART_SEPERATOR );

        List<Part> igParts = new ArrayList<>();


        // Then, split each into its id and its sub-parts
        for( String s : parts )
        {
            String id, sub;
            int ndx;
            // Only the first ':' is taken as the id separator, and the rest belongs to the value.
            // A segment without ':' has no id.
            if( (ndx=s.indexOf( COMPONENTID_SEPERATOR )) < 0 )
            {
                id = null;
                sub = s;
            }
            else
            {
                id = s.substring( 0, ndx );
                sub = s.substring( ndx + COMPONENTID_SEPERATOR.length() );
            }
            igParts.addAll( parseSubParts( id, sub ) );
        }

        return new QualifiedPath( igParts.toArray( new Part[igParts.size()] ) );
    }



    /**
     * Same as parse(String), but we don't throw an exception !
     * @param value
     */
    public static QualifiedPath parseSafe( String value )
    {
        try
        {
            return parse( value );
        }
        catch( Exception ex )
        {
            // Every exception ends up as null, which makes a null return impossible to tell apart
            // from blank input.
            return null;
        }
    }


    protected static List<Part> parseSubParts( String id, String value )
    {
        if( value == null )
        {
            // A null value gives one part that holds the id and has a null value, and toString
            // renders it as "id:null".
            return Arrays.asList( new Part( id, null, 0 ) );
        }

        // String.split drops trailing empty strings, so "a/b/" produces 2 sub-parts. An empty
        // value produces a single empty sub-part.
        String[] subParts = value.split( SUBPART_SEPERATOR );
        List<Part> ret = new ArrayList<>( subParts.length );

        // First part is always Qualified with the current id
        int i = 0;
        if( !StringUtils.isBlank( id ) )
            ret.add(new Part( id, subParts[i++], (subParts.length - 1) ) );

        for( ; i < subParts.length; i++ )
            ret.add( new Part( subParts[i] ) );

        return ret;
    }


    public static class Part implements Serializable
    {
        private static final long serialVersionUID = -1423325515878779877L;

        final private String compId, value;

        /**
         * extendSubPart is not used, and the result carries the same compId and value as copy.
         */
        public Part( Part copy, boolean extendSubPart )
        {
            compId = copy.compId;
            value = copy.value;
        }

        public Part( String value )
        {
            this.compId = null;
            this.value = value;
        }

        /**
         * subParts is not stored, so a Part holds only its id and value.
         */
        public Part( String id, String value, int subParts )
        {
            this.compId = id;
            this.value = value;
        }

        public String getId()
        {
            return compId;
        }

        public Object getValue()
        {
            return value;
        }

        @Override
        public String toString()
        {
            // Renders as "id:value" when the part has an id and as the bare value otherwise.
            return compId == null? value : compId + COMPONENTID_SEPERATOR + value;
        }

        /**
         * Leaves out the id and may return null.
         */
        public String toStringSimple()
        {
            return value;
        }


        @Override
        public boolean equals( Object obj )
        {
            // equals is overridden here but hashCode is not.
            if( obj != null && obj instanceof Part )
            {
                Part other= (Part)obj;
                return Objects.equals( compId, other.compId ) && Objects.equals( value, other.value );
            }
            return false;
        }
    }


    public static class Builder
    {
        private final List<Pair<String,String>> idValuePairs = new ArrayList<>();

        public Builder set( String id, String value )
        {
            // Pairs are kept in the order they were set, and setting the same id twice adds a
            // second qualifier.
            idValuePairs.add( new ImmutablePair( id, value ) );
            return this;
        }

        public Builder setMachine( String machineValue )
        {
            return set( "mid", machineValue );
        }

        public Builder setSystem( String systemValue )
        {
            return set( "sys", systemValue );
        }

        public Builder setDriver( String driverValue )
        {
            return set( "drv", driverValue );
        }

        public Builder setTag( String tagValue )
        {
            return set( "tag", tagValue );
        }

        public Builder setAlarm( String alarmValue )
        {
            return set( "alm", alarmValue );
        }

        public Builder setEvent( String eventValue )
        {
            return set( "evt", eventValue );
        }

        public Builder setProvider( String providerValue )
        {
            return set( "prov", providerValue );
        }

        public Builder setUser( String userValue )
        {
            return set( "usr", userValue );
        }

        public Builder setProperty( String propName )
        {
            return set( "prop", propName );
        }

        public Builder setSource( String source )
        {
            return set( "source", source );
        }

        public Builder setProject( String project )
        {
            return set( "project", project );
        }

        public QualifiedPath build()
        {
            List<Part> parts = new ArrayList<>();
            for( Pair<String, String> p : idValuePairs )
            {
                parts.addAll( parseSubParts( p.getLeft(), p.getRight() ) );
            }

            return new QualifiedPath( parts.toArray( new Part[parts.size()] ) );
        }
    }


    public static class QualifiedPathSimpleTypeAdapter implements JsonSerializer<QualifiedPath>, JsonDeserializer<QualifiedPath>
    {

        @Override
        public QualifiedPath deserialize( JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext ) throws JsonParseException
        {
             // A string that is blank or fails to parse deserializes to null and does not throw.
             return QualifiedPath.parseSafe( jsonElement.getAsString() );
        }

        @Override
        public JsonElement serialize( QualifiedPath qualifiedPath, Type type, JsonSerializationContext jsonSerializationContext )
        {
            // Writes the full qualified string form, which deserialize reads back through parse.
            return new JsonPrimitive( qualifiedPath.toString() );
        }
    }
}
