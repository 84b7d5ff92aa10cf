package com.garvozo.ignition.gateway.history.stores;

import com.garvozo.ignition.common.xmlserialization.simple.SimpleXMLReader;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalDataXmlWriter;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.HistoryManagerImpl;
import com.garvozo.ignition.gateway.history.QuarantineStore;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads quarantined data exported by {@link HistoryManagerImpl#exportQuarantinedToXML} back into a
 * quarantine store.
 * <p>
 * The export has a root element holding one {@link HistoricalDataXmlWriter#DATA_ELEMENT} element
 * per run of data of the same flavor; each child of such an element is one piece of historical
 * data, written by {@link HistoryFlavor#writeToXml}. Each child is read with the flavor's own
 * {@link HistoryFlavor#getXmlImportHandler import handler} and stored as quarantined data again.
 */
public class QuarantinedXmlImporter {

    private static final Logger log = LogManager.getLogger(QuarantinedXmlImporter.class);

    private final GatewayContext context;
    private final HistoryManagerImpl historyManager;
    private final QuarantineStore store;

    private int importedCount;
    private int skippedCount;

    public QuarantinedXmlImporter(GatewayContext context, HistoryManagerImpl historyManager, QuarantineStore store) {
        this.context = context;
        this.historyManager = historyManager;
        this.store = store;
    }

    /**
     * Reads the whole stream. Data of flavors that are not registered, or that cannot be read, is
     * skipped and logged; a failure to store data ends the import with that exception.
     */
    public void doImport(InputStream is) throws Exception {
        // Secure processing on, external entities and XInclude off, so the parser does not resolve
        // entities or includes named in the imported file.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setXIncludeAware(false);
        SAXParser parser = factory.newSAXParser();

        // Reset on every call, so the getters describe the last import only.
        importedCount = 0;
        skippedCount = 0;
        try {
            // A new handler for each parse, starting at depth 0 with no flavor.
            parser.parse(new InputSource(is), new Handler());
        } catch (SAXException e) {
            // Unwrap failures of the store, which are passed through the parser as SAXExceptions
            if (e.getException() != null) {
                throw e.getException();
            }
            // A parse error that wraps no other exception is rethrown as it is.
            throw e;
        }
        // For example, 12 stored and 2 skipped logs "Imported 12 quarantined data item(s), skipped
        // 2."; when nothing was skipped the suffix is left out.
        log.info(String.format("Imported %d quarantined data item(s)%s.", importedCount,
            skippedCount > 0 ? String.format(", skipped %d", skippedCount) : ""));
    }

    public int getImportedCount() {
        return importedCount;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    /**
     * Counted only after the store call returns, so an item whose storing fails is not counted.
     * Each item is stored with an exception saying it came from an XML import.
     */
    private void store(HistoricalData data) throws Exception {
        store.storeQuarantinedData(data, new Exception("Imported from XML"));
        importedCount++;
    }

    /**
     * Tracks the element depth: 1 is the root, 2 a data element, 3 and below one item of data,
     * whose events go to the item reader of the current flavor.
     */
    private class Handler extends DefaultHandler {
        private int depth = 0;
        private HistoryFlavor flavor;
        private SimpleXMLReader<HistoricalData> itemReader;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            depth++;
            // Each element at this depth clears the flavor, so one element's flavor never carries
            // over to the next. An element at this depth with any other name leaves it null, and
            // its items are skipped.
            if (depth == 2) {
                flavor = null;
                if (HistoricalDataXmlWriter.DATA_ELEMENT.equalsIgnoreCase(qName)) {
                    // A blank or missing subtype becomes null before the lookup; a missing flavor
                    // attribute skips the lookup entirely.
                    String type = attributes.getValue(HistoricalDataXmlWriter.DATA_ATTR_FLAVOR);
                    String subtype = StringUtils.trimToNull(attributes.getValue(HistoricalDataXmlWriter.DATA_ATTR_SUBTYPE));
                    flavor = type == null ? null : historyManager.lookupFlavor(type, subtype);
                    if (flavor == null) {
                        log.warn(String.format("Skipping quarantined data of unknown flavor '%s/%s'.", type, subtype));
                    }
                }
            } else if (depth == 3) {
                // One reader per item; its parsed value is taken when this element ends.
                itemReader = flavor == null ? null : flavor.getXmlImportHandler(context);
                // A skipped item is counted once, at its start. Its inner elements and text are
                // then ignored, because itemReader stays null.
                if (itemReader == null) {
                    skippedCount++;
                } else {
                    itemReader.startElement(uri, localName, qName, attributes);
                }
            } else if (depth > 3 && itemReader != null) {
                itemReader.startElement(uri, localName, qName, attributes);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Text at depth 2 or above is never passed on.
            if (depth >= 3 && itemReader != null) {
                itemReader.characters(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            try {
                // depth still holds the level of the element being closed; it is lowered in
                // finally, even when storing fails.
                if (depth >= 3 && itemReader != null) {
                    itemReader.endElement(uri, localName, qName);
                    if (depth == 3) {
                        HistoricalData data = null;
                        try {
                            // A reader that throws while building the value loses only this item:
                            // the error is logged and the item counted as skipped.
                            data = itemReader.getParsedValue();
                        } catch (RuntimeException e) {
                            log.error("Could not read quarantined data item.", e);
                        }
                        itemReader = null;
                        if (data == null) {
                            skippedCount++;
                        } else {
                            store(data);
                        }
                    }
                } else if (depth == 2) {
                    // Closing a data element ends its flavor, so items outside any data element
                    // find none.
                    flavor = null;
                }
            } catch (SAXException e) {
                // SAX exceptions from the item reader pass through unchanged.
                throw e;
            } catch (Exception e) {
                // Any other exception, such as from the store, is wrapped so it can leave the
                // handler; doImport unwraps it again.
                throw new SAXException(e);
            } finally {
                depth--;
            }
        }
    }
}
