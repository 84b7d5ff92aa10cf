/*
 * Deprecated interface holding only a policy enum for creating a tag that already exists, plus a
 * lenient parser from text.
 */
package com.garvozo.ignition.common.sqltags.model;

@SuppressWarnings({"ClassNamingConvention", "InterfaceNamingConvention"})
@Deprecated
public interface TagManagerBase
{
    /**
     * What to do if a tag we want to create already exists.
     *
     */
    @Deprecated
    enum CollisionPolicy
    {
        Abort,
        Overwrite,
        Rename,
        Ignore,
        MergeOverwrite;

        public static CollisionPolicy fromString(String value)
        {
            char first = value.toUpperCase().charAt(0);
            // No constant name starts with 'U', so that letter is mapped to MergeOverwrite here.
            if (first == 'U') {
                return MergeOverwrite;
            }
            for (CollisionPolicy p : CollisionPolicy.values())
            {
                // The initials A, O, R, I, M all differ, so any word starting with one selects
                // that constant, e.g. "over" gives Overwrite.
                if (p.name().equalsIgnoreCase(value) || (p.name().charAt(0) == first)) {
                    return p;
                }
            }

            throw new IllegalArgumentException(String.format("Collision policy '%s' not found", value));
        }
    }
}
