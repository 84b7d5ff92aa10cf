/*
 * Defines the base for a named, typed trait that can live in a property set and also build a match
 * predicate from a zone's setting, along with the reusable predicate kinds the traits pick from. A
 * subclass's getMatchPredicate chooses exact equality, a single simple pattern, any of several
 * comma-separated patterns, IP patterns with numeric octet ranges, or a boolean that is required
 * only when set. Each predicate parses its setting once in its constructor and then is applied to
 * each input value.
 */
package com.garvozo.ignition.gateway.authentication.securityzones;

import com.google.common.base.Predicate;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Something that can be put into a property set, but also accept a single value and compare it to the trait's
 * setting to determine whether it matches.
 */
public abstract class ZoneTraitDescriptor<T> extends BasicDescriptiveProperty<T> {
    public ZoneTraitDescriptor(final String name, Class<? extends T> clazz) {
        super(name, (Class) clazz);
    }

    /**
     * Implementations turn a configured setting into a predicate that receives the connection's
     * raw value as an Object, so each predicate converts the input itself.
     */
    public abstract Predicate<Object> getMatchPredicate(T setting);

    protected static class SimpleEqualityPredicate implements Predicate<Object> {
        Object value;

        public SimpleEqualityPredicate(final Object value) {
            this.value = value;
        }

        @Override
        public boolean apply(final Object input) {
            return TypeUtilities.equals(value, input);
        }
    }

    protected static class SimplePatternPredicate implements Predicate<Object> {
        String pattern;

        public SimplePatternPredicate(final String pattern) {
            this.pattern = pattern;
        }

        @Override
        public boolean apply(final Object input) {
            // The input is converted to a string first, so non-string values are compared in their
            // string form.
            return SimplePatternSearcher.matches(pattern, TypeUtilities.toString(input));
        }
    }

    protected static class CommaSeparatedSimplePatternPredicate implements Predicate<Object> {
        List<Predicate<Object>> conditions = new ArrayList<>();

        public CommaSeparatedSimplePatternPredicate(final String pattern) {
            // Entries are not trimmed here; SimplePatternSearcher trims each pattern, so "a, b"
            // still matches "b".
            final String[] parts = pattern.split(",");
            // Each comma-separated piece becomes its own pattern, and apply returns true at the
            // first piece that matches and false if none do.
            for (final String p : parts) {
                conditions.add(new SimplePatternPredicate(p));
            }
        }

        @Override
        public boolean apply(final Object input) {
            for (final Predicate<Object> p : conditions) {
                if (p.apply(input)) {
                    return true;
                }
            }
            return false;
        }
    }

    // Input string is something like 192.168.1.1,10.80-88.100-200.0-255.
    protected static class IpAddressPredicate implements Predicate<Object> {
        List<Predicate<Object>> conditions = new ArrayList<>();
        List<String> rangeConditions = new ArrayList<>();

        public IpAddressPredicate(final String pattern) {
            // Every piece is kept as a plain pattern. Pieces that contain a dash are also kept,
            // trimmed, for the numeric octet check below.
            final String[] parts = pattern.split(",");
            for (final String p : parts) {
                conditions.add(new SimplePatternPredicate(p));
                if (p.contains("-")) {
                    rangeConditions.add(p.trim());
                }
            }
        }

        @Override
        public boolean apply(final Object input) {
            // Plain pattern matching is tried first, and the range check runs only when no pattern
            // matched.
            for (final Predicate<Object> p : conditions) {
                if (p.apply(input)) {
                    return true;
                }
            }
            boolean foundInRange = false;
            if (!rangeConditions.isEmpty() && input != null) {
                final String theInput = TypeUtilities.toString(input).trim();
                // Octets are split on literal dots; the regex escape is needed because a bare dot
                // would match any character.
                final String[] inputSubnets = theInput.split("\\.");

                // A range condition matches when every input octet passes, and the first matching
                // range ends the search.
                for (final String rangeCondition : rangeConditions) {
                    final String[] rangeSubnets = rangeCondition.split("\\.");
                    boolean foundInThisRange = true;
                    // The loop is driven by the input's octet count, so a range with fewer
                    // octets than the input does not match.
                    for (int i = 0; i < inputSubnets.length; i++) {
                        if (i >= rangeSubnets.length) {
                            foundInThisRange = false;
                            break;
                        }
                        final String subnet = inputSubnets[i];
                        final String rangeSubnet = rangeSubnets[i];
                        // If any of the rangeSubnet values are numeric and not equal, then forget about it.
                        if (StringUtils.isNumeric(rangeSubnet)) {
                            if (!rangeSubnet.equals(subnet)) {
                                foundInThisRange = false;
                                break;
                            }
                        } else if (rangeSubnet.contains("-")) {
                            final String[] rangeVals = rangeSubnet.split("-");
                            final String firstValStr = rangeVals[0];
                            final short firstVal = Short.valueOf(firstValStr);
                            final String lastValStr = rangeVals[1];
                            final short lastVal = Short.valueOf(lastValStr);
                            final short inputSubnetVal;
                            inputSubnetVal = Short.valueOf(subnet);
                            // Unlike the numeric branch, an out-of-range octet does not break the
                            // loop, but the flag stays false for this range.
                            if (inputSubnetVal < firstVal || inputSubnetVal > lastVal) {
                                foundInThisRange = false;
                            }
                        }
                    }
                    if (foundInThisRange) {
                        foundInRange = true;
                        break;
                    }
                }
            }
            // Stays false when there are no range pieces or the input is null, since both cases
            // skip the range check.
            return foundInRange;
        }
    }

    // For the case where A value must exist to be a match. e.g. is-secure; if true, then if this input is false, it's not a match.
    protected static class RequiredIfSetPredicate implements Predicate<Object> {
        boolean setting;

        public RequiredIfSetPredicate(final boolean setting) {
            this.setting = setting;
        }

        @Override
        public boolean apply(final Object input) {
            final Boolean val = TypeUtilities.toBool(input);
            // A false setting accepts everything, while a true setting accepts only inputs that
            // convert to true.
            return !setting || val;
        }
    }
}
