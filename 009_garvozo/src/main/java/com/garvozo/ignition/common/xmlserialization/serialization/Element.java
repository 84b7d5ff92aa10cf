/*
 * Holds one node of the tree an object is serialized into: the source object, an element name, an
 * optional sub-name, attributes, child elements and an optional body encoder. The attribute and
 * child lists are created only on the first add, so their getters return null until then. Every
 * setAttribute overload wraps its value in an AttributeEncoder through Encoders and appends it.
 */
package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.xmlserialization.encoding.AttributeEncoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;

import java.util.LinkedList;
import java.util.List;

/**
 * Represents an element in the XML stream in which an object is serialized.
 */
public class Element {
    private String name;
    private String subName;
    private List<Attribute> attributes;
    private List<Element> children;
    private Encoder body;
    /**
     * Kept so code holding only the element can get back to the instance it was built from.
     */
    private Object object;    // the original object
    boolean skipRefTracking = false;

    public Element(Object obj, String name) {
        // Body starts as null; setBody can supply it later.
        this(obj, name, null);
    }

    public Element(Object object, String name, Encoder body) {
        this.object = object;
        this.name = name;
        this.body = body;
    }


    public Element(Object object, String name, String subName, Encoder body) {
        this.object = object;
        this.name = name;
        this.subName = subName;
        this.body = body;
    }

    /**
     * Appends rather than replaces, so setting the same name twice keeps both entries, in call
     * order.
     */
    public void setAttribute(String attrName, AttributeEncoder attrVal) {
        if (attributes == null) {
            attributes = new LinkedList<Attribute>();
        }

        attributes.add(new Attribute(attrName, attrVal));
    }

    public void setAttribute(String attrName, String value) {
        // Always passes escape=false to Encoders.forString.
        setAttribute(attrName, value, false);
    }

    public void setAttribute(String attrName, String value, boolean escape) {
        setAttribute(attrName, Encoders.forString(value, escape));
    }

    public void setAttribute(String attrName, int attrVal) {
        setAttribute(attrName, Encoders.forInt(attrVal));
    }

    public void setAttribute(String attrName, boolean attrVal) {
        setAttribute(attrName, Encoders.forBoolean(attrVal));
    }

    /**
     * Children keep insertion order; the list is allocated lazily like the attributes.
     */
    public void addChild(Element element) {
        if (children == null)
            children = new LinkedList<Element>();

        children.add(element);
    }

    public Object getObject() {
        return object;
    }

    /**
     * Null when no attribute was ever set; otherwise the live list, so caller changes alter this
     * element.
     */
    public List<Attribute> getAttributes() {
        return attributes;
    }

    /**
     * Null when no child was added, unlike getChildCount.
     */
    public List<Element> getChildren() {
        return children;
    }

    public boolean isSkipRefTracking() {
        return skipRefTracking;
    }

    public void setSkipRefTracking(boolean skipRefTracking) {
        this.skipRefTracking = skipRefTracking;
    }

    public Encoder getBody() {
        return body;
    }

    public void setBody(Encoder body) {
        this.body = body;
    }

    public String getName() {
        return name;
    }

    public String getSubName() {
        return subName;
    }

    /**
     * Reports 0 for the never-created list, so callers need no null check.
     */
    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    /**
     * Name and encoder pair; the fields are package-private but have no setters.
     */
    public static class Attribute {
        String name;
        AttributeEncoder value;

        public Attribute(String name, AttributeEncoder value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public AttributeEncoder getValue() {
            return value;
        }
    }
}
