/*
 * Enumerates the kinds of object in a tag tree and parses them from text without regard to case,
 * accepting a few extra alias spellings.
 */
package com.garvozo.ignition.common.tags.config.types;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public enum TagObjectType {
    Unknown,
    Property,
    Node,
    Folder,
    AtomicTag,
    UdtInstance,
    UdtType,
    TagModel,
    Provider;

    static final Map<String,TagObjectType> lcaseNames;
    static {
        // Filled once when the class loads: first each constant's lowercase name, then the
        // aliases, so "UDT_DEF" and "UdtType" both reach UdtType.
        lcaseNames = new HashMap<>();

        for( TagObjectType t : values() )
            lcaseNames.put( t.name().toLowerCase(), t );
        //Additional aliases for existing types.
        lcaseNames.put( "udt_def",     UdtType     );
        lcaseNames.put( "udt_inst",    UdtInstance );
        lcaseNames.put( "scalar",      AtomicTag   );
        lcaseNames.put( "standard",    AtomicTag   );
        lcaseNames.put( "tag",         AtomicTag   );
    }

    public static TagObjectType fromString( String value ) {
        // A null value becomes "" before lowercasing, and any unmapped text yields Unknown; for
        // example, "Scalar" becomes "scalar", which maps to AtomicTag.
        return lcaseNames.getOrDefault( StringUtils.lowerCase( StringUtils.defaultString( value ) ), Unknown );
    }

    public boolean isComplexTag() {
        return this == UdtType || this == UdtInstance;
    }
}
