package com.garvozo.ignition.gateway.auth.saml.parsing;

import com.garvozo.ignition.gateway.auth.saml.XPathWrapper;
import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLNamespaceContext;

import javax.annotation.Nonnull;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Walks through the entire document and registers all the "ID" attributes so that they are recognized when finding
 * elements by ID.
 */
public class IdTaggingSAMLDocumentParserDecorator extends SAMLDocumentParserDecorator {

    private final XPathWrapper.Creator xPathWrapperCreator;

    public IdTaggingSAMLDocumentParserDecorator(
        @Nonnull SAMLDocumentParser delegate, @Nonnull XPathWrapper.Creator xPathWrapperCreator
    ) {
        super(delegate);
        this.xPathWrapperCreator = xPathWrapperCreator;
    }

    /**
     * Runs the delegate parse first, so tagging sees the document the delegate returns; a parse
     * failure propagates before any XPath is built.
     */
    @Override
    @Nonnull
    public Document parse(@Nonnull String xml) throws SAMLDocumentParserException {
        Document document = super.parse(xml);
        XPathWrapper wrapper =
            xPathWrapperCreator.create(document, new SAMLNamespaceContext());

        NodeList nodeList;
        try {
            // Find all nodes with an "ID" attribute
            nodeList = wrapper.execute("//*[@ID]", XPathConstants.NODESET, NodeList.class);
        }
        catch (XPathExpressionException e) {
            throw new SAMLDocumentParserException(
                "Unable to execute xPath expression for gathering all ID attributes",
                e
            );
        }

        // For each node with an "ID" attribute, register that attribute as the unique identifier
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element elem = (Element) nodeList.item(i);
            // The cast holds because the XPath only selects elements carrying an unprefixed "ID"
            // attribute, so getNamedItem returns that attribute.
            Attr attr = (Attr) elem.getAttributes().getNamedItem("ID");
            elem.setIdAttributeNode(attr, true);
        }

        return document;
    }
}
