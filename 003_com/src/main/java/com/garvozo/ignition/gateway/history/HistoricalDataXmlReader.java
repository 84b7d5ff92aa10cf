/*
 * Parses XML into historical data. The constructor pushes a root transaction element onto the
 * element stack before any parsing, so each top-level element's value is added to one
 * BasicDataTransaction with the SQLTAG flavor.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.xmlserialization.simple.Element;
import com.garvozo.ignition.common.xmlserialization.simple.SimpleXMLReader;
import com.garvozo.ignition.gateway.history.sf.BasicDataTransaction;

public class HistoricalDataXmlReader extends SimpleXMLReader<HistoricalData> {
    
    public HistoricalDataXmlReader() {
        getElementStack().push(new DataTransactionElement());
    }
    
    protected static class DataTransactionElement extends Element {
        BasicDataTransaction data = new BasicDataTransaction(null, HistoryFlavor.SQLTAG);
        
        public void addChild(Element child) throws Exception {
            // Each child's value is cast to HistoricalData, so a child of any other type throws
            // ClassCastException and stops the read.
            data.addData((HistoricalData)child.getValue());
        }

        @Override
        public Object getValue() {
            return data;
        }
    }
}
