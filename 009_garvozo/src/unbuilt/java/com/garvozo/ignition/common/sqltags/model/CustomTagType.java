package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.sqltags.model.types.ExtendedTagType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;

/**
 * A custom tag type representation, to easily identify by subtype string.
 */
public class CustomTagType
    implements ExtendedTagType
{
    private String subType;
    
    public CustomTagType( int subType ) {
        // The int is kept as its decimal text, e.g. 7 becomes "7" and the id "_custom_7". Equality
        // and hash use this text, so instances built from the same int are equal.
        this.subType = Integer.valueOf( subType ).toString();
    }

    public TagType getCoreType()
    {
        return TagType.Custom;
    }

    public String getSubType()
    {
        return subType;
    }
    
    /**
     * Returns a type id built from the subtype.
     */
    public String getUUID()
    {
        return String.format( "_custom_%s", subType );
    }

    @Override
    public boolean equals(Object obj) {
        return (obj != null) && (obj instanceof CustomTagType) && (((CustomTagType)obj).subType.equals( this.subType ));
    }

    @Override
    public int hashCode() {
        return subType.hashCode();
    }

}
