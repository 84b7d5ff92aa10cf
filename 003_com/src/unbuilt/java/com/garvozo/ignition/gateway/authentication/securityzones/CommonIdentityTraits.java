/*
 * Defines the named trait descriptors that identity traits are stored under and that zone settings
 * are matched against. Each descriptor turns a configured setting into a predicate over the raw
 * trait value, in one of several styles: equality, pattern lists, IP ranges, flags or scope bits.
 * IDENTIFIERS and QUALIFIERS split the eight descriptors into two groups of four, each group
 * indexed by name.
 */
package com.garvozo.ignition.gateway.authentication.securityzones;

import com.google.common.base.Predicate;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.Arrays;
import java.util.Map;

import org.python.google.common.collect.Maps;

public interface CommonIdentityTraits {
    /**
     * Matches only when the input equals the setting, as judged by TypeUtilities.equals.
     */
    public static final ZoneTraitDescriptor<String> METHOD_ID = new ZoneTraitDescriptor<String>("method-id", String.class) {
        @Override
        public Predicate<Object> getMatchPredicate(String setting) {
            return new SimpleEqualityPredicate(setting);
        }
    };
    /**
     * The setting is a comma-separated list of patterns, and parts containing a dash are also
     * checked as octet ranges.
     */
    public static final ZoneTraitDescriptor<String> IP_ADDR = new ZoneTraitDescriptor<String>("ip-address", String.class) {
        @Override
        public Predicate<Object> getMatchPredicate(String setting) {
            return new IpAddressPredicate(setting);
        }
    };
    /**
     * Matches when any one of the comma-separated patterns matches the input's string form.
     */
    public static final ZoneTraitDescriptor<String> GW_NAME = new ZoneTraitDescriptor<String>("gw-name", String.class) {
        @Override
        public Predicate<Object> getMatchPredicate(String setting) {
            return new CommaSeparatedSimplePatternPredicate(setting);
        }
    };
    public static final ZoneTraitDescriptor<String> HOST_NAME = new ZoneTraitDescriptor<String>("host-name", String.class) {
        @Override
        public Predicate<Object> getMatchPredicate(String setting) {
            return new CommaSeparatedSimplePatternPredicate(setting);
        }
    };
    /**
     * A true setting requires the input to be true, while a false setting matches any input.
     */
    public static final ZoneTraitDescriptor<Boolean> IS_SECURE = new ZoneTraitDescriptor<Boolean>("is-secure", Boolean.class) {
        @Override
        public Predicate<Object> getMatchPredicate(Boolean setting) {
            return new RequiredIfSetPredicate(TypeUtilities.toBool(setting));
        }
    };
    public static final ZoneTraitDescriptor<Boolean> DIRECT_CONNECTION = new ZoneTraitDescriptor<Boolean>("direct-connection", Boolean.class) {
        @Override
        public Predicate<Object> getMatchPredicate(Boolean setting) {
            return new RequiredIfSetPredicate(TypeUtilities.toBool(setting));
        }
    };
    public static final ZoneTraitDescriptor<Integer> SCOPE = new ZoneTraitDescriptor<Integer>("scope", Integer.class) {
        @Override
        public Predicate<Object> getMatchPredicate(Integer setting) {
            // Matches if the input shares any scope bit with the setting
            return (v) -> {
                // With a setting of 5 (bits 1 and 4), an input of 4 gives 5 & 4 = 4 and matches,
                // but an input of 2 gives 0 and fails. A setting of 0 never matches.
                return (TypeUtilities.toInteger(setting) & TypeUtilities.toInteger(v)) > 0;
            };
        }
    };
    public static final ZoneTraitDescriptor<String> USER_ROLE = new ZoneTraitDescriptor<String>("user-role", String.class) {
        @Override
        public Predicate<Object> getMatchPredicate(String setting) {
            return new CommaSeparatedSimplePatternPredicate(setting);
        }
    };



    /**
     * Guava's uniqueIndex keys each descriptor by getName, keeps list order, and throws
     * IllegalArgumentException if two names collide.
     */
    public static final Map<String, ZoneTraitDescriptor> IDENTIFIERS = Maps.uniqueIndex(
        Arrays.asList(
            METHOD_ID, IP_ADDR, GW_NAME, HOST_NAME
        ), v -> v.getName()
    );

    /**
     * Holds the second group of four descriptors, indexed by name in the same way as IDENTIFIERS.
     */
    public static final Map<String, ZoneTraitDescriptor> QUALIFIERS = Maps.uniqueIndex(
        Arrays.asList(
            IS_SECURE, DIRECT_CONNECTION, SCOPE, USER_ROLE
        ), (v) -> v.getName()
    );
}
