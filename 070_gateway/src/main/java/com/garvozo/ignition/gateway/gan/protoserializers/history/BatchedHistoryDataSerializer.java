/*
 * Provides only the default BatchedHistoryDataPB instance, identifying the message type handled;
 * batched history data is passed as that protobuf message with no conversion here.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.history;

import com.garvozo.ignition.gateway.history.encoding.HistoryDataProto;
import com.garvozo.metro.api.ProtobufSerialized;

public class BatchedHistoryDataSerializer implements ProtobufSerialized<HistoryDataProto.BatchedHistoryDataPB> {
    @Override
    public HistoryDataProto.BatchedHistoryDataPB getProtoMsgInstance() {
        return HistoryDataProto.BatchedHistoryDataPB.getDefaultInstance();
    }
}
