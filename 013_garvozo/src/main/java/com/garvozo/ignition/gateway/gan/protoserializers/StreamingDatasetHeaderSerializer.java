/*
 * Converts a streaming dataset header, which holds column names plus one Java class per column, to
 * and from a protobuf message. Column types travel as class-name strings and are turned back into
 * classes through the Metro protobuf registry. Names and classes are kept as two parallel lists
 * matched by position.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.DatasetHeaderProto;
import com.garvozo.ignition.gateway.gan.codecs.StreamingDatasetCodec;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ex.SerializableNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StreamingDatasetHeaderSerializer
    implements
    ProtobufSerializable<
        StreamingDatasetCodec.StreamingDatasetHeader,
        DatasetHeaderProto.DatasetHeaderPB> {

  @Override
  public DatasetHeaderProto.DatasetHeaderPB getProtoMsgInstance() {
    return DatasetHeaderProto.DatasetHeaderPB.getDefaultInstance();
  }

  @Override
  public DatasetHeaderProto.DatasetHeaderPB toProtobufMessage(
      StreamingDatasetCodec.StreamingDatasetHeader header) throws ProtobufSerializationException {
    // Class::getName gives the binary name, for example java.lang.String, and that string is what
    // the registry lookup receives on read.
    List<String> columnClassNames =
        header.columnTypes().stream()
            .map(Class::getName)
            .toList();
    return DatasetHeaderProto.DatasetHeaderPB
        .newBuilder()
        .addAllColumnNames(header.columnNames())
        .addAllColumnClasses(columnClassNames)
        .build();
  }

  @Override
  public StreamingDatasetCodec.StreamingDatasetHeader fromProtobufMessage(Message theMessage)
      throws ProtobufDeserializationException {
    DatasetHeaderProto.DatasetHeaderPB pb = (DatasetHeaderProto.DatasetHeaderPB) theMessage;
    List<String> columnClassNames = pb.getColumnClassesList();
    List<Class<?>> columnClasses = new ArrayList<>(columnClassNames.size());
    for (String name : columnClassNames) {
      try {
        // A name the registry cannot resolve fails the whole header, wrapped as a
        // ProtobufDeserializationException, so no partial column list is returned.
        Class<?> clazz = MetroProtobufRegistry.get().getJavaClassFor(name);
        columnClasses.add(clazz);
      } catch (SerializableNotFoundException e) {
        throw new ProtobufDeserializationException(e);
      }
    }
    return new StreamingDatasetCodec.StreamingDatasetHeader(pb.getColumnNamesList(),
        columnClasses);
  }

  /**
   * Parses the raw header message straight from a stream; protobuf's parseFrom reads the stream to
   * its end as one message.
   */
  public DatasetHeaderProto.DatasetHeaderPB getFromInputStream(InputStream is) throws IOException {
    return DatasetHeaderProto.DatasetHeaderPB.parseFrom(is);
  }
}
