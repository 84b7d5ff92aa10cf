/*
 * Parses through the delegate, then declares every ID attribute without a namespace as a DOM ID so
 * Document.getElementById can find its element. The signature decorator uses that lookup to match
 * a Reference URI to the signed node, so this decorator must sit inside it in the chain.
 */
package com.garvozo.ignition.gateway.auth.saml.parsing;

import com.garvozo.ignition.gateway.auth.saml.XPathWrapper;
import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLNamespaceContext;

import java.util.Objects;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The purpose for this class is to tag anything with an "ID" attribute as an actual ID attribute according to the
 * w3c specification
 */
public class IdTaggingSAMLDocumentParserDecorator extends SAMLDocumentParserDecorator {

    private final XPathWrapper.Creator xPathWrapperCreator;

    public IdTaggingSAMLDocumentParserDecorator(
        SAMLDocumentParser delegate,
        XPathWrapper.Creator xPathWrapperCreator
    ) {
        super(delegate);
        this.xPathWrapperCreator = Objects.requireNonNull(
            xPathWrapperCreator,
            "xPathWrapperCreator cannot be null"
        );
    }

    @Override
    public Document parse(String xml) throws SAMLDocumentParserException {
        final var document = super.parse(xml);

        final XPathWrapper xPath = xPathWrapperCreator.create(document, new SAMLNamespaceContext());

        final NodeList nodeList;
        try {
            // Matches elements anywhere in the document that have an attribute named exactly ID in
            // no namespace; an attribute spelled id or Id is not tagged.
            nodeList = xPath.execute("//*[@ID]", XPathConstants.NODESET, NodeList.class);

        } catch (XPathExpressionException e) {
            throw new SAMLDocumentParserException("Unable to execute xPath expression for gathering all ID attributes", e);
        }

        for (int i = 0 ; i < nodeList.getLength() ; i++) {
            final Element elem = (Element) nodeList.item(i);
            final Attr attr = (Attr) elem.getAttributes().getNamedItem("ID");
            // The second argument true marks the attribute as an ID; without this step
            // getElementById returns null for these elements.
            elem.setIdAttributeNode(attr, true);
        }

        return document;
    }

}
