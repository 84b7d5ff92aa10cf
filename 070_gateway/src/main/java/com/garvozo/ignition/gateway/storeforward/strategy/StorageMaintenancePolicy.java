package com.garvozo.ignition.gateway.storeforward.strategy;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;

import java.util.Objects;
import java.util.Optional;

/**
 * Controls how storage data is maintained, restricting for example by the number of elements currently stored, or the
 * amount of time to store the elements.
 */
public record StorageMaintenancePolicy(
        @DescriptionKey("StorageMaintenancePolicy.MaintenanceAction.Description")
        MaintenanceAction action,
        @DescriptionKey("StorageMaintenancePolicy.MaintenanceLimit.Description")
        MaintenanceLimit limit
) {
    /**
     * The default prevents new data with a COUNT limit of 0. A limit of 0 is never treated as
     * reached, so nothing is blocked until a positive limit is set.
     */
    public static final StorageMaintenancePolicy DEFAULT = newPreventNewBuilder()
            .maintenanceLimit(LimitType.COUNT, 0)
            .build();

    public StorageMaintenancePolicy {
        Objects.requireNonNull(action, "Maintenance action must be provided");
        // A missing limit becomes MaintenanceLimit.NONE, so limit is never null and the getters
        // and checks below read its fields without null checks. A null action throws
        // NullPointerException.
        limit = Objects.requireNonNullElse(limit, MaintenanceLimit.NONE);
    }

    /**
     * @return if no more items should be stored before it is consumed
     */
    public boolean shouldPreventNew() {
        return action == MaintenanceAction.PREVENT_NEW_DATA;
    }

    /**
     * @return if the oldest items should be removed to make room for new ones
     */
    public boolean shouldEvictOldest() {
        return action == MaintenanceAction.EVICT_OLDEST_DATA;
    }

    /**
     * @return if the count limit has been reached
     */
    public boolean hasReachedCountLimit(long count) {
        return isLimitExceeded(LimitType.COUNT, count);
    }

    /**
     * @return if the file size limit has been reached, in bytes
     */
    public boolean hasReachedFileSizeLimit(long fileSize) {
        return isLimitExceeded(LimitType.FILE_SIZE, fileSize);
    }

    /**
     * @return true if the time duration limit has been reached, in milliseconds
     */
    public boolean hasReachedTimeDurationLimit(long duration) {
        return isLimitExceeded(LimitType.TIME_DURATION, duration);
    }

    /**
     * The maximum number of elements to store. If this limit is reached, the oldest items will be evicted if
     * {@link MaintenanceAction#EVICT_OLDEST_DATA} is set.
     * @return the maximum number of items to store, or 0 if the number of items is not limited by count
     */
    public long getCountLimit() {
        // Only one limit type is active at a time, and the getters for the other two types report
        // 0, meaning unlimited. For example, a FILE_SIZE limit of 1048576 gives getFileSizeLimit()
        // 1048576 and getCountLimit() 0.
        return limit.limitType != LimitType.COUNT ? 0 : limit.value;
    }

    /**
     * The maximum size the storage can reach before either new input is stopped or old data start to be evicted.
     * @return the maximum storage size in bytes, or 0 if the size is not limited
     */
    public long getFileSizeLimit() {
        return limit.limitType != LimitType.FILE_SIZE ? 0 : limit.value;
    }

    /**
     * The maximum length of time to store input until either new input is stopped or old data start to be evicted.
     * @return the maximum time data may be stored in milliseconds or 0 if the data is not limited by duration
     */
    public long getTimeDurationLimit() {
        return limit.limitType != LimitType.TIME_DURATION ? 0 : limit.value;
    }

    /**
     * A limit counts only for the active type, only when it is positive, and is reached once the
     * value equals or passes it. For example, a COUNT limit of 100 is reached at 100 but not at
     * 99, and a limit of 0 is never reached.
     */
    private boolean isLimitExceeded(LimitType limitType, long value) {
        if (limit.limitType != limitType) {
            return false;
        }

        return limit.value > 0 && value >= limit.value;
    }

    public static Builder newEvictOldestBuilder() {
        return new Builder(MaintenanceAction.EVICT_OLDEST_DATA);
    }

    public static Builder newPreventNewBuilder() {
        return new Builder(MaintenanceAction.PREVENT_NEW_DATA);
    }

    @Override
    public String toString() {
        return "StorageMaintenancePolicy{" +
                "action=" + action +
                "', limit=" + limit +
                '}';
    }

    /**
     * Each limit setter replaces the previous limit, so the last call wins. With no call, build()
     * yields MaintenanceLimit.NONE.
     */
    public static class Builder {
        private final MaintenanceAction action;
        private MaintenanceLimit maintenanceLimit;

        private Builder(MaintenanceAction action) {
            this.action = action;
        }

        public Builder timeDurationLimit(long value) {
            this.maintenanceLimit = new MaintenanceLimit(LimitType.TIME_DURATION, value);
            return this;
        }

        public Builder countLimit(long value) {
            this.maintenanceLimit = new MaintenanceLimit(LimitType.COUNT, value);
            return this;
        }

        public Builder fileSizeLimit(long value) {
            this.maintenanceLimit = new MaintenanceLimit(LimitType.FILE_SIZE, value);
            return this;
        }

        public Builder maintenanceLimit(LimitType limit, long value) {
            // The switch expression covers every constant with no default, so a new LimitType will
            // not compile until a case is added here. A null type throws NullPointerException.
            return switch(limit) {
                case TIME_DURATION -> timeDurationLimit(value);
                case COUNT -> countLimit(value);
                case FILE_SIZE -> fileSizeLimit(value);
            };
        }

        public StorageMaintenancePolicy build() {
            return new StorageMaintenancePolicy(action, maintenanceLimit);
        }
    }

    public enum MaintenanceAction {
        EVICT_OLDEST_DATA,
        PREVENT_NEW_DATA;

        /**
         * Matching is exact and case-sensitive. Null or unknown input gives an empty Optional
         * instead of the exception Enum.valueOf would throw.
         */
        public static Optional<MaintenanceAction> fromString(String value) {
            if (value == null) {
                return Optional.empty();
            }

            return switch(value) {
                case "EVICT_OLDEST_DATA" -> Optional.of(EVICT_OLDEST_DATA);
                case "PREVENT_NEW_DATA" -> Optional.of(PREVENT_NEW_DATA);
                default -> Optional.empty();
            };
        }
    }

    public record MaintenanceLimit(
            @DescriptionKey("StorageMaintenancePolicy.MaintenanceLimit.LimitType.Description")
            LimitType limitType,
            @Minimum("0")
            @DescriptionKey("StorageMaintenancePolicy.MaintenanceLimit.Value.Description")
            long value
    ) {
        /**
         * COUNT with 0 is treated as unlimited by every getter and check.
         */
        public static final MaintenanceLimit NONE = new MaintenanceLimit(LimitType.COUNT, 0);
    }

    public enum LimitType {
        TIME_DURATION,
        COUNT,
        FILE_SIZE;

        /**
         * Exact, case-sensitive match. Null or unknown input gives an empty Optional rather than
         * throwing.
         */
        public static Optional<LimitType> fromString(String value) {
            if (value == null) {
                return Optional.empty();
            }

            return switch(value) {
                case "TIME_DURATION" -> Optional.of(TIME_DURATION);
                case "COUNT" -> Optional.of(COUNT);
                case "FILE_SIZE" -> Optional.of(FILE_SIZE);
                default -> Optional.empty();
            };
        }
    }
}
