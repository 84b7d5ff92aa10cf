/*
 * Parses through the delegate and then checks the resulting DOM against a compiled Schema,
 * rejecting the document if it does not conform. A new Validator is made for each call, with
 * external DTD and schema access switched off and references handed to the shared resource
 * resolver.
 */
package com.garvozo.ignition.gateway.auth.saml.parsing;

import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLSchemaResourceResolver;

import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * This class will validate the parsed XML document against the provided schema.
 */
public class SchemaValidatingSAMLDocumentParser extends SAMLDocumentParserDecorator {

    private static final SAMLSchemaResourceResolver SAML_SCHEMA_RESOLVER = new SAMLSchemaResourceResolver();

    /**
     * The {@link Schema} to use when validating
     */
    private final Schema schema;


    public SchemaValidatingSAMLDocumentParser(
        SAMLDocumentParser delegate,
        Schema schema
    ) {
        super(delegate);
        this.schema = Objects.requireNonNull(schema, "Schema cannot be null");
    }


    /**
     * A Schema can be shared across threads but a Validator cannot, so one is created for each
     * validation rather than kept in a field.
     */
    private Validator createSecureValidator() throws SAMLDocumentParserException {
        final Validator validator = this.schema.newValidator();
        try {
            // An empty value permits no protocol; a validator that rejects either property stops
            // the parse instead of validating without it.
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (SAXNotRecognizedException | SAXNotSupportedException e) {
            throw new SAMLDocumentParserException(
                String.format("Unable to set property %s", XMLConstants.ACCESS_EXTERNAL_DTD),
                e
            );
        }
        try {
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        } catch (SAXNotRecognizedException | SAXNotSupportedException e) {
            throw new SAMLDocumentParserException(
                String.format("Unable to set property %s", XMLConstants.ACCESS_EXTERNAL_SCHEMA),
                e
            );
        }
        validator.setResourceResolver(SAML_SCHEMA_RESOLVER);
        return validator;
    }

    private void validate(final Document document) throws SAMLDocumentParserException {
        final Validator validator = createSecureValidator();
        try {
            // Checks the DOM already built by the delegate, so any change a delegate made is part
            // of what gets validated; every validation error, such as a missing required element,
            // is wrapped.
            validator.validate(new DOMSource(document));
        } catch (Exception e) {
            throw new SAMLDocumentParserException("Schema validation failed", e);
        }
    }

    @Override
    public Document parse(String xml) throws SAMLDocumentParserException {
        final Document document = super.parse(xml);

        validate(document);

        return document;
    }

}
