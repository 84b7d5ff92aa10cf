/*
 * Reads attributes by running XPath expressions, with SAML namespace prefixes, against a DOM taken
 * from a supplier each time it is used. get gathers the matched nodes into either one string or a
 * list of strings, checks the node count or layout, and then coerces the value to the requested
 * type. toString writes the document out as indented UTF-8 XML and caches the text once it
 * succeeds. Both XPath evaluation and serialization hold one private lock while they touch the
 * document. toJsonTree reports the signed attributes document as a JSON string when one is
 * present.
 */
package com.garvozo.ignition.gateway.auth.web.attr;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.saml.XPathWrapper;
import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLNamespaceContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlAttributeSource extends AbstractAttributeSource {

    private static final LoggerEx LOG =
        LoggerEx.newBuilder().build("gateway.XmlAttributeSource");

    /**
     * Guards the DOM from the supplier so that lookups and serialization never walk it at the same
     * time; DOM implementations are not generally thread-safe.
     */
    private final Object lock = new Object();

    /**
     * Called inside the lock on every get and on each toString attempt until one succeeds.
     */
    private final Supplier<Document> documentSupplier;

    /**
     * Null until a serialization succeeds; failed attempts leave it null so that a later call
     * tries again.
     */
    private String toString;

    public XmlAttributeSource(String signedAttributesDocument,
                              Supplier<Document> documentSupplier) {
        super(signedAttributesDocument);
        this.documentSupplier =
            Objects.requireNonNull(documentSupplier, "documentSupplier cannot be null");
    }

    @Override
    public <T> Optional<T> get(String attributePath,
                               Class<T> clazz) throws AttributeSourceException {
        synchronized (lock) {
            var document = this.documentSupplier.get();
            // A missing document is treated as an error rather than as an absent attribute.
            if (null == document) {
                throw new AttributeSourceException("XML Document is null.");
            }
            // The SAML namespace context lets prefixed names in attributePath resolve against the
            // document's namespaces.
            var xPathWrapper = new XPathWrapper(document, new SAMLNamespaceContext());

            NodeList result;
            try {
                result = xPathWrapper.execute(
                    attributePath,
                    XPathConstants.NODESET,
                    NodeList.class
                );
            } catch (XPathExpressionException e) {
                throw new AttributeSourceException("Unable to evaluate the XPath expression", e);
            }
            Object value;
            var resultLength = result.getLength();
            // A String request needs exactly one node; an ArrayList request returns the text of
            // every matched node as a list of strings.
            if (clazz.isAssignableFrom(String.class)) {
                // isAssignableFrom(String.class) also holds for Object, CharSequence and other
                // supertypes of String, so those requests take this branch; no match and several
                // matches both throw.
                if (resultLength != 1) {
                    throw new AttributeSourceException(
                        String.format(
                            "Unable to get an attribute string value at path %s: expected one node but got %d",
                            attributePath, resultLength
                        )
                    );
                }

                var node = result.item(0);
                // For an element this joins the text of every descendant, so <a>x<b>y</b></a>
                // gives "xy".
                value = node.getTextContent();
            } else if (clazz.isAssignableFrom(ArrayList.class)) {
                // Reached for ArrayList and its supertypes such as List, Collection or Iterable;
                // zero matches give an empty list, not an empty Optional.
                List<Node> nodes = new ArrayList<>(resultLength);
                for (var i = 0; i < resultLength; i++) {
                    var node = result.item(i);
                    // Two matched text nodes under one parent are rejected: for <a>x<!--c-->y</a>
                    // the path a/text() matches "x" and "y" with the same parent a, so this throws
                    // instead of returning two entries. Each text node is compared against every
                    // node already collected.
                    if (node.getNodeType() == Node.TEXT_NODE) {
                        var parentNode = node.getParentNode();
                        for (var previousNode : nodes) {
                            if (previousNode.getNodeType() == Node.TEXT_NODE) {
                                var previousParentNode = previousNode.getParentNode();
                                if ((parentNode != null && parentNode.isSameNode(previousParentNode))
                                    || (parentNode == null && previousParentNode == null)) {
                                    throw new AttributeSourceException(
                                        String.format(
                                            "Unable to get an attribute string collection value at path %s: multiple text nodes share same parent",
                                            attributePath
                                        )
                                    );
                                }
                            }
                        }
                    }
                    // Non-text nodes are added without this parent check.
                    nodes.add(node);
                }
                // Text is read only after every node has passed the check, so a failure leaves no
                // partial list.
                List<String> nodeValues = new ArrayList<>(resultLength);
                for (var node : nodes) {
                    var nodeValue = node.getTextContent();
                    nodeValues.add(nodeValue);
                }
                value = nodeValues;
            } else {
                throw new AttributeSourceException(
                    String.format(
                        "Unable to get an attribute value at path %s: unsupported class %s",
                        attributePath, clazz
                    )
                );
            }
            // Optional.of means this method never returns empty; a missing attribute ends either
            // in an exception or in an empty list.
            return Optional.of(TypeUtilities.coerceGeneric(value, clazz));
        }
    }

    @Override
    public String toString() {
        if (this.toString == null) {
            var tf = TransformerFactory.newInstance();
            // Limits external DTD and stylesheet access during serialization.
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

            Transformer transformer;
            try {
                transformer = tf.newTransformer();
            } catch (TransformerConfigurationException e) {
                LOG.debugf("Unable to create new Transformer", e);
                // Falls back to Object's identity string and caches nothing, so the next call
                // tries again.
                return super.toString();
            }
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
            // Asks for four-space indentation from transformers that honour this extension
            // property.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

            var baos = new ByteArrayOutputStream();
            try (var osw = new OutputStreamWriter(baos, StandardCharsets.UTF_8)) {
                // Only the transform holds the lock; building and configuring the transformer do
                // not touch the document.
                synchronized (lock) {
                    transformer.transform(
                        new DOMSource(this.documentSupplier.get()),
                        new StreamResult(osw)
                    );
                }
            } catch (IOException | TransformerException e) {
                LOG.debug("Unable to transform the DOM source", e);
                return super.toString();
            }
            // Decoded with the same UTF-8 charset used by the writer, which is closed before this
            // line and so has flushed its output.
            this.toString = new String(baos.toByteArray(), StandardCharsets.UTF_8);
        }
        return this.toString;
    }

    @Override
    public JsonElement toJsonTree() {
        // Without a signed document, the inherited toJsonTree is the interface default, which
        // returns JsonNull.
        var optSignedAttributesDocument = getSignedAttributesDocument();
        if (optSignedAttributesDocument.isPresent()) {
            var signedAttributesDocument = optSignedAttributesDocument.get();
            return new JsonPrimitive(signedAttributesDocument);
        }
        return super.toJsonTree();
    }

}
