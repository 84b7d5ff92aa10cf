/*
 * Builds an XML message in which the message type sits between messagetype tags and each named
 * argument becomes an arg element with a CDATA body. The first arg call starts the shared buffer,
 * so at least one arg must come before build or printMessage, or the buffer is still null.
 * printMessage writes the built text as UTF-8 bytes.
 */
package com.garvozo.ignition.client.gateway_interface.messages;

import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.common.StatMetric;

import java.io.IOException;
import java.io.OutputStream;

public class MessageBuilder implements GatewayInterface.MessagePrinter {

	private static final String MSG_START = "<message><messagetype>";
	private static final String BODY_START = "</messagetype><messagebody>";
	private static final String MSG_END = "</messagebody></message>";

	private static final int NO_INDEX = -1;

	final int messageType;
	StringBuilder sb;

	public MessageBuilder(int messageType) {
		this.messageType = messageType;
	}

	private void beginMessage(int initialBuilderSize) {
		// The extra 128 characters leave room for the surrounding tags, so a first value of length
		// 40 starts the buffer at 168.
		sb = new StringBuilder(initialBuilderSize + 128);
		sb.append(MSG_START);
		sb.append(messageType);
		sb.append(BODY_START);
	}

	public MessageBuilder arg(String name, String value) {
		if (sb == null) {
			if (value != null) {
				beginMessage(value.length());
			} else {
				beginMessage(0);
			}
		}

		// A null value still writes an arg, with isNull true, and StringBuilder appends the text
		// "null" as its body.
		appendToBuilder(name, value == null, value);

		return this;
	}

	/**
	 * Each element becomes its own arg with the same name and an index counting from 0, and a null
	 * element gets isNull true; an empty array adds no args.
	 */
	public MessageBuilder arg(String name, String[] values) {
		if (sb == null) {
			int size = 0;
			for (String valueString : values) {
				if (valueString != null) {
					size += valueString.length();
				}
			}
			beginMessage(size);
		}
		for (int i = 0; i < values.length; i++) {
			appendToBuilder(name, values[i] == null, values[i], i);
		}

		return this;
	}

	/**
	 * NO_INDEX leaves out the index attribute; name q, value x and index 1 give <arg name="q"
	 * index="1" isNull="false"><![CDATA[x]]></arg>.
	 */
	private void appendToBuilder(String name, boolean isNull, String value, int index) {
		sb.append("<arg name=\"");
		sb.append(name);
		sb.append("\" ");
		if (index != NO_INDEX) {
			sb.append("index=\"");
			sb.append(index);
			sb.append("\" ");
		}
		sb.append("isNull=\"");
		sb.append(isNull);
		sb.append("\"><![CDATA[");
		sb.append(value);
		sb.append("]]></arg>");
	}

	private void appendToBuilder(String name, boolean isNull, String value) {
		appendToBuilder(name, isNull, value, NO_INDEX);
	}

	public String build() {
		sb.append(MSG_END);
		return sb.toString();
	}

	@Override
	public void printMessage(OutputStream out) throws IOException {
		out.write(build().getBytes("UTF-8"));
	}

	@Override
	public int getMinConnectionMode() {
		// Lowest connection mode by default; subclasses may override it.
		return 0;
	}

	@Override
	public StatMetric getStatMetric() {
		return null;
	}

}
