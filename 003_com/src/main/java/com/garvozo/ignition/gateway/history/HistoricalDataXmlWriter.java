package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.xmlserialization.simple.SimpleXMLWriter;

/**
 * A SimpleXMLWriter which is capable of writing out different historical data
 * formats to XML.
 */
public class HistoricalDataXmlWriter extends SimpleXMLWriter {

	/** The XML element to use for data elements */
	public final static String DATA_ELEMENT = "data";

	/** An attribute name used by data elements. */
	public final static String DATA_ATTR_FLAVOR = "flavor";

	/** An attribute name used by data element. */
	public final static String DATA_ATTR_SUBTYPE = "subtype";


	public void startDataElement(HistoryFlavor flavor) throws Exception {

		// Attributes go as alternating name/value pairs. A null subtype becomes an empty value,
		// which a reader cannot tell from an explicitly empty subtype.
		startElement(DATA_ELEMENT, new String[] { DATA_ATTR_FLAVOR,
				flavor.typeId(), DATA_ATTR_SUBTYPE,
				flavor.subTypeId() == null ? "" : flavor.subTypeId() });
	}
}
