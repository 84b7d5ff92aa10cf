/*
 * Streams a dataset to a servlet output stream as length-delimited protobuf messages. First comes
 * a return-value header written by the serializer for a placeholder RpcCall, then a Handshake with
 * column names, SQL type codes, the quality flag and the expected row count. After that comes one
 * Data message per row and, on failure, a Data message carrying the encoded error. initialize must
 * run before write. finish and finishWithError write an empty handshake if initialize has not run,
 * so the header always appears before any error.
 */
package com.garvozo.ignition.gateway.servlets.gateway;

import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.gateway.TypeMappings;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.rpc.proto.gen.StreamingDatasetPb.Cell;
import com.garvozo.ignition.common.rpc.proto.gen.StreamingDatasetPb.Column;
import com.garvozo.ignition.common.rpc.proto.gen.StreamingDatasetPb.Data;
import com.garvozo.ignition.common.rpc.proto.gen.StreamingDatasetPb.Handshake;
import com.garvozo.ignition.common.rpc.proto.gen.StreamingDatasetPb.Row;
import com.garvozo.ignition.common.rpc.proto.gen.Value;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;

import jakarta.servlet.ServletOutputStream;

import java.io.IOException;
import java.sql.Types;

public class ProtoStreamingDatasetWriter implements StreamingDatasetWriter {
	/**
	 * Placeholder call passed to writeReturnValue to produce the return-value header.
	 */
	private static final RpcCall SENTINEL_CALL = new RpcCall("_", "_", "_");
	private static final LoggerEx log = LoggerEx.newBuilder().build("gateway.ResponseDatasetWriter");

	private final ServletOutputStream out;
	private final ProtoRpcSerializer serializer;

	/**
	 * Set by initialize; write reads the quality array only when this is true.
	 */
	private boolean supportsQuality = false;
	private boolean initialized = false;


	public ProtoStreamingDatasetWriter(ServletOutputStream out, ProtoRpcSerializer serializer) {
		this.out = out;
		this.serializer = serializer;
	}

	@Override
	public void initialize(String[] columnNames, Class<?>[] columnTypes, boolean supportsQuality, int expectedRows) {
		this.supportsQuality = supportsQuality;

		if (columnNames.length != columnTypes.length)
			throw new IllegalArgumentException("columnNames and columnTypes must have the same length");

		Handshake.Builder handshakeBuilder = Handshake.newBuilder();
		handshakeBuilder.setSupportsQuality(supportsQuality);
		handshakeBuilder.setExpectedRows(expectedRows);

		for (int i=0; i<columnNames.length; i++) {
			String colName = columnNames[i];
			// Column classes with no entry in the mapping are sent as Types.JAVA_OBJECT.
			Integer colType = TypeMappings.CLASS_TO_SQLTYPE
					.getOrDefault(columnTypes[i], Types.JAVA_OBJECT);

			handshakeBuilder.addColumn(Column.newBuilder()
					.setName(colName)
					.setType(colType));
		}

		try {
			// The return-value header is written before the handshake, so the handshake follows it
			// in the stream.
			serializer.writeReturnValue(out, SENTINEL_CALL, 0);
			Handshake pb = handshakeBuilder.build();
			pb.writeDelimitedTo(out);
		} catch (IOException e) {
			// Wrapped because initialize declares no checked exceptions. initialized stays false
			// when this is thrown.
			throw new RuntimeException(e);
		}

		initialized = true;
	}

	@Override
	public void write( Object[] data, QualityCode[] quality ) throws Exception {
		Row.Builder rowBuilder = Row.newBuilder();

		// quality is indexed in parallel with data, so it must be at least as long when
		// supportsQuality is true; it is not touched otherwise.
		for (int i=0; i<data.length; i++) {
			Value value = serializer.protoEncode(data[i]);
			Cell.Builder cell = Cell.newBuilder().setValue(value);
			if (supportsQuality)
				cell.setQuality(quality[i].getCode());

			rowBuilder.addValue(cell);
		}

		Data.Builder dataBuilder = Data.newBuilder()
			.setRow(rowBuilder);

		// Each row is written as its own delimited Data message as soon as it is built.
		dataBuilder.build().writeDelimitedTo(out);
	}

	@Override
	public void finish() {
		try {
			ensureInitialized();
		} catch(Exception e) {
			String publicId = RpcDelegate.session().getPublicId();
			log.errorf("[sessionId=%s] Unexpected error while finalizing streaming dataset", publicId, e);
		}
	}

	@Override
	public void finishWithError(Exception e) {
		String publicId = RpcDelegate.session().getPublicId();
		// Logged only at debug here; the error itself is sent to the client in the stream below.
		log.debugf("[sessionId=%s] Unexpected error while streaming dataset output", publicId, e);

		try {
			ensureInitialized();
			Data data = Data.newBuilder().setError(serializer.encodeThrowable(e))
					.build();
			data.writeDelimitedTo(out);
		} catch (Exception ex) {
			log.errorf("[sessionId=%s] Unhandled exception caught while handling error", publicId, ex);
		}
	}


	/**
	 * An uninitialized stream gets a handshake with zero columns, no quality and zero expected
	 * rows.
	 */
	private void ensureInitialized() {
		if (!initialized) {
			// write an empty handshake
			initialize(new String[0], new Class[0], false, 0);
		}
		initialized = true;
	}

}
