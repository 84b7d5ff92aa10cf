/*
 * Describes a named, typed property that can also turn a configured setting into a match
 * predicate. Subclasses supply getMatchPredicate, usually by returning one of the nested
 * predicates. These predicates test by equality, by a single pattern, by any of several
 * comma-separated patterns, by IP pattern or octet range, or by a flag that is required only when
 * set. All of them take an untyped Object input, so values are converted through TypeUtilities
 * before comparison.
 */
package com.garvozo.ignition.gateway.authentication.securityzones;

import com.google.common.base.Predicate;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class ZoneTraitDescriptor<T> extends BasicDescriptiveProperty<T> {

    public ZoneTraitDescriptor(String name, Class<? extends T> clazz) {
        // The raw Class cast drops the wildcard so the subtype class can be handed to the
        // superclass constructor.
        super(name, (Class) clazz);
    }


    /**
     * Builds, from this descriptor's setting, the test to apply to a trait value of any type.
     */
    public abstract Predicate<Object> getMatchPredicate(T setting);

    protected static class SimpleEqualityPredicate implements Predicate<Object> {
        Object value;

        public SimpleEqualityPredicate(Object value) {
            this.value = value;
        }

        @Override
        public boolean apply(Object input) {
            return TypeUtilities.equals(value, input);
        }
    }

    protected static class SimplePatternPredicate implements Predicate<Object> {
        String pattern;

        public SimplePatternPredicate(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public boolean apply(Object input) {
            // The input is matched by its string form, so non-string values are compared as text.
            return SimplePatternSearcher.matches(pattern, TypeUtilities.toString(input));
        }
    }

    protected static class CommaSeparatedSimplePatternPredicate implements Predicate<Object> {
        List<Predicate<Object>> conditions;

        public CommaSeparatedSimplePatternPredicate(String pattern) {
            conditions = new ArrayList<>();
            // A null pattern throws NullPointerException here. Parts are not trimmed, so a space
            // after a comma stays inside the next pattern, and a setting made only of commas
            // yields no parts and so never matches.
            String[] parts = pattern.split(",");
            for (String p : parts) {
                conditions.add(new SimplePatternPredicate(p));
            }
        }

        @Override
        public boolean apply(Object input) {
            // Returns true as soon as any part matches.
            for (Predicate<Object> p : conditions) {
                if (p.apply(input)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected static class IpAddressPredicate implements Predicate<Object> {
        List<Predicate<Object>> conditions;
        List<String> rangeConditions;

        public IpAddressPredicate(String pattern) {
            conditions = new ArrayList<>();
            rangeConditions = new ArrayList<>();
            String[] parts = pattern.split(",");
            for (String p : parts) {
                // Each part is tried as a plain pattern, and parts containing a dash are also
                // kept, trimmed, for the range check below.
                conditions.add(new SimplePatternPredicate(p));
                if (p.contains("-")) {
                    rangeConditions.add(p.trim());
                }
            }
        }

        @Override
        public boolean apply(Object input) {
            for (Predicate<Object> p : conditions) {
                if (p.apply(input)) {
                    return true;
                }
            }

            boolean foundInRange = false;

            // A null input, or a setting with no dash parts, falls through to false.
            if (rangeConditions.size() > 0 && input != null) {
                String theInput = TypeUtilities.toString(input).trim();
                String[] inputSubnets = theInput.split("\\.");

                for (String rangeCondition : rangeConditions) {
                    String[] rangeSubnets = rangeCondition.split("\\.");
                    boolean foundInThisRange = true;

                    // Walks the input's octet count, so a range with fewer dot-separated parts
                    // does not match.
                    for (int i = 0; i < inputSubnets.length; i++) {
                        // The converse does not hold: a range with more parts than the input can
                        // still match, as with input "10.0" against "10.0.1-5.*".
                        if (i >= rangeSubnets.length) {
                            foundInThisRange = false;
                            break;
                        }
                        String subnet = inputSubnets[i];
                        String rangeSubnet = rangeSubnets[i];
                        if (StringUtils.isNumeric(rangeSubnet)) {
                            if (!rangeSubnet.equals(subnet)) {
                                foundInThisRange = false;
                                break;
                            }
                        } else if (rangeSubnet.contains("-")) {
                            // Only the first two dash-separated values are read. A non-numeric
                            // bound or input octet makes Short.valueOf throw
                            // NumberFormatException, which escapes apply.
                            String[] rangeVals = rangeSubnet.split("-");

                            String firstValStr = rangeVals[0];
                            short firstVal = Short.valueOf(firstValStr);

                            String lastValStr = rangeVals[1];
                            short lastVal = Short.valueOf(lastValStr);

                            short inputSubnetVal = Short.valueOf(subnet);

                            // Unlike a numeric mismatch this does not break, but the flag can
                            // never turn true again for this range.
                            if (inputSubnetVal < firstVal || inputSubnetVal > lastVal) {
                                foundInThisRange = false;
                            }
                        }
                    }

                    // The first range that matches ends the search.
                    if (foundInThisRange) {
                        foundInRange = true;
                        break;
                    }
                }
            }

            return foundInRange;
        }
    }

    protected static class RequiredIfSetPredicate implements Predicate<Object> {
        boolean setting;

        public RequiredIfSetPredicate(boolean setting) {
            this.setting = setting;
        }

        @Override
        public boolean apply(Object input) {
            Boolean val = TypeUtilities.toBool(input);
            // With a false setting this returns true at once, without reading val.
            return !setting || val;
        }
    }


}
