/*
 * Declares the security-zone traits as constant descriptors and indexes them by name into two
 * lookup maps. Each descriptor turns a zone's configured setting into a predicate over a
 * connection's value. Identifier traits match on where a connection comes from: exact method id,
 * IP patterns or ranges, and comma-separated patterns for gateway and host name. Qualifier traits
 * match on connection properties: booleans that are required only when set, a scope bitmask and
 * role patterns. Maps.uniqueIndex keys both maps by trait name, so two traits sharing a name would
 * fail class initialization.
 */
package com.garvozo.ignition.gateway.authentication.securityzones;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.Arrays;
import java.util.Map;

public interface CommonIdentityTraits {
    ZoneTraitDescriptor<String> METHOD_ID = new ZoneTraitDescriptor<>("method-id", String.class) {
        @Override
        public Predicate<Object> getMatchPredicate(final String setting) {
            // Matches only when the input equals the setting per TypeUtilities.equals, with no
            // pattern support.
            return new SimpleEqualityPredicate(setting);
        }
    };

    ZoneTraitDescriptor<String> IP_ADDR = new ZoneTraitDescriptor<>("ip-address", String.class) {
        @Override
        public Predicate<Object> getMatchPredicate(final String setting) {
            // Delegates to IpAddressPredicate, which accepts both simple patterns and per-octet
            // numeric ranges.
            return new IpAddressPredicate(setting);
        }
    };

    ZoneTraitDescriptor<String> GW_NAME = new ZoneTraitDescriptor<>("gw-name", String.class) {
        @Override
        public Predicate<Object> getMatchPredicate(final String setting) {
            // Matches if the gateway name fits any one of the comma-separated patterns in the
            // setting.
            return new CommaSeparatedSimplePatternPredicate(setting);
        }
    };

    ZoneTraitDescriptor<String> HOST_NAME = new ZoneTraitDescriptor<>("host-name", String.class) {
        @Override
        public Predicate<Object> getMatchPredicate(final String setting) {
            return new CommaSeparatedSimplePatternPredicate(setting);
        }
    };

    ZoneTraitDescriptor<Boolean> IS_SECURE = new ZoneTraitDescriptor<>("is-secure", Boolean.class) {
        @Override
        public Predicate<Object> getMatchPredicate(final Boolean setting) {
            // A setting of false matches every input, while true requires the connection's value
            // to convert to true.
            return new RequiredIfSetPredicate(TypeUtilities.toBool(setting));
        }
    };

    ZoneTraitDescriptor<Boolean> DIRECT_CONNECTION = new ZoneTraitDescriptor<>("direct-connection", Boolean.class) {
        @Override
        public Predicate<Object> getMatchPredicate(final Boolean setting) {
            return new RequiredIfSetPredicate(TypeUtilities.toBool(setting));
        }
    };

    ZoneTraitDescriptor<Integer> SCOPE = new ZoneTraitDescriptor<>("scope", Integer.class) {
        @Override
        public Predicate<Object> getMatchPredicate(final Integer setting) {
            // Matches when the setting and the input share at least one bit: setting 6 with input
            // 4 gives 6 & 4 = 4, a match, while input 1 gives 0, no match.
            return v -> (TypeUtilities.toInteger(setting) & TypeUtilities.toInteger(v)) > 0;
        }
    };

    ZoneTraitDescriptor<String> USER_ROLE = new ZoneTraitDescriptor<>("user-role", String.class) {
        @Override
        public Predicate<Object> getMatchPredicate(final String setting) {
            // Roles are matched the same way as names, against any comma-separated pattern.
            return new CommaSeparatedSimplePatternPredicate(setting);
        }
    };

    // Identifying traits
    Map<String, ZoneTraitDescriptor> IDENTIFIERS = Maps.uniqueIndex(
            Arrays.asList(CommonIdentityTraits.METHOD_ID, CommonIdentityTraits.IP_ADDR, CommonIdentityTraits.GW_NAME,
                    CommonIdentityTraits.HOST_NAME), ZoneTraitDescriptor::getName);

    // Traits qualifying a connection. Stuff like whether it's secure, the scope, or the user role.
    Map<String, ZoneTraitDescriptor> QUALIFIERS =
            Maps.uniqueIndex(Arrays.asList(CommonIdentityTraits.IS_SECURE, CommonIdentityTraits.DIRECT_CONNECTION,
                    CommonIdentityTraits.SCOPE, CommonIdentityTraits.USER_ROLE), ZoneTraitDescriptor::getName);


}
