/*
 * Converts a dataset to and from a wrapper protobuf message that holds a basic-dataset payload.
 * Serialization accepts only AbstractDataset instances and passes them to BasicDatasetSerializer.
 * Deserialization accepts only messages whose basic-dataset field is set. Anything else raises a
 * protobuf exception that names the unsupported class or, when reading, shows the message rendered
 * as JSON.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.AbstractDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.DatasetProto.DatasetPB;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

public class DatasetSerializer
    implements ProtobufSerializable<Dataset, DatasetPB> {

    private final BasicDatasetSerializer basicDatasetSerializer;

    public DatasetSerializer() {
        basicDatasetSerializer = new BasicDatasetSerializer();
    }

    @Override
    public DatasetPB getProtoMsgInstance() {
        return DatasetPB.getDefaultInstance();
    }

    @Override
    public DatasetPB toProtobufMessage(Dataset dataset) throws ProtobufSerializationException {
        // The pattern match both checks and casts, so every AbstractDataset subclass takes this
        // branch and is written as a basic dataset.
        if (dataset instanceof AbstractDataset bd) {
            return DatasetPB.newBuilder()
                .setBasicDataset(basicDatasetSerializer.toProtobufMessage(bd))
                .build();
        }

        // Reached by any Dataset that does not extend AbstractDataset.
        throw new ProtobufSerializationException(
            "No serializer available for dataset class '%s'".formatted(dataset.getClass().getName()));
    }

    @Override
    public Dataset fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {

        DatasetPB pb = (DatasetPB) theMessage;
        if (pb.hasBasicDataset()) {
            return basicDatasetSerializer.fromProtobufMessage(pb.getBasicDataset());
        }
        else {
            // The message is rendered as JSON in the error so that the unrecognised content can be
            // inspected.
            throw new ProtobufDeserializationException(
                "No deserializer available for dataset class. pb='%s'".formatted(ProtobufUtil.protobufMsgToJson(pb)));
        }
    }
}
