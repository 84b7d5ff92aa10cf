/*
 * Holds the tag values from one tag group run as a list, together with the group's provider,
 * gateway, name, rate and run time, and carries them through store-and-forward. Values count as
 * good unless they are in the badData set; markAs, markAll and clearAll move values between the
 * two states, and getMarkedData hands out new sets holding only the values of one state. Retry
 * state and the first failure reason travel with the data, and the nested Serializer converts the
 * set to and from protobuf bytes and JSON through HistorySerializerHelper. contains answers from a
 * map keyed by source and timestamp, rebuilt whenever the list's modification count shows a change
 * other than add.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.TagGroupHistorySet;
import com.garvozo.ignition.gateway.history.encoding.HistoryDataProto;
import com.garvozo.ignition.gateway.storeforward.SubSystemIdentifiers;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.RetryPersistentData;
import com.garvozo.ignition.gateway.storeforward.flavor.DefaultPersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.serialization.DeserializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;
import com.garvozo.ignition.gateway.storeforward.serialization.SerializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.SerializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.util.HistorySerializerHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The historical data for a single tag group rate.
 */
public class BasicTagGroupHistorySet extends ArrayList<HistoricalTagValue> implements TagGroupHistorySet {

    /**
     * Flavor for this type, pairing the "history_set" id and a localized name with the nested
     * Serializer under the tag history subsystem.
     */
    public static final PersistentFlavor<BasicTagGroupHistorySet> FLAVOR = new DefaultPersistentFlavor<>(
            "history_set",
            new LocalizedString("PersistentFlavor.TagHistory.HistorySet", new Object[0]),
            new Serializer(),
            SubSystemIdentifiers.TAG_HISTORY,
            BasicTagGroupHistorySet.class
    );

    private final String tagGroupName;

    private final int execRate;

    private final String providerName;

    private final String gatewayName;


    /**
     * Run time; the only descriptive field that can change after construction, through
     * setExecutionTime.
     */
    private Date execTime;

    /**
     * First failure recorded; setFailureReason ignores any later ones.
     */
    private @Nullable Exception failureReason;

    private RetryPersistentData.RetryState retryState = RetryPersistentData.RetryState.NONE;

    /**
     * Values marked bad; null means none are, and every list value not in this set counts as good.
     * An empty, non-null set records that an empty history set was marked bad. Not serialized.
     */
    private transient @Nullable Set<HistoricalTagValue> badData;

    public BasicTagGroupHistorySet(String providerName, String tagGroupName, int executionRate) {
        // Leaves the gateway name null.
        this(null, providerName, tagGroupName, executionRate);

    }

    public BasicTagGroupHistorySet(String gatewayName, String providerName, String tagGroupName, int executionRate) {
        // The run time defaults to the moment of construction.
        this(gatewayName, providerName, tagGroupName, executionRate, new Date());
    }

    public BasicTagGroupHistorySet(String gatewayName, String providerName, String tagGroupName, int executionRate, Date execTime) {
        this.tagGroupName = tagGroupName;
        this.execRate = executionRate;
        this.providerName = providerName;
        this.gatewayName = gatewayName;
        this.execTime = execTime;
    }

    /**
     * Create a copy of this object as a new list holding the same values, failure reason, retry state and bad data.
     * @return a copy of this object as a new object.
     */
    public BasicTagGroupHistorySet copy() {
        // The copy gets its own list but is given the same badData set instance and failure
        // exception object as this one.
        final BasicTagGroupHistorySet historySet =
                new BasicTagGroupHistorySet(gatewayName, providerName, tagGroupName, execRate, execTime);

        historySet.failureReason = failureReason;
        historySet.retryState = retryState;
        historySet.badData = badData;
        historySet.addAll(this);

        return historySet;
    }

    @Override
    public @NonNull PersistentFlavor<BasicTagGroupHistorySet> getFlavor() {
        return FLAVOR;
    }

    @Override
    public int getDataCount() {
        // Reports at least 1, so an empty set still counts as one unit of data.
        return Math.max(size(), 1);
    }

    @Override
    public int getExecutionRate() {
        return execRate;
    }

    @Override
    public Date getExecutionTime() {
        return execTime;
    }

    public void setExecutionTime(Date execTime) {
        this.execTime = execTime;
    }

    @Override
    public String getTagGroupName() {
        return tagGroupName;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    @Override
    public String getGatewayName() {
        return gatewayName;
    }

    /**
     * Mark all the {@link HistoricalTagValue} in this {@link TagGroupHistorySet} with the give state.
     * @param state the new state of all of the data.
     */
    @Override
    public void markAll(RetryPersistentData.DataState state) {
        // Each value goes through markAs, so GOOD removes it from badData and BAD adds it.
        forEach(htv -> markAs(htv, state));

        if (state == RetryPersistentData.DataState.BAD && isEmpty() && badData == null) {
            // An empty history set is being marked as bad, so add an empty set.
            badData = new HashSet<>();
        }
    }

    /**
     * Remove all the data from this data object that is marked as the given {@link RetryPersistentData.DataState}.
     * @param state the state of the data to remove.
     */
    @Override
    public void clearAll(RetryPersistentData.DataState state) {
        // Clearing GOOD marks every value bad, leaving no good data; any other state drops badData
        // so every value counts as good again. The list itself is never shortened.
        if (state == RetryPersistentData.DataState.GOOD) {
            clearGoodData();
        } else {
            clearBadData();
        }
    }

    /**
     * Mark the provided {@link HistoricalTagValue} as the given {@link RetryPersistentData.DataState}.
     * @param data  specific data to mark as the provided state.
     * @param state the state of the given data.
     */
    @Override
    public void markAs(HistoricalTagValue data, RetryPersistentData.DataState state) {
        if (state == RetryPersistentData.DataState.GOOD) {
            markAsGood(data);
        } else {
            markAsBad(data);
        }
    }


    /**
     * Get all the data that is marked by the given {@link RetryPersistentData.DataState}.
     * @param state filter state
     * @param <T> underlying data, but for internal gateway stuff it is cast to a {@link TagGroupHistorySet}.
     * @return A {@link TagGroupHistorySet} object whose only contents contain data with the given state.
     */
    @Override
    public <T extends PersistentData> Optional<T> getMarkedData(RetryPersistentData.DataState state) {
        final Optional<T> markedData;
        if (state == RetryPersistentData.DataState.BAD) {
            // BAD yields an empty Optional when nothing is marked; GOOD always yields a set,
            // possibly empty.
            markedData = Optional.ofNullable(getBadDataInternal());
        } else {
            markedData = Optional.of(getGoodDataInternal());
        }
        return markedData;
    }

    private void markAsGood(HistoricalTagValue data) {
        // Values never marked bad are already good, so nothing changes for them.
        if (badData != null && badData.remove(data)) {
            if (badData.isEmpty()) {
                // start fresh if the bad set will be empty
                badData = null;
            }
        }
    }

    private void markAsBad(HistoricalTagValue value) {
        if (badData == null) {
            // defaulting the status to good, so initialize the set when something is marked bad
            badData = new HashSet<>();
        }
        badData.add(value);
    }

    private void clearBadData() {
        badData = null;
    }

    private void clearGoodData() {
        // Marks every value bad rather than removing it from the list.
        forEach(this::markAsBad);
    }

    /**
     * Builds a new set with this set's names, rate and run time holding just the bad values; it
     * keeps the default NONE retry state and no failure reason.
     */
    private <T extends PersistentData> T getBadDataInternal() {

        if (badData == null) {
            return null;
        }

        // create a new BasicHistorySet using the name,rate,etc from the original
        final BasicTagGroupHistorySet clonedData =
                new BasicTagGroupHistorySet(gatewayName, providerName, tagGroupName, execRate, execTime);

        // add all the marked data to that
        clonedData.addAll(badData);

        return (T) clonedData;

    }

    private <T extends PersistentData> T getGoodDataInternal() {

        final BasicTagGroupHistorySet clonedData =
                new BasicTagGroupHistorySet(gatewayName, providerName, tagGroupName, execRate, execTime);

        // Copies the whole list, then removes the bad values; removeAll uses equals, so every list
        // entry equal to a bad value is dropped.
        clonedData.addAll(this);
        if (badData != null) {
            clonedData.removeAll(badData);
        }
        return (T) clonedData;

    }

    @Override
    public void setRetry(RetryPersistentData.RetryState state) {
        retryState = state;
    }


    @Override
    public RetryPersistentData.RetryState retryState() {
        return retryState;
    }

    @Override
    public boolean retryEnabled() {
        return retryState.enabled();
    }

    @Override
    public void setFailureReason(@Nullable Exception failureReason) {
        // Only the first non-null reason is kept, stored as a chain of plain Exceptions that hold
        // only the messages of the original chain.
        if (this.failureReason == null && failureReason != null) {
            this.failureReason = toBasicThrowable(failureReason);
        }
    }

    /*
     * Create a new instance of an Exception, copying the message and the chain of causes.
     */
    private Exception toBasicThrowable(Throwable throwable) {

        if (throwable != null) {
            // Recurses down getCause until it reaches null, rebuilding the chain one level per
            // cause.
            return new Exception(throwable.getMessage(), toBasicThrowable(throwable.getCause()));
        }

        return null;
    }


    @Override
    public Exception failureReason() {
        // With no recorded failure, a new generic exception is returned on each call.
        return failureReason != null ? failureReason : new Exception("Unknown error forwarding data");
    }


    @Override
    public String toString() {
        // Dereferences execTime to print its milliseconds, so it must be set.
        return String.format("(%s: %s @ %s, %s/%s) %s",
                             providerName,
                             tagGroupName,
                             execRate,
                             execTime,
                             execTime.getTime(),
                             super.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BasicTagGroupHistorySet)) {
            return false;
        }
        // super.equals compares the list contents in order before the extra fields are checked.
        if (!super.equals(o)) {
            return false;
        }
        BasicTagGroupHistorySet that = (BasicTagGroupHistorySet) o;
        return execRate == that.execRate
                && Objects.equals(getTagGroupName(), that.getTagGroupName())
                && Objects.equals(getProviderName(), that.getProviderName())
                && Objects.equals(getGatewayName(), that.getGatewayName())
                && Objects.equals(execTime, that.execTime)
                && Objects.equals(failureReason, that.failureReason)
                && (retryState == that.retryState)
                && Objects.equals(badData, that.badData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                super.hashCode(), getTagGroupName(),
                execRate,
                getProviderName(),
                getGatewayName(),
                execTime,
                failureReason,
                retryState, badData
        );
    }

    /**
     * Maps the set to and from HistorySetPB; JSON goes through that protobuf form with JsonFormat,
     * so the JSON layout follows the message's fields.
     */
    private static class Serializer implements PersistentSerializer<BasicTagGroupHistorySet, HistoryDataProto.HistorySetPB> {

        @Override
        public byte[] toBytes(BasicTagGroupHistorySet data, @Nullable SerializationContext context) {
            // Same helper conversion as toProtoMessage, followed by the message's binary encoding.
            return HistorySerializerHelper.fromHistorySetToProto(data).toByteArray();
        }

        @Override
        public String toJson(BasicTagGroupHistorySet data,
                             @Nullable SerializationContext context) throws SerializeException {
            try {
                return fromHistorySetToJson(data);
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException(
                        "Unable to convert '%s' into a Json string!".formatted(getCompatibleClass().getSimpleName()), e
                );
            }
        }

        @Override
        public JsonElement toJsonElement(BasicTagGroupHistorySet data,
                                         @Nullable SerializationContext context) throws SerializeException {
            try {
                // Prints the protobuf JSON text, then parses it again into a JsonElement.
                return JsonParser.parseString(fromHistorySetToJson(data));
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException(
                        "Unable to convert '%s' into a JsonElement!".formatted(getCompatibleClass().getSimpleName()), e
                );
            }
        }


        @Override
        public HistoryDataProto.HistorySetPB toProtoMessage(BasicTagGroupHistorySet data,
                                           @Nullable SerializationContext context) {
            return HistorySerializerHelper.fromHistorySetToProto(data);
        }

        @Override
        public BasicTagGroupHistorySet fromBytes(byte[] bytes,
                                                 @Nullable DeserializationContext context) throws DeserializeException {
            try {
                // Any failure, whether in parsing the bytes or in the conversion, is wrapped in
                // DeserializeException.
                return HistorySerializerHelper.fromProtoToHistorySet(HistoryDataProto.HistorySetPB.parseFrom(bytes));
            } catch (Exception e) {
                throw new DeserializeException(
                        "Unable to create a '%s' from the provided bytes!".formatted(getCompatibleClass().getSimpleName()), e
                );
            }
        }

        @Override
        public BasicTagGroupHistorySet fromJson(String json,
                                                @Nullable DeserializationContext context) throws DeserializeException {
            try {
                return fromJsonToHistorySet(json);
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException(
                        "Unable to create a '%s' from the provided Json string!".formatted(getCompatibleClass().getSimpleName()), e
                );
            }
        }

        @Override
        public BasicTagGroupHistorySet fromJsonElement(JsonElement jsonElement,
                                                       @Nullable DeserializationContext context) throws DeserializeException {
            try {
                // The element is turned back into JSON text and parsed as fromJson does.
                return fromJsonToHistorySet(jsonElement.toString());
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException(
                        "Unable to create a '%s' from the provided JsonElement!".formatted(getCompatibleClass().getSimpleName()), e
                );
            }
        }

        @Override
        public BasicTagGroupHistorySet fromProtoMessage(HistoryDataProto.HistorySetPB message,
                                                        @Nullable DeserializationContext context) {
            return HistorySerializerHelper.fromProtoToHistorySet(message);
        }

        @Override
        public @NonNull Class<BasicTagGroupHistorySet> getCompatibleClass() {
            return BasicTagGroupHistorySet.class;
        }

        private static String fromHistorySetToJson(BasicTagGroupHistorySet historySet) throws InvalidProtocolBufferException {
            return JsonFormat.printer().print(HistorySerializerHelper.fromHistorySetToProto(historySet));
        }

        private static BasicTagGroupHistorySet fromJsonToHistorySet(String json) throws InvalidProtocolBufferException {
            HistoryDataProto.HistorySetPB.Builder builder = HistoryDataProto.HistorySetPB.newBuilder();
            // merge fills a fresh builder, so only fields present in the JSON are set.
            JsonFormat.parser().merge(json, builder);
            return HistorySerializerHelper.fromProtoToHistorySet(builder.build());
        }

    }

    /**
     * Built lazily by contains, kept current by add and rebuilt after any other change to the list;
     * it is not serialized.
     */
    private transient Map<Multikey, HistoricalTagValue> containsCache = null;

    /**
     * List modCount at the time the cache last matched the list; a mismatch makes contains rebuild
     * it.
     */
    private transient int containsCacheModCount;

    @Override
    public boolean add(HistoricalTagValue e) {
        // Only add feeds the cache; any other change to the list makes contains rebuild it.
        final boolean cacheCurrent = containsCacheModCount == modCount;
        // Whether the cache was in step is read before super.add bumps modCount, and the new count
        // is recorded only in that case. If the cache matched at 5, add moves the list to 6 and
        // records 6; if it was built at 4, it stays at 4 and the next contains rebuilds.
        if (super.add(e)) {
            addToCache(e);
            if (cacheCurrent) {
                containsCacheModCount = modCount;
            }
            return true;
        }

        return false;
    }

    protected void addToCache(HistoricalTagValue htv) {
        // Does nothing until contains has built the map; entries are keyed by source and
        // timestamp, so a later value with the same pair replaces the earlier one.
        if (containsCache != null) {
            containsCache.put(new Multikey(new Object[]{htv.getSource(), htv.getTimestamp()}), htv);
        }
    }

    @Override
    public boolean contains(Object o) {
        // A non-HistoricalTagValue argument or an empty list gives false without touching the
        // cache.
        if (o instanceof HistoricalTagValue && size() != 0) {
            // The check, rebuild and lookup all happen while holding this object's lock.
            synchronized (this) {
                if (containsCache == null || containsCacheModCount != modCount) {
                    containsCache = new HashMap<>();
                    for (HistoricalTagValue htv : this) {
                        addToCache(htv);
                    }
                    containsCacheModCount = modCount;
                }

                HistoricalTagValue other = (HistoricalTagValue) o;
                Multikey mk = new Multikey(new Object[]{other.getSource(), other.getTimestamp()});
                HistoricalTagValue existing = containsCache.get(mk);

                // The key match is confirmed with full equals, so a value sharing source and
                // timestamp but differing otherwise is reported absent.
                return existing != null && existing.equals(other);
            }
        }

        return false;
    }

}
