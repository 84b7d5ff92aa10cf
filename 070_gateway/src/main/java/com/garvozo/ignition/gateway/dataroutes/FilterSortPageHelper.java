package com.garvozo.ignition.gateway.dataroutes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Filters, searches, sorts and pages a collection of items, reading the items' fields through a
 * {@link FieldResolver}. Build one with {@link #newBuilder}, then {@link #apply} it to the items.
 * <p>
 * Text comparisons ignore case. Two values that both read as numbers are compared as numbers.
 *
 * @param <T> the type of the items
 */
public final class FilterSortPageHelper<T> implements Function<Collection<T>, FilterSortPageHelper.Results<T>> {

    /**
     * Reads the value of a named field of an item. An empty result means the item has no such
     * field, or no simple value for it.
     */
    @FunctionalInterface
    public interface FieldResolver<T> {
        Optional<Object> getFieldValue(T item, String fieldName);
    }

    /**
     * The comparison of a field filter, written as {@code field[op]=value}.
     */
    public enum Operator {
        /** equals */
        EQ,
        /** not equals */
        NE,
        /** contains */
        CN,
        /** starts with */
        SW,
        /** ends with */
        EW,
        /** greater than */
        GT,
        /** greater than or equal */
        GTE,
        /** less than */
        LT,
        /** less than or equal */
        LTE,
        /** matches the regular expression somewhere in the value */
        RGX
    }

    /**
     * One page of results.
     *
     * @param items    the items of the page, in sort order
     * @param total    the number of items before filtering
     * @param matching the number of items that passed the filters and the search
     * @param limit    the page size asked for; -1 for no limit
     * @param offset   the number of matching items skipped before the page
     */
    public record Results<T>(List<T> items, int total, int matching, int limit, int offset) {
    }

    private final FieldResolver<T> fieldResolver;
    private final Set<String> searchFields;
    private final List<String> searchTerms;
    private final List<Predicate<T>> filters;
    private final Comparator<T> comparator;
    private final int limit;
    private final int offset;

    private FilterSortPageHelper(Builder<T> builder) {
        this.fieldResolver = builder.fieldResolver;
        this.searchFields = builder.searchFields;
        this.searchTerms = List.copyOf(builder.searchTerms);
        this.filters = List.copyOf(builder.filters);
        this.comparator = builder.comparator;
        this.limit = builder.limit;
        // A negative offset counts as 0. A negative limit is kept and means no limit.
        this.offset = Math.max(0, builder.offset);
    }

    public static <T> Builder<T> newBuilder(FieldResolver<T> fieldResolver, Set<String> searchFields) {
        return new Builder<>(fieldResolver, searchFields);
    }

    @Override
    public Results<T> apply(Collection<T> items) {
        List<T> matching = new ArrayList<>();
        for (T item : items) {
            // An item must match the search and every filter. allMatch stops at the first filter
            // that fails.
            if (matchesSearch(item) && filters.stream().allMatch(filter -> filter.test(item))) {
                matching.add(item);
            }
        }
        // List.sort is stable, so items that compare equal keep the collection's order. Without
        // any sortBy, that order is kept as is.
        if (comparator != null) {
            matching.sort(comparator);
        }
        // Clamped so an offset past the end gives an empty page rather than an exception, e.g. 10
        // matches with offset 15 gives from = 10 and no items.
        int from = Math.min(offset, matching.size());
        // Summed as long so a limit near Integer.MAX_VALUE cannot overflow. E.g. 25 matches,
        // offset 20, limit 10 gives items 20 to 24.
        int to = limit < 0 ? matching.size() : (int) Math.min((long) from + limit, matching.size());
        // The page is copied out of the working list rather than returned as a subList view.
        return new Results<>(new ArrayList<>(matching.subList(from, to)), items.size(), matching.size(), limit, offset);
    }

    /**
     * Every search term must be contained in one of the search fields of the item.
     */
    private boolean matchesSearch(T item) {
        if (searchTerms.isEmpty()) {
            return true;
        }
        List<String> values = new ArrayList<>();
        // With no search fields, values stays empty, so any search term rejects every item.
        if (searchFields != null) {
            for (String field : searchFields) {
                fieldResolver.getFieldValue(item, field)
                    .map(value -> value.toString().toLowerCase(Locale.ROOT))
                    .ifPresent(values::add);
            }
        }
        // Terms were lower-cased by search() and values here, so containment ignores case. Each
        // term may be found in a different field, e.g. "pump north" matches name "Pump 3" with
        // area "North".
        return searchTerms.stream().allMatch(term -> values.stream().anyMatch(value -> value.contains(term)));
    }

    private static Optional<BigDecimal> asNumber(Object value) {
        if (value instanceof Number number) {
            try {
                // Going through toString keeps the decimal a double prints, e.g. 0.1 stays 0.1
                // rather than its binary expansion. NaN and Infinity fail to parse and are
                // compared as text.
                return Optional.of(new BigDecimal(number.toString()));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        }
        if (value instanceof String s && !s.isBlank()) {
            try {
                // Trimmed so " 42 " still reads as a number. Blank strings are never numbers.
                return Optional.of(new BigDecimal(s.trim()));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Compares as numbers when both values are numbers, otherwise as text ignoring case.
     */
    private static int compareValues(Object a, Object b) {
        Optional<BigDecimal> na = asNumber(a);
        Optional<BigDecimal> nb = asNumber(b);
        if (na.isPresent() && nb.isPresent()) {
            // BigDecimal.compareTo ignores scale, so 2 and 2.00 are equal. "10" against 9 compares
            // 10 > 9, where text order would put "10" first.
            return na.get().compareTo(nb.get());
        }
        // If either value is not a number, both are compared as strings, e.g. "abc" against 5
        // compares "abc" to "5".
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    private static boolean test(Object fieldValue, Operator op, String value) {
        if (fieldValue == null) {
            // A missing field equals nothing, so only "not equals" matches it.
            return op == Operator.NE;
        }
        // These lower-cased strings serve only CN, SW and EW. The comparison operators take the
        // original values so that numbers stay numbers.
        String text = fieldValue.toString().toLowerCase(Locale.ROOT);
        String wanted = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return switch (op) {
            case EQ -> compareValues(fieldValue, value) == 0;
            case NE -> compareValues(fieldValue, value) != 0;
            case CN -> text.contains(wanted);
            case SW -> text.startsWith(wanted);
            case EW -> text.endsWith(wanted);
            case GT -> compareValues(fieldValue, value) > 0;
            case GTE -> compareValues(fieldValue, value) >= 0;
            case LT -> compareValues(fieldValue, value) < 0;
            case LTE -> compareValues(fieldValue, value) <= 0;
            case RGX -> {
                try {
                    // Matches against the original case, unlike the other text operators. A null
                    // value gives an empty pattern, which finds a match in any text. A pattern
                    // that fails to compile matches nothing instead of failing the request.
                    yield Pattern.compile(value == null ? "" : value).matcher(fieldValue.toString()).find();
                } catch (PatternSyntaxException e) {
                    yield false;
                }
            }
        };
    }

    /**
     * Collects the paging, sorting, search and filters. Filters and search all must match; sorts
     * apply in the order they are added.
     */
    public static final class Builder<T> {
        private final FieldResolver<T> fieldResolver;
        private final Set<String> searchFields;
        private final List<String> searchTerms = new ArrayList<>();
        private final List<Predicate<T>> filters = new ArrayList<>();
        private Comparator<T> comparator;
        private int limit = -1;
        private int offset = 0;

        private Builder(FieldResolver<T> fieldResolver, Set<String> searchFields) {
            this.fieldResolver = fieldResolver;
            this.searchFields = searchFields;
        }

        /**
         * The most items to return; a negative limit returns all.
         */
        public Builder<T> limit(int limit) {
            this.limit = limit;
            return this;
        }

        /**
         * The number of matching items to skip.
         */
        public Builder<T> offset(int offset) {
            this.offset = offset;
            return this;
        }

        /**
         * Sorts by the field, after the sorts added before. Items without the field come last.
         */
        public Builder<T> sortBy(String fieldName, boolean ascending) {
            Comparator<Object> values = FilterSortPageHelper::compareValues;
            if (!ascending) {
                // Only the value order is reversed. nullsLast wraps it afterwards, so items
                // without the field come last in both directions.
                values = values.reversed();
            }
            Comparator<T> byField = Comparator.comparing(
                (T item) -> fieldResolver.getFieldValue(item, fieldName).orElse(null),
                Comparator.nullsLast(values));
            // Each later sortBy only orders items that the earlier sorts rank as equal.
            comparator = comparator == null ? byField : comparator.thenComparing(byField);
            return this;
        }

        /**
         * Keeps the items whose search fields contain every whitespace-separated term of the
         * search string.
         */
        public Builder<T> search(String search) {
            if (StringUtils.isNotBlank(search)) {
                // Trimming first and splitting on runs of whitespace leaves no empty terms, e.g. "
                // Pump  North " gives "pump" and "north".
                for (String term : search.trim().split("\\s+")) {
                    searchTerms.add(term.toLowerCase(Locale.ROOT));
                }
            }
            return this;
        }

        /**
         * Keeps the items whose field compares to the value as the operator says.
         */
        public Builder<T> filter(String fieldName, Operator operator, String value) {
            // The operator and value are fixed now, but the field is read from each item only when
            // apply runs.
            filters.add(item -> test(fieldResolver.getFieldValue(item, fieldName).orElse(null), operator, value));
            return this;
        }

        public FilterSortPageHelper<T> build() {
            return new FilterSortPageHelper<>(this);
        }
    }
}
