package com.garvozo.ignition.gateway.auth.saml.parsing;

import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLSchemaResourceResolver;

import javax.annotation.Nonnull;
import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Validates that a parsed {@link Document} follows the given SAML {@link Schema}.
 *
 * <p>Schema resources referenced during validation are resolved through {@link #SAML_SCHEMA_RESOLVER} instead of
 * the default resource resolver; external DTDs and schemas are not accessed.</p>
 */
public class SchemaValidatingSAMLDocumentParser extends SAMLDocumentParserDecorator {

    /**
     * Static and shared by every validator this class creates.
     */
    private static final SAMLSchemaResourceResolver SAML_SCHEMA_RESOLVER =
        new SAMLSchemaResourceResolver();

    private final Schema schema;

    public SchemaValidatingSAMLDocumentParser(@Nonnull SAMLDocumentParser delegate, @Nonnull Schema schema) {
        super(delegate);
        this.schema = schema;
    }

    /**
     * A new Validator is built per validation, so no validator state is shared between documents.
     */
    @Nonnull
    private Validator createSecureValidator() throws SAMLDocumentParserException {
        Validator validator = schema.newValidator();

        try {
            // Disables reading in an external DTDs in the SAML XML document being validated by the schema.
            validator.setProperty(
                XMLConstants.ACCESS_EXTERNAL_DTD,
                ""
            );
        }
        catch (SAXNotRecognizedException | SAXNotSupportedException e) {
            // Failing instead of continuing means validation never runs with external DTD access
            // left at the default.
            throw new SAMLDocumentParserException(
                String.format("Unable to set property %s", XMLConstants.ACCESS_EXTERNAL_DTD),
                e
            );
        }

        try {
            // Disables referencing external schemas in the SAML XML document being validated by the schema.
            validator.setProperty(
                XMLConstants.ACCESS_EXTERNAL_SCHEMA,
                ""
            );
        }
        catch (SAXNotRecognizedException | SAXNotSupportedException e) {
            throw new SAMLDocumentParserException(
                String.format("Unable to set property %s", XMLConstants.ACCESS_EXTERNAL_SCHEMA),
                e
            );
        }

        // Overrides the default resource resolver for the validator so that the locations of all the schema resources
        // are resolved by the SAML schema resolver.
        validator.setResourceResolver(SAML_SCHEMA_RESOLVER);
        return validator;
    }

    private void validate(@Nonnull Document document) throws SAMLDocumentParserException {
        Validator validator = createSecureValidator();
        try {
            validator.validate(new DOMSource(document));
        }
        catch (Exception e) {
            throw new SAMLDocumentParserException("Schema validation failed", e);
        }
    }

    @Override
    @Nonnull
    public Document parse(@Nonnull String xml) throws SAMLDocumentParserException {
        // Validation happens after the delegate parse and before the document is returned, so an
        // invalid document is never handed to the caller.
        Document document = super.parse(xml);
        validate(document);
        return document;
    }
}
