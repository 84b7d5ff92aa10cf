/*
 * Lists the user attributes, each with a flag for whether its values compare case-sensitively;
 * only id is case-sensitive. parse maps a name to its constant, ignoring the case of the name.
 */
package com.garvozo.ignition.gateway.auth.user;

import com.google.common.collect.ImmutableSortedMap;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum UserAttribute {
    id(true),
    username(false),
    firstname(false),
    lastname(false),
    email(false),
    roles(false);

    /**
     * Keyed by constant name and ordered case-insensitively, so lookups for "UserName" and
     * "USERNAME" both find username.
     */
    private static final ImmutableSortedMap<String, UserAttribute> PARSE_MAP = ImmutableSortedMap.copyOf(
        Arrays.stream(UserAttribute.values()).collect(Collectors.toMap(
            Enum::toString,
            Function.identity()
        )),
        String.CASE_INSENSITIVE_ORDER
    );

    private final boolean caseSensitive;

    UserAttribute(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * A name that matches no constant, such as "phone", gives an empty Optional.
     */
    public static Optional<UserAttribute> parse(String name) {
        // a null name yields an empty result without querying the map
        return Optional.ofNullable(name).map(PARSE_MAP::get);
    }
}
