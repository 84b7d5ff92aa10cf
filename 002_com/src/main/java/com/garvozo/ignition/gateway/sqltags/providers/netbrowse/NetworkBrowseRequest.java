/*
 * Holds one browse message for either direction: a request carries the elements to browse from,
 * and a response also carries a status code and message. The SAX parser fills it when a message is
 * read, and getXML serializes it before it is written to a socket.
 */
package com.garvozo.ignition.gateway.sqltags.providers.netbrowse;

import com.garvozo.ignition.common.opc.BrowseElement;

import java.util.ArrayList;
import java.util.List;

public class NetworkBrowseRequest {
    /**
     * Picks the root tag in getXML and decides whether ResCode and ResMessage are written; once
     * set, it cannot be cleared.
     */
    private boolean isResponse = false;
    /**
     * getElements returns this list itself, so callers such as the parser add to it directly.
     */
    private List<BrowseElement> elements = new ArrayList<BrowseElement>();

    /**
     * Stays OK unless a parsed ResCode or a server-side failure sets it.
     */
    BrowseResCode code = BrowseResCode.OK;
    String msg;


    public NetworkBrowseRequest() {
    }

    public boolean isResponse() {
        return isResponse;
    }

    public void setIsResponse() {
        isResponse = true;
    }

    public BrowseResCode getCode() {
        return code;
    }

    public void setCode(BrowseResCode code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<BrowseElement> getElements() {
        return elements;
    }

    public void addElement(BrowseElement e) {
        elements.add(e);
    }

    /**
     * Each element appends itself to the shared builder via toXML; the BrowseElements wrapper is
     * written even when the list is empty.
     */
    public String getXML() {
        StringBuilder xml = new StringBuilder();
        String msgType = isResponse ? "BrowseResponse" : "BrowseRequest";
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<" + msgType + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"garvozo\"><BrowseElements>\n");
        if (this.getElements().size() > 0) {
            for (BrowseElement elem : this.getElements()) {
                elem.toXML(xml);
            }
        }
        xml.append("</BrowseElements>");

        if (isResponse) {
            xml.append(String.format("<ResCode>%d</ResCode>", code.intValue()));
            // A null or empty message is written as an empty ResMessage element, which parses back
            // as an empty string.
            if (msg == null || "".equals(msg)) {
                xml.append("<ResMessage/>");
            } else {
                xml.append("<ResMessage>" + msg + "</ResMessage>");
            }
        }
        xml.append("</" + msgType + ">");
        return xml.toString();
    }

}
