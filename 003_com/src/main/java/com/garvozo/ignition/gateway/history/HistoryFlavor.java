package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.xmlserialization.simple.Element;
import com.garvozo.ignition.common.xmlserialization.simple.SimpleXMLReader;
import com.garvozo.ignition.common.xmlserialization.simple.SimpleXMLWriter;
import com.garvozo.ignition.gateway.cluster.ClusterUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Collections;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public class HistoryFlavor {
	/**
	 * Shared tag flavor, also used by HistoricalDataXmlReader for every imported transaction.
	 */
	public static final HistoryFlavor SQLTAG = new TagHistoryFlavor();
	
	private String uid;
	private String subId;
	private LocalizedString desc;
	
	/**
	 * Constructs a new instance that does not have a subid
	 * @param uid {@link String}
	 * @see {@link #HistoryFlavor(String, String, String)} for an instance with subid
	 */
	public HistoryFlavor(String uid) {
		// With a null subId, equals() matches only flavors whose subId is also null, while
		// isCompatible() ignores it.
		this(uid,null,null);
	}

	/**
	 * Construct a new HistoryFlavor
	 * @param uid {@link String}
	 * @param subId {@link String} does not have to be unique
	 * @param descKey {@link String}
	 */
	public HistoryFlavor(String uid, String subId, String descKey) {
		this.uid = uid;
		this.subId = subId;
		// Without a key there is no description, so getDescription() returns null.
		this.desc = descKey==null ? null : new LocalizedString(descKey);
	}
	
	public String typeId() {
		return uid;
	}
	
	public String subTypeId() {
		return subId;
	}
	
	public LocalizedString getDescription() {
		return desc;
	}
	
	/**
	 * @param testFlavor {@link HistoryFlavor}
	 * @return true if the flavors match, ignoring the subtype
	 */
	public boolean isCompatible(HistoryFlavor testFlavor) {
		return equals(testFlavor,false);
	}
	
	/**
	 * Write the data to a xml writer
	 * @param writer {@link SimpleXMLWriter}
	 * @param data {@link HistoricalData}
	 * @throws Exception {@link Exception}
	 */
	public void writeToXml(SimpleXMLWriter writer, HistoricalData data) throws Exception {
		// option 2: gzip the serialized object
		writer.writeElement("base64", Collections.emptyList(),
				Base64.encodeObject(data, 2));
	}
	
	/**
	 * Get the XmlReader which is responsible for reading in this HistoricalData.  The reader
	 * should already have all of its elements initialized and ready to read data.
	 * @param context {@link GatewayContext}
	 * @return {@link SimpleXMLReader}
	 */
	public SimpleXMLReader<HistoricalData> getXmlImportHandler(GatewayContext context) {
		// A new reader per call, since each reader keeps its own element stack.
		return new Base64XmlReader(context);
	}
	
	@Override
	public boolean equals(Object obj) {
		return equals(obj,true);
	}
	
	public boolean equals(Object obj, boolean includeSub) {
		if (obj != null && obj instanceof HistoryFlavor) {
			// Same instance matches at once; otherwise uid must match, and subId as well only when
			// includeSub is true.
			return obj == this || (TypeUtilities.equals(uid, ((HistoryFlavor) obj).uid) &&
				(!includeSub || TypeUtilities.equals(subId, ((HistoryFlavor) obj).subTypeId())));
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes both ids to stay consistent with equals(obj, true). Flavors that are only
		// compatible may hash differently, so hash lookups cannot find them by uid alone.
		return Objects.hash(uid, subId);
	}
	
	@Override
	public String toString() {
		// Example: uid "a" with subId "b" prints as a/b; without a subId just a.
		return uid + (subId == null ? "" : "/" + subId);
	}

	protected static class Base64XmlReader extends HistoricalDataXmlReader {
		
		GatewayContext context;
		
		public Base64XmlReader(GatewayContext context) {
			super();
			this.context = context;
		}
		
		@Override
		protected void initializeMappings() {
			super.initializeMappings();
			// Maps the base64 element written by writeToXml to Base64Element for reading back.
			elemTypeDictionary.put("base64", Base64Element.class);
		}

		protected class Base64Element extends Element {
			String data;
			
			public Base64Element() {
			}

			/**
			 * Content arrives through setRawValue; nested elements are ignored.
			 */
			public void addChild(Element child) throws Exception {
				
			}

			public void setRawValue(String value) throws Exception {
				data = value;
			}

			@Override
			public Object getValue() {
				try {
					// Blank text yields null. Otherwise this reverses writeToXml: base64 decode,
					// gunzip, then deserialize with the gateway context.
					return StringUtils.isBlank(data) ? null : 
						ClusterUtil.deserializeObject(context, 
								Base64.decodeAndGunzip(data));
				}
				catch (Exception e) {
					// Errors are logged and null returned, so callers receive null instead of an
					// exception.
					LoggerFactory.getLogger(getClass()).error("Error deserializing object.", e);
				}
				return null;
			}
			
		}
	}

}
