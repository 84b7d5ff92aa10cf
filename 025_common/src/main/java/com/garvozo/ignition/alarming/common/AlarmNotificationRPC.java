/*
 * Declares the remote calls for alarm notification: listing notification profiles, their
 * properties and pipelines, and reading, creating, editing and deleting on-call rosters. A shared
 * serializer on the interface has a fallback adapter that writes objects as Java-serialized bytes
 * tagged with their class name and reads them back under a class filter.
 */
package com.garvozo.ignition.alarming.common;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.alarming.common.notification.NotificationProfileProperty;
import com.garvozo.ignition.alarming.common.rosters.RosterModel;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.DeserializationContext;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;
import com.garvozo.ignition.common.rpc.proto.SerializationContext;
import com.garvozo.ignition.common.rpc.proto.ValueAdapter;
import com.garvozo.ignition.common.rpc.proto.gen.Value;
import com.garvozo.ignition.common.user.User;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;

@RpcInterface(packageId = "alarm-notification")
public interface AlarmNotificationRPC {
    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder()
        .withFallbackSerializationStrategy(new ValueAdapter<>() {
            @Override
            public Object decode(
                Value serialized,
                DeserializationContext context
            ) throws ProtoSerializationException {
                // Reads back the bytes written by encode using standard Java deserialization, and
                // try-with-resources closes the stream.
                try (ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(serialized.getBinaryValue().toByteArray()))) {
                    // The filter must be set before readObject. A pattern ending in .* admits only
                    // that package, while ** also admits its subpackages. The final !* rejects
                    // every class not matched earlier, and a rejection surfaces as an IOException.
                    in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                        "java.lang.*;java.util.*;java.time.*;java.math.*;com.google.common.collect.*;com.garvozo.ignition.**;!*"));
                    return in.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    // Read failures, filter rejections and unknown classes are all rethrown as the
                    // unchecked commons-lang SerializationException, not as
                    // ProtoSerializationException.
                    throw new SerializationException(e);
                }
            }

            @Override
            public Value encode(Object any, SerializationContext serializationContext)
                throws ProtoSerializationException {
                // The argument is cast to Serializable, so an object that does not implement it
                // fails here with ClassCastException before any bytes are produced.
                return Value.newBuilder()
                    .setIdentifier(any.getClass().getName())
                    .setBinaryValue(ByteString.copyFrom(SerializationUtils.serialize((Serializable) any)))
                    .build();
            }
        })
        .build();

    List<String> getNotificationProfiles();

    Collection<NotificationProfileProperty<?>> getProfileProperties(String profileType) throws Exception;

    List<String> listPipelines(String notificationProfile);

    List<String> getOnCallRosters();

    RosterModel getRoster(String rosterName);

    UIResponse editRoster(Locale locale, String rosterName, List<User> users);

    UIResponse createRosterImpl(Locale locale, String rosterName);

    UIResponse deleteRosters(Locale locale, @Nonnull List<String> rosterNames);

    Map<String, List<String>> getRosters();

    void createRoster(String id, String notProvidedName);
}
