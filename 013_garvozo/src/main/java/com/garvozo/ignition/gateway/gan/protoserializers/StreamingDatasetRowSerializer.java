/*
 * Encodes batches of streaming dataset rows into one protobuf rows message and decodes them back,
 * using a header's column types to type each cell. Cell values go through Metro's Any-argument
 * builders, which need one class per value. Each row's quality codes are written as a code plus an
 * optional diagnostic message. Unlike the other serializers, it takes the header as a second
 * argument, and on read that header supplies the types used to decode every row.
 */
package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.StreamingDataset;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.protocolbuffers.DatasetRowProto;
import com.garvozo.ignition.common.protocolbuffers.QualityCodeProto;
import com.garvozo.ignition.gateway.gan.codecs.StreamingDatasetCodec;
import com.garvozo.metro.impl.protoserializers.AnyArgDeserializeBuilder;
import com.garvozo.metro.impl.protoserializers.AnyArgSerializeBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingDatasetRowSerializer {

  /**
   * The logger is named gateway.serializers plus the simple class name, and it is handed to both
   * Any-argument builders.
   */
  private final Logger logger = LoggerFactory.getLogger(
      "gateway.serializers." + getClass().getSimpleName());

  public Message toProtobufMessage(
      StreamingDataset.Row[] rows,
      StreamingDatasetCodec.StreamingDatasetHeader header)
      throws ProtobufSerializationException {
    List<Class<?>> argTypes = header.columnTypes();
    List<DatasetRowProto.DatasetRowPB> rowPBs = new ArrayList<>(rows.length);
    for (StreamingDataset.Row row : rows) {
      DatasetRowProto.DatasetRowPB.Builder pbBuilder = DatasetRowProto.DatasetRowPB.newBuilder();
      List<Object> arrayVal = Arrays.asList(row.getValues());
      List<Class<?>> rowClasses = new ArrayList<>(arrayVal.size());
      // For a row [5, null] under column types [Integer, String], rowClasses becomes [Integer,
      // String]. A non-null value's runtime class is used even where it differs from the header's
      // type. A null cell at a position beyond the header's type list makes get(i) throw
      // IndexOutOfBoundsException.
      for (int i = 0; i < arrayVal.size(); i++) {
        Object value = arrayVal.get(i);
        // A null value has no class of its own, so the column class from the header is used
        rowClasses.add(value != null ? value.getClass() : argTypes.get(i));
      }
      AnyArgSerializeBuilder argBuilder = AnyArgSerializeBuilder
          .newBuilder(logger)
          .classes(rowClasses)
          .args(arrayVal)
          .build();
      pbBuilder.addAllAnyOpt(argBuilder.getAnyOptArgs());
      List<QualityCode> qualityCodes = Arrays.asList(row.getQualityCodes());
      List<QualityCodeProto.QualityCodePB> qcPbs = new ArrayList<>(qualityCodes.size());
      for (QualityCode qc : qualityCodes) {
        QualityCodeProto.QualityCodePB.Builder qcBuilder = QualityCodeProto.QualityCodePB
            .newBuilder()
            .setCode(qc.getCode());
        // A missing diagnostic message leaves the field unset, and the reader turns that back into
        // null through hasDiagnosticMsg.
        if (qc.getDiagnosticMessage() != null) {
          qcBuilder.setDiagnosticMsg(qc.getDiagnosticMessage());
        }
        qcPbs.add(qcBuilder.build());
      }
      pbBuilder.addAllQualityCodes(qcPbs);
      rowPBs.add(pbBuilder.build());
    }
    return DatasetRowProto.DatasetRowsPB.newBuilder().addAllRows(rowPBs).build();
  }

  public StreamingDataset.Row[] fromProtobufMessage(
      Message theMessage, StreamingDatasetCodec.StreamingDatasetHeader header)
      throws ProtobufDeserializationException {
    List<Class<?>> argClasses = header.columnTypes();

    DatasetRowProto.DatasetRowsPB rowsPb = (DatasetRowProto.DatasetRowsPB) theMessage;
    List<StreamingDataset.Row> rows = new ArrayList<>(rowsPb.getRowsCount());
    for (DatasetRowProto.DatasetRowPB rowPb : rowsPb.getRowsList()) {
      // Every row is decoded with the header's column classes, not the per-value classes used when
      // writing.
      AnyArgDeserializeBuilder db = AnyArgDeserializeBuilder
          .newBuilder(logger)
          .argClasses(argClasses)
          .anyArgsOpt(rowPb.getAnyOptList())
          .build();
      List<Object> args = db.getArgs();
      List<QualityCode> qualityCodes = rowPb
          .getQualityCodesList()
          .stream()
          .map(
              qcPb -> new QualityCode(qcPb.getCode(),
                  qcPb.hasDiagnosticMsg() ? qcPb.getDiagnosticMsg() : null))
          .toList();
      StreamingDataset.Row row = new StreamingDataset.Row(
          args.toArray(),
          qualityCodes.toArray(new QualityCode[0]));
      rows.add(row);
    }
    // Rows come back in message order, and an empty rows message yields an empty array.
    return rows.toArray(new StreamingDataset.Row[0]);
  }
}
