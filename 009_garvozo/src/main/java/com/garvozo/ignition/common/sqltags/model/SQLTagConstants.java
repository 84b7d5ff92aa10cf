package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;

import java.util.Arrays;

/**
 * Constants and helpers for user defined type tag paths.
 */
public class SQLTagConstants {
    
    public static final String UDT_ROOT = "_types_";
    public static final TagPath UDT_ROOT_PATH = new BasicTagPath(null, Arrays.asList(UDT_ROOT));
    
    public static final String UDT_FUNC_DEPENDANT_COUNT = "_dependentcount_";

    public static boolean isTypePath( TagPath path ) {
        if ( path == null || path.getPathLength() <= 0 ) {
            return false;
        } 
        // Only the first component is checked, ignoring case, so "_TYPES_/x" also counts as a type
        // path.
        return path.getPathComponent( 0 ).equalsIgnoreCase( UDT_ROOT_PATH.getItemName() );
        
    }
    
    /**
     * Ensure a path is prepended with _types_
     */
    public static TagPath makeTypePath( TagPath path ) {
        
        if ( path == null ) return null;
        // Idempotent: a path already under the root is returned unchanged.
        if ( !isTypePath( path ) ) {
            path = BasicTagPath.append( UDT_ROOT_PATH, path );
        }
        return path;
    }
    
    /**
     * Strip and return a non-type path. Strip _types_ off of it.
     */
    public static TagPath makeNonTypePath( TagPath path ) {
        
        if ( path == null ) return null;
        // Removes only the leading root component. A non-type path is returned as is.
        if ( isTypePath( path ) ) {
            if ( path.getPathLength() != 0 )
                path = BasicTagPath.subPath( path, 1, path.getPathLength() - 1 );
        }
        return path;
        
    }
}
