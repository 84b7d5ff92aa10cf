/*
 * History flavor that serialises tag history data to XML and reads it back. writeToXml unpacks a
 * transaction one level and emits a scanclassset, value or retirement element for each entry. The
 * import reader maps those element names, plus tag, to nested Element classes that rebuild the
 * same data types. A scanclassset nests value elements and a retirement nests tag elements, and
 * child elements reach their parent through addChild.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.xmlserialization.simple.Element;
import com.garvozo.ignition.common.xmlserialization.simple.SimpleXMLReader;
import com.garvozo.ignition.common.xmlserialization.simple.SimpleXMLWriter;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.model.BasicScanclassHistorySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;

/**
 * History flavor for tag history data, with XML export and import of scanclass sets,
 * single tag values and tag retirement lists.
 */
public class TagHistoryFlavor extends HistoryFlavor {

    public TagHistoryFlavor() {
        super("__sqltaghistory__", null, "HistoryFlavor.Tags");
    }

    @Override
    public void writeToXml(SimpleXMLWriter xmlwriter, HistoricalData data)
    throws Exception {
        // A transaction is unpacked one level; any other data, including a lone set or value, is
        // wrapped as a single-item list.
        List<HistoricalData> dlist = null;

        if (data instanceof DataTransaction) {
            dlist = ((DataTransaction) data).getData();
        } else {
            dlist = Collections.singletonList(data);
        }

        // Entries of any other type are skipped without error, so they do not appear in the
        // export.
        for (HistoricalData d : dlist) {
            if (d instanceof ScanclassHistorySet) {
                writeScanclassSet(xmlwriter, (ScanclassHistorySet) d);
            } else if (d instanceof HistoricalTagValue) {
                writeValue(xmlwriter, (HistoricalTagValue) d);
            } else if (d instanceof TagRetirementList) {
                writeRetirement(xmlwriter, (TagRetirementList) d);
            }
        }

    }

    @Override
    public SimpleXMLReader<HistoricalData> getXmlImportHandler(GatewayContext ctx) {
        return new TagXmlImportReader();
    }

    /**
     * The set's metadata is written as attributes: the rate becomes its decimal text, the
     * execution time uses Date.toString, and a null gateway name is written as an empty string.
     * Values are nested inside the element so the reader can rebuild the set.
     */
    protected void writeScanclassSet(SimpleXMLWriter xmlwriter, ScanclassHistorySet data)
    throws Exception {
        // write the element
        xmlwriter.startElement(
                "scanclassset",
                false,
                false,
                "name",
                data.getSetName(),
                "rate",
                TypeUtilities.toString(Integer.valueOf(data.getExecRate())),
                "exectime",
                data.getExecutionTime().toString(),
                "gateway",
                StringUtils.defaultString(data.getGatewayName()),
                "provider",
                data.getProviderName());

        for (HistoricalTagValue v : data) {
            this.writeValue(xmlwriter, v);
        }

        xmlwriter.endElement();
    }

    /**
     * Emits a self-contained value element. The path uses its partial string form, the other
     * fields go through the writer's value encoding, and the value itself becomes the element
     * text.
     */
    protected void writeValue(SimpleXMLWriter xmlwriter, HistoricalTagValue v)
    throws Exception {
        xmlwriter.writeElement(
                "value",
                Arrays.asList(
                        "path",
                        v.getSource()
                                .toStringPartial(),
                        "datatype",
                        xmlwriter.encodeValue(v.getTypeClass()),
                        "mode",
                        xmlwriter.encodeValue(v.getInterpolationMode()),
                        "timesource",
                        xmlwriter.encodeValue(v.getTimestampSource()),
                        "timestamp",
                        xmlwriter.encodeValue(v.getTimestamp()),
                        "quality",
                        xmlwriter.encodeValue(v.getQuality())),
                xmlwriter.encodeValue(v.getValue()));
    }

    protected void writeRetirement(SimpleXMLWriter xmlwriter, TagRetirementList list)
    throws Exception {
        // Retirement lists write full tag paths, whereas value elements use the partial form.
        xmlwriter.startElement("retirement", "gateway", list.getGatewayName());

        for (TagPath p : list) {
            xmlwriter.writeElement("tag", null, p.toStringFull());
        }

        xmlwriter.endElement();
    }

    protected static class TagXmlImportReader extends HistoricalDataXmlReader {

        public TagXmlImportReader() {
        }

        /**
         * Keeps the base mappings and adds one Element class per element name; these names must
         * match the ones the write methods emit.
         */
        @Override
        protected void initializeMappings() {
            super.initializeMappings();

            this.elemTypeDictionary.put("scanclassset", ScanclassSet.class);
            this.elemTypeDictionary.put("value", TagValueElement.class);
            this.elemTypeDictionary.put("retirement", RetirementListElement.class);
            this.elemTypeDictionary.put("tag", TagElement.class);
        }

        protected static class ScanclassSet extends com.garvozo.ignition.common.xmlserialization.simple.Element {

            /**
             * Stays null until setAttributes runs; any child that arrives while it is null is
             * ignored.
             */
            BasicScanclassHistorySet set = null;

            public ScanclassSet() {
            }

            public void setAttributes(Attributes attr)
            throws Exception {
                String name = attr.getValue("name");
                // A missing rate attribute becomes -1 before conversion, so a scanclassset with no
                // rate gives a set whose exec rate is -1.
                Integer rate = TypeUtilities.toInteger(StringUtils.defaultString(attr.getValue("rate"), "-1"));
                String execTime = attr.getValue("exectime");
                String gw = attr.getValue("gateway");
                String prov = attr.getValue("provider");

                this.set = new BasicScanclassHistorySet(gw, prov, name, rate.intValue());

                // The execution time is set only when the attribute is non-blank; otherwise the
                // set keeps whatever its constructor assigned.
                if (!StringUtils.isBlank(execTime)) {
                    this.set.setExecutionTime(TypeUtilities.toDate(execTime));
                }
            }

            public void addChild(com.garvozo.ignition.common.xmlserialization.simple.Element child)
            throws Exception {
                if (this.set != null) {
                    // Each child's value is cast to HistoricalTagValue, so only value children are
                    // expected here; null values are skipped.
                    HistoricalTagValue htv = (HistoricalTagValue) child.getValue();

                    if (htv != null) {
                        this.set.add(htv);
                    }
                }
            }

            @Override
            public Object getValue() {
                return this.set;
            }
        }

        protected static class TagValueElement extends com.garvozo.ignition.common.xmlserialization.simple.Element {

            /**
             * These fields are filled first from the attributes and then from the element text,
             * and getValue combines them.
             */
            String path;
            DataTypeClass dtc;
            InterpolationMode mode;
            TimestampSource time;
            Object v;
            Date ts;
            DataQuality q;

            public TagValueElement() {
            }

            public void setAttributes(Attributes attributes)
            throws Exception {
                this.path = attributes.getValue("path");
                this.dtc = TypeUtilities.coerceGeneric(attributes.getValue("datatype"), DataTypeClass.class);
                this.mode = TypeUtilities.coerceGeneric(attributes.getValue("mode"), InterpolationMode.class);
                this.time = TypeUtilities.coerceGeneric(attributes.getValue("timesource"),
                        TimestampSource.class);
                this.ts = TypeUtilities.toDate(attributes.getValue("timestamp"));
                this.q = TypeUtilities.coerceGeneric(attributes.getValue("quality"), DataQuality.class);
            }

            public void setRawValue(String s)
            throws Exception {
                // Coerces the element text to the Java type of the datatype read in setAttributes,
                // so the attributes must be applied first. Without a datatype, the raw string is
                // kept.
                this.v = (this.dtc == null) ? s : TypeUtilities.coerce(s, dtc.getJavaType());
            }

            public void addChild(com.garvozo.ignition.common.xmlserialization.simple.Element element)
            throws Exception {
            }

            /**
             * Builds a new packed value from the stored fields on every call, parsing the path
             * with parseSafe.
             */
            @Override
            public Object getValue() {
                return new PackedHistoricalQualifiedValue(TagPathParser.parseSafe(this.path),
                        this.dtc,
                        this.mode,
                        this.time,
                        new BasicQualifiedValue(this.v, this.q.getQualityCode(), this.ts));
            }
        }

        protected static class TagElement extends com.garvozo.ignition.common.xmlserialization.simple.Element {

            String path;

            /**
             * The tag path arrives as element text, not as an attribute.
             */
            public void setRawValue(String s)
            throws Exception {
                this.path = s;
            }

            @Override
            public Object getValue() {
                return TagPathParser.parseSafe(this.path);
            }

            public void addChild(com.garvozo.ignition.common.xmlserialization.simple.Element element)
            throws Exception {
            }
        }

        protected static class RetirementListElement extends com.garvozo.ignition.common.xmlserialization.simple.Element {

            /**
             * Paths collected in child order, with duplicates kept.
             */
            List<TagPath> paths = new ArrayList<TagPath>();
            String gw;

            public RetirementListElement() {
            }

            public void setAttributes(Attributes attr)
            throws Exception {
                this.gw = attr.getValue("gateway");
            }

            public void addChild(com.garvozo.ignition.common.xmlserialization.simple.Element child)
            throws Exception {
                // Each child is cast to TagElement, so a retirement may contain only tag elements;
                // paths that parse to null are dropped.
                TagPath p = (TagPath) (((TagElement) child).getValue());

                if (p != null) {
                    this.paths.add(p);
                }
            }

            @Override
            public Object getValue() {
                // Builds a fresh list on every call, copying the paths collected so far under the
                // gateway name read from the attributes.
                TagRetirementList r = new TagRetirementList(this.gw);
                r.addAll(paths);
                return r;
            }
        }
    }
}
