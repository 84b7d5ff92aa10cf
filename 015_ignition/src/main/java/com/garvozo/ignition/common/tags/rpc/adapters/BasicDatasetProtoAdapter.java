/*
 * Converts a BasicDataset to and from a protobuf DatasetPB that wraps the contents in a basic
 * sub-message. encode fills that sub-message through encodeBasic, and decode unwraps it through
 * decodeBasic. Column names go across as given and column types as class names. Each cell passes
 * through the context's value encoding, so which cell types work depends on the context.
 */
package com.garvozo.ignition.common.tags.rpc.adapters;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.protocolbuffers.tags.TagDatasetProto;
import com.garvozo.ignition.common.tags.rpc.TagProto;

import java.util.ArrayList;

public class BasicDatasetProtoAdapter implements TagProto.Adapter<TagDatasetProto.DatasetPB, BasicDataset> {
    @Override
    public TagDatasetProto.DatasetPB parse(ByteString serialized) throws Exception {
        return TagDatasetProto.DatasetPB.parseFrom(serialized);
    }

    @Override
    public TagDatasetProto.DatasetPB encode(BasicDataset value, TagProto.EncodeContext context) throws Exception {
        TagDatasetProto.DatasetPB.Builder builder = TagDatasetProto.DatasetPB.newBuilder();
        builder.setBasic(encodeBasic(value, context));
        return builder.build();
    }

    @Override
    public BasicDataset decode(TagDatasetProto.DatasetPB message, TagProto.DecodeContext context) throws Exception {
        if (message.hasBasic()) {
            return decodeBasic(message.getBasic(), context);
        }
        // A DatasetPB without its basic part cannot become a BasicDataset, so decoding stops with
        // an exception rather than returning an empty dataset.
        throw new IllegalArgumentException("Unable to parse BasicDatasetPB, missing BasicDatasetPB");
    }

    private static TagDatasetProto.BasicDatasetPB.Builder encodeBasic(BasicDataset basicDataset, TagProto.EncodeContext context) throws Exception {
        TagDatasetProto.BasicDatasetPB.Builder basicBuilder = TagDatasetProto.BasicDatasetPB.newBuilder();

        basicBuilder.addAllColumnNames(basicDataset.getColumnNames());
        // Types are sent as Class.getName strings such as java.lang.Integer, and decodeBasic turns
        // them back into classes with TagProto.getClassForType.
        basicDataset.getColumnTypes().stream().map(Class::getName).forEach(basicBuilder::addColumnClasses);

        Object[][] data = basicDataset.getData();

        // Null rows are skipped, so three rows with a null middle one arrive as two rows. A null
        // data array sends zero rows, which decodes to an empty array rather than null.
        if (data != null) {
            for (Object[] dataRow : data) {
                if (dataRow != null) {
                    TagDatasetProto.DataSetRowPB.Builder rowBuilder = TagDatasetProto.DataSetRowPB.newBuilder();
                    for (Object element : dataRow) {
                        rowBuilder.addValues(context.encodeValue(element));
                    }
                    basicBuilder.addRows(rowBuilder);
                }
            }
        }
        return basicBuilder;
    }

    private static BasicDataset decodeBasic(TagDatasetProto.BasicDatasetPB basic, TagProto.DecodeContext context) throws Exception {
        ArrayList<Class<?>> classes = new ArrayList<>();
        for (String className : basic.getColumnClassesList()) {
            classes.add(TagProto.getClassForType(className));
        }

        Object[][] data = new Object[basic.getRowsCount()][];

        for (int row = 0; row < basic.getRowsCount(); row++) {
            TagDatasetProto.DataSetRowPB rowPB = basic.getRows(row);
            // Each row is sized by its own value count, so rows of differing length are rebuilt as
            // sent rather than padded to the column count.
            Object[] rowData = new Object[rowPB.getValuesCount()];
            for (int col = 0; col < rowPB.getValuesCount(); col++) {
                rowData[col] = context.decodeValue(rowPB.getValues(col));
            }
            data[row] = rowData;
        }

        return new BasicDataset(basic.getColumnNamesList(), classes, data);
    }
}
