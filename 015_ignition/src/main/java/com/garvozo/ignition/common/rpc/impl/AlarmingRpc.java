/*
 * Declares the alarm RPC service exposed under package ID "Alarming". It covers status and journal
 * queries, shelving, acknowledging, cancelling and checking whether an alarm is active. Its
 * SERIALIZER is a protobuf serializer whose registered fallback strategy carries values as
 * Java-serialized bytes tagged with their class name. IsAlarmActiveFilteredRequest is assembled
 * through a Builder whose string fields start as the wildcard "*". Each Builder setter has an
 * Object overload that coerces loosely typed input and then delegates to the typed setter.
 */
package com.garvozo.ignition.common.rpc.impl;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;
import com.garvozo.ignition.common.rpc.proto.ValueAdapter;
import com.garvozo.ignition.common.rpc.proto.gen.Value;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@RpcInterface(packageId = "Alarming")
public interface AlarmingRpc {

    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder()
        .withFallbackSerializationStrategy(new ValueAdapter<>() {
            @Override
            public Object decode(Value serialized, DeserializationContext context) throws ProtoSerializationException {
                // Only the binary field is read back; the identifier set by encode is ignored
                // here, so the bytes alone must reconstruct the object.
                return SerializationUtils.deserialize(serialized.getBinaryValue().toByteArray());
            }

            @Override
            public Value encode(Object any, SerializationContext serializationContext) throws ProtoSerializationException {
                // The cast means the value must implement Serializable, otherwise a
                // ClassCastException is thrown. The class name is stored as the identifier, and
                // the Java-serialized bytes are stored as the binary value.
                return Value.newBuilder()
                    .setIdentifier(any.getClass().getName())
                    .setBinaryValue(ByteString.copyFrom(SerializationUtils.serialize((Serializable) any))).build();
            }
        })
        .build();

    @NonNull
    List<ShelvedPath> getShelvedPaths();

    @NonNull
    List<AlarmEvent> queryStatus(AlarmFilter filter);

    List<AlarmEvent> queryJournal(String provider, AlarmFilter filter);

    List<String> getAlarmJournals();

    Boolean shelve(List<Path> paths, int shelveMode);

    void cancel(Set<UUID> ids);

    Set<UUID> acknowledge(Set<UUID> ids, long time, String notes);

    List<AlarmProperty<?>> getExtendedConfigProperties();

    QualifiedValue isAlarmActive(String tagPath, String alarmName) throws ResourceCollectionNotFoundException, IOException, IllegalArgumentException;

    /**
     * The request record implements Serializable, so it passes the cast in the fallback encode.
     */
    QualifiedValue isAlarmActiveFiltered(IsAlarmActiveFilteredRequest request) throws ResourceCollectionNotFoundException, IllegalArgumentException, IOException;

    record IsAlarmActiveFilteredRequest(String tagPath, String alarmName, String displayPath, int minPriority, int maxPriority, boolean allowClear, boolean allowAcked, boolean allowShelved) implements Serializable {
        /**
         * Serves as both the initial value of every string field and the substitute whenever
         * toStringOrDefault gets a null conversion.
         */
        private static final String DEFAULT_SEARCH_STRING = "*";
        public static class Builder {
            private String tagPath = DEFAULT_SEARCH_STRING;
            private String alarmName = DEFAULT_SEARCH_STRING;
            private String displayPath = DEFAULT_SEARCH_STRING;
            /**
             * An untouched builder spans priorities from Low up to AlarmPriority.highest().
             */
            private int minPriority = AlarmPriority.Low.getIntValue();
            private int maxPriority = AlarmPriority.highest().getIntValue();
            /**
             * All three allow flags start false and must be enabled explicitly.
             */
            private boolean allowClear = false;
            private boolean allowAcked = false;
            private boolean allowShelved = false;

            /**
             * Converts with TypeUtilities.toString and falls back to "*" when that yields null.
             * For example, a null input becomes "*".
             */
            private String toStringOrDefault(@Nullable Object o) {
                String v = TypeUtilities.toString(o);
                return v != null ? v : DEFAULT_SEARCH_STRING;
            }

            /**
             * Java picks the String overload for a String argument at compile time, so the "*"
             * fallback only applies to values passed as Object. A bare null also resolves to the
             * String overload, storing null rather than "*".
             */
            public Builder tagPath(@NonNull Object v) {
                return tagPath(toStringOrDefault(v));
            }
            public Builder tagPath(@NonNull String v) {
                tagPath = v;
                return this;
            }

            public Builder alarmName(@NonNull Object v) {
                return alarmName(toStringOrDefault(v));
            }
            public Builder alarmName(@NonNull String v) {
                alarmName = v;
                return this;
            }

            public Builder displayPath(@NonNull Object v) {
                return displayPath(toStringOrDefault(v));
            }
            public Builder displayPath(@NonNull String v) {
                displayPath = v;
                return this;
            }

            /**
             * The converted value goes to the Integer overload below.
             */
            public Builder minPriority(@NonNull Object v) {
                return minPriority(TypeUtilities.toInteger(v));
            }
            public Builder minPriority(@NonNull Integer v) {
                // Auto-unboxing into the int field throws NullPointerException if the given
                // Integer is null.
                minPriority = v;
                return this;
            }

            public Builder maxPriority(@NonNull Object v) {
                return maxPriority(TypeUtilities.toInteger(v));
            }
            public Builder maxPriority(@NonNull Integer v) {
                maxPriority = v;
                return this;
            }

            /**
             * Same pattern as the priority setters: the value is converted with toBool and then
             * unboxed into a primitive field, so a null Boolean throws here.
             */
            public Builder allowClear(@NonNull Object v) {
                return allowClear(TypeUtilities.toBool(v));
            }
            public Builder allowClear(@NonNull Boolean v) {
                allowClear = v;
                return this;
            }

            public Builder allowAcked(@NonNull Object v) {
                return allowAcked(TypeUtilities.toBool(v));
            }
            public Builder allowAcked(@NonNull Boolean v) {
                allowAcked = v;
                return this;
            }

            public Builder allowShelved(@NonNull Object v) {
                return allowShelved(TypeUtilities.toBool(v));
            }
            public Builder allowShelved(@NonNull Boolean v) {
                allowShelved = v;
                return this;
            }

            /**
             * Snapshots the current field values as given, with no check that minPriority is at
             * most maxPriority. The builder stays usable afterwards, and later builds see any
             * further changes.
             */
            public IsAlarmActiveFilteredRequest build() {
                return new IsAlarmActiveFilteredRequest(
                    tagPath,
                    alarmName,
                    displayPath,
                    minPriority,
                    maxPriority,
                    allowClear,
                    allowAcked,
                    allowShelved
                );
            }
        }

        /**
         * Returns a new builder each time, so all defaults apply afresh.
         */
        public static Builder builder() {
            return new Builder();
        }
    }
}
