/*
 * Wraps any AuditRecord so the store-and-forward system can persist it and later restore it. Every
 * AuditRecord getter delegates to the wrapped record, and equality and hashing also depend only on
 * that record. The static FLAVOR ties together the "audit_record" id, a localized name, the nested
 * Serializer, the auditing subsystem and this class, and getFlavor returns it. The Serializer
 * always goes through the AuditRecordPB protobuf message: each write path builds the proto with
 * AuditSerializerHelper, and each read path parses into that proto and passes it back to the
 * helper to rebuild a record.
 */
package com.garvozo.ignition.gateway.audit.storeforward;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;
import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.protocolbuffers.AuditRecordProto;
import com.garvozo.ignition.gateway.storeforward.SubSystemIdentifiers;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.flavor.DefaultPersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.serialization.DeserializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;
import com.garvozo.ignition.gateway.storeforward.serialization.SerializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.SerializeException;
import com.garvozo.ignition.gateway.storeforward.serialization.util.AuditSerializerHelper;

import java.util.Date;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A singular audit record to be used by the Store and Forward service.
 */
public class PersistentAuditRecord implements AuditRecord, PersistentData {

    /**
     * Shared by every instance; the Serializer created here is the one the flavor uses for all
     * reads and writes of this type.
     */
    public static final PersistentFlavor<PersistentAuditRecord> FLAVOR = new DefaultPersistentFlavor<>(
        "audit_record",
        new LocalizedString("PersistentFlavor.AuditLog.AuditRecord"),
        new PersistentAuditRecord.Serializer(),
        SubSystemIdentifiers.AUDITING,
        PersistentAuditRecord.class
    );

    /**
     * Held by reference without copying, so a mutable wrapped record shows its later changes
     * through this wrapper.
     */
    private final AuditRecord auditRecord;

    /**
     * Private, so outside code builds instances through wrap.
     */
    private PersistentAuditRecord(AuditRecord auditRecord) {
        this.auditRecord = auditRecord;
    }

    /**
     * No null check is made: a null record is accepted here and only fails when a getter
     * dereferences it, while hashCode and equals tolerate it through Objects.
     */
    public static PersistentAuditRecord wrap(AuditRecord auditRecord) {
        return new PersistentAuditRecord(auditRecord);
    }

    /* MARK: AuditRecord implementation
     ----------------------------------------------------------------------------------------*/

    @Override
    public String getActor() {
        // Like the getters below, this forwards straight to the wrapped record, so null strings or
        // a mutable Date come back exactly as that record returns them.
        return auditRecord.getActor();
    }

    @Override
    public String getActorHost() {
        return auditRecord.getActorHost();
    }

    @Override
    public String getAction() {
        return auditRecord.getAction();
    }

    @Override
    public String getActionTarget() {
        return auditRecord.getActionTarget();
    }

    @Override
    public String getActionValue() {
        return auditRecord.getActionValue();
    }

    @Override
    public int getStatusCode() {
        return auditRecord.getStatusCode();
    }

    @Override
    public Date getTimestamp() {
        return auditRecord.getTimestamp();
    }

    @Override
    public String getOriginatingSystem() {
        return auditRecord.getOriginatingSystem();
    }

    @Override
    public int getOriginatingContext() {
        return auditRecord.getOriginatingContext();
    }

    /* MARK: PersistentData implementation
     ----------------------------------------------------------------------------------------*/

    @Override
    public @NonNull PersistentFlavor<PersistentAuditRecord> getFlavor() {
        // Always the static FLAVOR, so every persisted item of this type carries the
        // "audit_record" id under the auditing subsystem.
        return FLAVOR;
    }

    /* MARK: Override methods
     ----------------------------------------------------------------------------------------*/

    @Override
    public int hashCode() {
        // Hashes only the wrapped record, matching equals, so wrappers of equal records hash
        // alike; a null record hashes to 0.
        return Objects.hashCode(auditRecord);
    }

    @Override
    public boolean equals(Object obj) {
        // A plain AuditRecord never equals a wrapper, even with identical contents, because the
        // other object must itself be a PersistentAuditRecord.
        return obj instanceof PersistentAuditRecord par && Objects.equals(auditRecord, par.auditRecord);
    }


    /**
     * A helper class to serialize/deserialize the persistent audit record from bytes, json, and proto.
     */
    private static class Serializer implements PersistentSerializer<PersistentAuditRecord, AuditRecordProto.AuditRecordPB> {

        @Override
        public byte[] toBytes(PersistentAuditRecord data, @Nullable SerializationContext context) {
            // The binary form is the protobuf wire encoding of the converted record, which
            // fromBytes reverses with parseFrom; the context is ignored.
            return AuditSerializerHelper.fromAuditRecordToProto(data).toByteArray();
        }

        @Override
        public String toJson(PersistentAuditRecord data, @Nullable SerializationContext context) throws SerializeException {
            try {
                return fromAuditRecordToJson(data);
            } catch (InvalidProtocolBufferException e) {
                // JsonFormat printing reports failure as InvalidProtocolBufferException, which is
                // rethrown with the class's simple name filled into the message.
                throw new SerializeException("Unable to convert '%s' into a Json string!"
                    .formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public JsonElement toJsonElement(PersistentAuditRecord data, @Nullable SerializationContext context) throws SerializeException {
            try {
                // Prints the proto as JSON and then reparses that text into a tree, so the element
                // has the same field names as the toJson output.
                return JsonParser.parseString(fromAuditRecordToJson(data));
            } catch (InvalidProtocolBufferException e) {
                throw new SerializeException("Unable to convert '%s' into a JsonElement!"
                    .formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public AuditRecordProto.AuditRecordPB toProtoMessage(PersistentAuditRecord data, @Nullable SerializationContext context) {
            // Returns the helper's proto directly; passing it to fromProtoMessage rebuilds a
            // record.
            return AuditSerializerHelper.fromAuditRecordToProto(data);
        }

        @Override
        public PersistentAuditRecord fromBytes(byte[] bytes, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                // An empty array parses to a default message. Any Exception is caught here,
                // including failures inside the helper, so every failure surfaces as
                // DeserializeException.
                return AuditSerializerHelper.fromProtoToAuditRecord(AuditRecordProto.AuditRecordPB.parseFrom(bytes));
            } catch (Exception e) {
                throw new DeserializeException("Unable to create a '%s' from the provided bytes!"
                    .formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public PersistentAuditRecord fromJson(String json, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                // Only InvalidProtocolBufferException from JsonFormat is wrapped; other runtime
                // exceptions propagate unchanged, unlike in fromBytes.
                return fromJsonToAuditRecord(json);
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException("Unable to create a '%s' from the provided Json string!"
                    .formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public PersistentAuditRecord fromJsonElement(JsonElement jsonElement, @Nullable DeserializationContext context) throws DeserializeException {
            try {
                // The element is rendered back to text and takes the same path as fromJson, so
                // both JSON inputs obey the same parsing rules.
                return fromJsonToAuditRecord(jsonElement.toString());
            } catch (InvalidProtocolBufferException e) {
                throw new DeserializeException("Unable to create a '%s' from the provided JsonElement!"
                    .formatted(getCompatibleClass().getSimpleName()), e);
            }
        }

        @Override
        public PersistentAuditRecord fromProtoMessage(AuditRecordProto.AuditRecordPB message, @Nullable DeserializationContext context) {
            // No exception wrapping here, so anything the helper throws reaches the caller
            // directly.
            return AuditSerializerHelper.fromProtoToAuditRecord(message);
        }

        @Override
        public @NonNull Class<PersistentAuditRecord> getCompatibleClass() {
            // Its simple name fills the '%s' in each serializer error message.
            return PersistentAuditRecord.class;
        }

        private static String fromAuditRecordToJson(PersistentAuditRecord auditRecord) throws InvalidProtocolBufferException {
            // Shared by toJson and toJsonElement; the JSON field names come from the AuditRecordPB
            // message, which is why fromJsonToAuditRecord can read the text back into the same
            // type.
            return JsonFormat.printer().print(AuditSerializerHelper.fromAuditRecordToProto(auditRecord));
        }

        private static PersistentAuditRecord fromJsonToAuditRecord(String json) throws InvalidProtocolBufferException {
            var builder = AuditRecordProto.AuditRecordPB.newBuilder();

            // Merges into a fresh builder. The default JsonFormat parser rejects unknown fields or
            // mistyped values with InvalidProtocolBufferException.
            JsonFormat.parser().merge(json, builder);
            // Finishes exactly like fromProtoMessage, so JSON and proto inputs produce records the
            // same way.
            return AuditSerializerHelper.fromProtoToAuditRecord(builder.build());
        }

    }
}
