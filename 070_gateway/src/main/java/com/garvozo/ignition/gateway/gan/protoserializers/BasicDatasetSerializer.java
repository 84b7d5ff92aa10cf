package com.garvozo.ignition.gateway.gan.protoserializers;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.garvozo.ignition.common.AbstractDataset;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.protocolbuffers.BasicDatasetProto.BasicDatasetPB;
import com.garvozo.ignition.common.protocolbuffers.DatasetHeaderProto.DatasetHeaderPB;
import com.garvozo.ignition.common.protocolbuffers.DatasetRowProto.DatasetRowPB;
import com.garvozo.ignition.common.protocolbuffers.DatasetRowProto.DatasetRowsPB;
import com.garvozo.ignition.common.protocolbuffers.QualityCodeProto.QualityCodePB;
import com.garvozo.ignition.gateway.datasource.BasicStreamingDataset;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.impl.protoserializers.AnyArgDeserializeBuilder;
import com.garvozo.metro.impl.protoserializers.AnyArgSerializeBuilder;
import com.garvozo.metro.impl.protoserializers.generic.ExceptionSerializer;
import com.garvozo.metro.protocolbuffers.ExceptionProto.ExceptionPB;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializer for BasicDataset objects to/from BasicDatasetPB protobuf messages.
 * Handles streaming datasets by including exception information in the serialized output.
 */
public class BasicDatasetSerializer implements ProtobufSerializable<AbstractDataset, BasicDatasetPB> {

    private final Logger logger = LoggerFactory.getLogger("gateway.serializers." + getClass().getSimpleName());

    @Override
    public BasicDatasetPB getProtoMsgInstance() {
        return BasicDatasetPB.getDefaultInstance();
    }

    @Override
    public BasicDatasetPB toProtobufMessage(AbstractDataset ds) throws ProtobufSerializationException {
        // Serialize header information
        List<String> columnNames = ds.getColumnNames();
        // Columns are written as fully qualified class names. The reader resolves them through
        // MetroProtobufRegistry, so every column type must be registered there or deserialization
        // fails.
        List<String> columnClassNames = ds.getColumnTypes().stream().map(Class::getName).toList();

        DatasetHeaderPB headerPB = DatasetHeaderPB.newBuilder()
                .addAllColumnNames(columnNames)
                .addAllColumnClasses(columnClassNames)
                .build();

        // Serialize all row data
        List<DatasetRowPB> rowPBs = new ArrayList<>(ds.getRowCount());
        List<Class<?>> argTypes = ds.getColumnTypes();
        int columnCount = ds.getColumnCount();
        // Quality codes are written per row, one per column in column order, only when the dataset
        // reports quality data. The reader relies on this positional order.
        boolean hasQuality = ds.hasQualityData();

        for (int i = 0; i < ds.getRowCount(); i++) {
            // Collect values for this row
            List<Object> columnVals = new ArrayList<>(columnCount);
            for (int j = 0; j < columnCount; j++) {
                columnVals.add(ds.getValueAt(i, j));
            }

            // Serialize the row using AnyArgSerializeBuilder
            AnyArgSerializeBuilder argBuilder =
                    AnyArgSerializeBuilder.newBuilder(logger, true).classes(argTypes).args(columnVals).build();

            DatasetRowPB.Builder rowBuilder = DatasetRowPB.newBuilder().addAllAnyOpt(argBuilder.getAnyOptArgs());

            // Add quality codes if present
            if (hasQuality) {
                for (int j = 0; j < columnCount; j++) {
                    QualityCode qc = ds.getQualityAt(i, j);
                    QualityCodePB.Builder qcBuilder =
                            QualityCodePB.newBuilder().setCode(qc.getCode());
                    if (qc.getDiagnosticMessage() != null) {
                        qcBuilder.setDiagnosticMsg(qc.getDiagnosticMessage());
                    }
                    rowBuilder.addQualityCodes(qcBuilder.build());
                }
            }

            rowPBs.add(rowBuilder.build());
        }

        DatasetRowsPB allRowsPb = DatasetRowsPB.newBuilder().addAllRows(rowPBs).build();

        BasicDatasetPB.Builder datasetBuilder =
                BasicDatasetPB.newBuilder().setHeader(headerPB).setRows(allRowsPb);

        // Handle streaming dataset exceptions
        if (ds instanceof BasicStreamingDataset streamingDs) {
            Exception error = streamingDs.getError();
            if (error != null) {
                // Use ExceptionSerializer from metro module to serialize the error
                ExceptionSerializer exceptionSerializer = new ExceptionSerializer();
                ExceptionPB exceptionPB = exceptionSerializer.toProtobufMessage(error);
                // Pack the ExceptionPB into an Any message
                datasetBuilder.setError(Any.pack(exceptionPB));
            }
        }

        return datasetBuilder.build();
    }

    @Override
    public AbstractDataset fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        // Callers must pass a BasicDatasetPB. Any other Message type throws ClassCastException
        // here.
        BasicDatasetPB pb = (BasicDatasetPB) theMessage;

        DatasetHeaderPB headerPB = pb.getHeader();
        DatasetRowsPB allRowsPB = pb.getRows();

        List<String> columnNames = headerPB.getColumnNamesList();
        List<String> classNames = headerPB.getColumnClassesList();

        // Get the Java classes for each column type
        List<Class<?>> columnTypes = new ArrayList<>(classNames.size());

        for (String name : classNames) {
            try {
                Class<?> clazz = MetroProtobufRegistry.get().getJavaClassFor(name);
                columnTypes.add(clazz);
            } catch (SerializableNotFoundException e) {
                // One unknown column class fails the whole dataset rather than leaving a column
                // untyped.
                throw new ProtobufDeserializationException(e);
            }
        }

        int rowCount = allRowsPB.getRowsCount();
        int colCount = columnNames.size();

        // Column-major arrays; quality is only present if the first row carries quality codes
        Object[][] data = new Object[colCount][rowCount];
        QualityCode[][] quality =
                rowCount > 0 && allRowsPB.getRows(0).getQualityCodesCount() > 0
                        ? new QualityCode[colCount][rowCount]
                        : null;

        // Deserialize all rows
        for (int i = 0; i < rowCount; i++) {
            DatasetRowPB rowPb = allRowsPB.getRows(i);

            // Deserialize row data using AnyArgDeserializeBuilder
            AnyArgDeserializeBuilder builder = AnyArgDeserializeBuilder.newBuilder(logger).anyArgsOpt(rowPb.getAnyOptList()).argClasses(columnTypes).build();
            List<Object> values = builder.getArgs();

            // Fill in the data and quality arrays
            for (int j = 0; j < colCount; j++) {
                // This assumes each row decodes to at least colCount values. A shorter row throws
                // IndexOutOfBoundsException.
                data[j][i] = values.get(j);

                if (quality != null && j < rowPb.getQualityCodesCount()) {
                    QualityCodePB qcPb = rowPb.getQualityCodes(j);
                    quality[j][i] =
                            new QualityCode(qcPb.getCode(), qcPb.hasDiagnosticMsg() ? qcPb.getDiagnosticMsg() : null);
                }
            }
        }

        // Handle streaming dataset exceptions
        if (pb.hasError()) {
            // Extract the exception from the Any wrapper
            // The Any message contains an ExceptionPB that was serialized using ExceptionSerializer
            try {
                Any errorAny = pb.getError();
                // Unpack the Any to get the ExceptionPB from the metro module
                ExceptionPB exceptionPB = errorAny.unpack(ExceptionPB.class);
                // Use ExceptionSerializer from metro module to deserialize
                ExceptionSerializer exceptionSerializer = new ExceptionSerializer();
                // Deserialize returns Throwable, but we need Exception for finishWithError
                Throwable throwable = exceptionSerializer.fromProtobufMessage(exceptionPB);
                // finishWithError takes an Exception, so a Throwable that is not an Exception is
                // wrapped with this message and kept as the cause.
                Exception e = (throwable instanceof Exception)
                        ? (Exception) throwable
                        : new Exception("Error during dataset streaming", throwable);

                // Create a BasicStreamingDataset with the deserialized data and set the error
                BasicStreamingDataset streamingDs = new BasicStreamingDataset(columnNames, columnTypes);

                // Write all rows to the streaming dataset using row-by-row arrays
                for (int i = 0; i < rowCount; i++) {
                    Object[] rowData = new Object[colCount];
                    // When the dataset has no quality data, null is passed for each row's quality.
                    QualityCode[] rowQuality = quality != null ? new QualityCode[colCount] : null;

                    for (int j = 0; j < colCount; j++) {
                        rowData[j] = data[j][i];
                        if (quality != null) {
                            rowQuality[j] = quality[j][i];
                        }
                    }

                    streamingDs.write(rowData, rowQuality);
                }

                // Finish with error
                streamingDs.finishWithError(e);
                return streamingDs;
            } catch (InvalidProtocolBufferException e) {
                throw new ProtobufDeserializationException("Error unpacking exception from protobuf", e);
            } catch (Exception e) {
                throw new ProtobufDeserializationException("Error writing rows to BasicStreamingDataset", e);
            }
        }

        // Return BasicDataset based on whether quality data is present
        if (quality != null) {
            return new BasicDataset(columnNames, columnTypes, data, quality);
        } else {
            return new BasicDataset(columnNames, columnTypes, data);
        }
    }
}
