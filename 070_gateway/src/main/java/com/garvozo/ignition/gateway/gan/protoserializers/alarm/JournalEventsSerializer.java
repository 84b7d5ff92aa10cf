/*
 * Supplies the default journal-events message as the prototype instance; this class defines no
 * conversion methods of its own.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.alarm;

import com.garvozo.ignition.gateway.alarming.journal.encoding.AlarmJournalProto.JournalEventsPB;
import com.garvozo.metro.api.ProtobufSerialized;

public class JournalEventsSerializer implements ProtobufSerialized<JournalEventsPB> {
    @Override
    public JournalEventsPB getProtoMsgInstance() {
        return JournalEventsPB.getDefaultInstance();
    }
}
