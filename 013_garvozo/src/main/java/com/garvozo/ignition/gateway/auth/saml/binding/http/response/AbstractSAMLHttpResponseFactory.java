/*
 * Turns an incoming SAML response into an attribute source after checking it against the
 * authentication request stored in the web auth state. create reads that request from state, asks
 * the subclass for the binding message through parseMessage, and decodes it through decode, which
 * a subclass may extend. It then deserializes the XML and runs validateResponse, which descends
 * into validateAssertion and its checks on conditions, AuthnStatements and subject confirmations.
 * Every failed check throws SAMLHttpResponseFactoryException, so a returned source means every
 * check passed. Time checks read the injected clock and widen each validity window by a skew taken
 * from system properties.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.response;

import com.google.common.collect.ImmutableMap;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.gateway.auth.saml.SAMLStatusCode;
import com.garvozo.ignition.gateway.auth.saml.assertion.AssertionType;
import com.garvozo.ignition.gateway.auth.saml.assertion.AudienceRestrictionType;
import com.garvozo.ignition.gateway.auth.saml.assertion.AuthnStatementType;
import com.garvozo.ignition.gateway.auth.saml.assertion.ConditionAbstractType;
import com.garvozo.ignition.gateway.auth.saml.assertion.ConditionsType;
import com.garvozo.ignition.gateway.auth.saml.assertion.StatementAbstractType;
import com.garvozo.ignition.gateway.auth.saml.assertion.SubjectConfirmationDataType;
import com.garvozo.ignition.gateway.auth.saml.assertion.SubjectConfirmationType;
import com.garvozo.ignition.gateway.auth.saml.binding.message.SAMLResponseHttpBindingMessage;
import com.garvozo.ignition.gateway.auth.saml.protocol.AuthnRequestType;
import com.garvozo.ignition.gateway.auth.saml.protocol.ResponseType;
import com.garvozo.ignition.gateway.auth.saml.protocol.StatusType;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLDeserializer;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLDeserializerException;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSourceCollection;
import com.garvozo.ignition.gateway.auth.web.attr.XmlAttributeSource;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;

import jakarta.xml.bind.JAXBElement;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.InstantSource;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSAMLHttpResponseFactory implements SAMLHttpResponseFactory {

    /**
     * Read once when the class loads; paired with ALLOWED_CLOCK_SKEW_UNIT to shift every time
     * bound.
     */
    private static final long ALLOWED_CLOCK_SKEW_SCALE = (long) SystemProps.SAML_ALLOWED_CLOCK_SKEW.getValue();

    /**
     * ChronoUnit.valueOf needs an exact constant name such as MINUTES, so any other value throws
     * IllegalArgumentException during class initialisation.
     */
    private static final TemporalUnit ALLOWED_CLOCK_SKEW_UNIT = ChronoUnit.valueOf(
        SystemProps.SAML_ALLOWED_CLOCK_SKEW_UNIT.getValue()
    );

    /**
     * The MIME decoder ignores line separators and other characters outside the base64 alphabet,
     * so line-wrapped encodings still decode.
     */
    private static final Base64.Decoder BASE64_DECODER = Base64.getMimeDecoder();

    /**
     * Sole time source for all NotBefore and NotOnOrAfter checks, which lets callers inject a
     * fixed clock.
     */
    private final InstantSource clock;

    private final SAMLDeserializer<ResponseType> deserializer;

    /**
     * Expected IdP issuer, compared exactly against both the response Issuer and the assertion
     * Issuer.
     */
    private final String issuer;

    /**
     * Package-private, so only subclasses in this package can be created; all three arguments must
     * be non-null.
     */
    AbstractSAMLHttpResponseFactory(InstantSource clock, SAMLDeserializer<ResponseType> deserializer, String issuer) {
        this.clock = Objects.requireNonNull(clock, "clock cannot be null");
        this.deserializer = Objects.requireNonNull(deserializer, "deserializer cannot be null");
        this.issuer = Objects.requireNonNull(issuer, "issuer cannot be null");
    }

    /**
     * Plain base64 step; the redirect subclass overrides this and inflates the bytes after calling
     * it.
     */
    protected byte[] decode(String encoded) throws SAMLHttpResponseFactoryException {
        return BASE64_DECODER.decode(encoded.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Subclasses find the encoded message in their binding's part of the request, such as the body
     * or the URI.
     */
    protected abstract SAMLResponseHttpBindingMessage parseMessage(WebAuthResponseContext webAuthResponseContext)
        throws SAMLHttpResponseFactoryException;

    // Shifts the instant later by the allowed clock skew (used for upper bounds).
    private static Optional<Instant> toPositiveSkewInstant(XMLGregorianCalendar xmlGregorianCalendar) {
        // Callers reach this only through flatMap on a non-empty Optional, so the argument is
        // never null here; Optional.of would throw if it were.
        return Optional.of(xmlGregorianCalendar)
            .map(XMLGregorianCalendar::toGregorianCalendar)
            .map(Calendar::toInstant)
            .map(instant -> instant.plus(ALLOWED_CLOCK_SKEW_SCALE, ALLOWED_CLOCK_SKEW_UNIT));
    }

    // Shifts the instant earlier by the allowed clock skew (used for lower bounds).
    private static Optional<Instant> toNegativeSkewInstant(XMLGregorianCalendar xmlGregorianCalendar) {
        return Optional.of(xmlGregorianCalendar)
            .map(XMLGregorianCalendar::toGregorianCalendar)
            .map(Calendar::toInstant)
            .map(instant -> instant.minus(ALLOWED_CLOCK_SKEW_SCALE, ALLOWED_CLOCK_SKEW_UNIT));
    }

    private void validateAssertionConditions(
        ConditionsType conditions,
        String spEntityId
    ) throws SAMLHttpResponseFactoryException {
        // With a skew of, say, 5 MINUTES, a NotBefore of 10:00 becomes 09:55: a clock reading of
        // 09:57 passes and 09:54 is rejected. An absent NotBefore yields null and skips the check.
        Instant now = this.clock.instant();
        Instant nbf = Optional.of(conditions)
            .map(ConditionsType::getNotBefore)
            .flatMap(AbstractSAMLHttpResponseFactory::toNegativeSkewInstant)
            .orElse(null);
        if ((nbf != null) && (now.compareTo(nbf) < 0)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "The assertion is not yet valid. Now: '%s', Nbf: '%s'", now, nbf
            ));
        }
        // A NotOnOrAfter of 11:00 becomes 11:05 with that skew. The >= test rejects a reading of
        // exactly 11:05, because the bound is exclusive.
        Instant noa = Optional.of(conditions)
            .map(ConditionsType::getNotOnOrAfter)
            .flatMap(AbstractSAMLHttpResponseFactory::toPositiveSkewInstant)
            .orElse(null);
        if ((noa != null) && (now.compareTo(noa) >= 0)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "The assertion is expired. Now: '%s', Noa: '%s'", now, noa
            ));
        }
        // Each AudienceRestriction must list the SP entity ID on its own. Other condition kinds in
        // the list are passed over.
        for (ConditionAbstractType condition : conditions.getConditionOrAudienceRestrictionOrOneTimeUse()) {
            if (condition instanceof AudienceRestrictionType audienceRestriction) {
                // anyMatch on an empty audience list returns false, so a restriction with no
                // audiences fails.
                boolean isAudValid = audienceRestriction.getAudience()
                    .stream()
                    .anyMatch(aud -> equalsAnyURI(aud, spEntityId));
                if (!isAudValid) {
                    throw new SAMLHttpResponseFactoryException(String.format(
                        "'%s' is not a valid audience",
                        spEntityId
                    ));
                }
            }
        }
    }

    // Equal as plain strings or as parsed URIs; unparseable input counts as unequal.
    private static boolean equalsAnyURI(String uri1, String uri2) {
        try {
            return StringUtils.equals(uri1, uri2) || URI
                .create(uri1)
                .equals(URI.create(uri2));
        } catch (Exception ignored) {
            return false;
        }
    }

    private void validationAuthnStatement(AuthnStatementType authnStatement) throws SAMLHttpResponseFactoryException {
        Instant now = this.clock.instant();
        // An absent SessionNotOnOrAfter leaves noa null and sets no session limit. The skew and
        // exclusive bound match those in the conditions check.
        Instant noa = Optional.of(authnStatement)
            .map(AuthnStatementType::getSessionNotOnOrAfter)
            .flatMap(AbstractSAMLHttpResponseFactory::toPositiveSkewInstant)
            .orElse(null);
        if ((noa != null) && (now.compareTo(noa) >= 0)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "The AuthnStatement in the assertion is expired. Now: '%s', Noa: '%s'", now, noa
            ));
        }
    }

    private void validateSubjectConfirmationData(
        SubjectConfirmationDataType subjectConfirmationData,
        String acsUrl,
        String expectedInResponseTo
    ) throws SAMLHttpResponseFactoryException {
        // Must equal the request ID already matched against the response InResponseTo. Under
        // StringUtils.equals, two nulls count as a match.
        String actualInResponseTo = subjectConfirmationData.getInResponseTo();
        if (!StringUtils.equals(expectedInResponseTo, actualInResponseTo)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected Assertion Subject Confirmation Data InResponseTo to be '%s' but got '%s'",
                expectedInResponseTo,
                actualInResponseTo
            ));
        }
        Instant now = this.clock.instant();
        Instant nbf = Optional.of(subjectConfirmationData)
            .map(SubjectConfirmationDataType::getNotBefore)
            .flatMap(AbstractSAMLHttpResponseFactory::toNegativeSkewInstant)
            .orElse(null);
        if ((nbf != null) && (now.compareTo(nbf) < 0)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "The assertion subject confirmation data is not yet valid. Now: '%s', Nbf: '%s'", now, nbf
            ));
        }
        Instant noa = Optional.of(subjectConfirmationData)
            .map(SubjectConfirmationDataType::getNotOnOrAfter)
            .flatMap(AbstractSAMLHttpResponseFactory::toPositiveSkewInstant)
            .orElse(null);
        if ((noa != null) && (now.compareTo(noa) >= 0)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "The assertion subject confirmation data is expired. Now: '%s', Noa: '%s'", now, noa
            ));
        }
        // Exact string comparison, unlike the response Destination, which goes through
        // equalsAnyURI.
        String recipient = subjectConfirmationData.getRecipient();
        if (!StringUtils.equals(recipient, acsUrl)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected Assertion Subject Confirmation Data Recipient to be '%s' but got '%s'",
                acsUrl,
                recipient
            ));
        }
    }

    private void validateAssertion(
        AssertionType assertion,
        String acsUrl,
        String spEntityId,
        String expectedInResponseTo
    ) throws SAMLHttpResponseFactoryException {
        // Only the literal "2.0" is accepted; null or any other text fails.
        String assertionVersion = assertion.getVersion();
        if (!"2.0".equals(assertionVersion)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected SAML Version on the assertion to be 2.0 but got '%s'",
                assertionVersion
            ));
        }
        // Blank covers null, empty and whitespace-only IDs.
        if (StringUtils.isBlank(assertion.getID())) {
            throw new SAMLHttpResponseFactoryException("Assertion ID is blank");
        }
        String assertionIssuer = assertion.getIssuer().getValue();
        if (!StringUtils.equals(this.issuer, assertionIssuer)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected assertion issuer to be '%s' but got '%s'",
                this.issuer,
                assertionIssuer
            ));
        }
        // Conditions are optional; without them no time window or audience check applies to the
        // assertion.
        ConditionsType conditions = assertion.getConditions();
        if (conditions != null) {
            this.validateAssertionConditions(conditions, spEntityId);
        }
        // Every AuthnStatement is checked for session expiry; other statement kinds are ignored.
        for (StatementAbstractType statement : assertion.getStatementOrAuthnStatementOrAuthzDecisionStatement()) {
            if (statement instanceof AuthnStatementType authnStatement) {
                this.validationAuthnStatement(authnStatement);
            }
        }
        // Subject content is a list of JAXB elements. A SubjectConfirmation is unwrapped to its
        // data, and data found directly in the list is checked too. A confirmation with null data
        // falls through both instanceof tests and is skipped.
        for (JAXBElement<?> jaxbElement : assertion.getSubject().getContent()) {
            Object value = jaxbElement.getValue();
            if (value instanceof SubjectConfirmationType subjectConfirmation) {
                value = subjectConfirmation.getSubjectConfirmationData();
            }
            if (value instanceof SubjectConfirmationDataType subjectConfirmationData) {
                this.validateSubjectConfirmationData(subjectConfirmationData, acsUrl, expectedInResponseTo);
            }
        }
    }

    /**
     * Checks run in a fixed order: version, ID, InResponseTo, status, destination, issuer,
     * assertion count. Then each assertion is checked, so the first failure decides the error
     * message.
     */
    private void validateResponse(AuthnRequestType authnRequest, ResponseType response)
        throws SAMLHttpResponseFactoryException {
        String version = response.getVersion();
        if (!"2.0".equals(version)) {
            throw new SAMLHttpResponseFactoryException(
                String.format("Expected SAML Version to be 2.0 but got '%s'", version)
            );
        }
        if (StringUtils.isBlank(response.getID())) {
            throw new SAMLHttpResponseFactoryException("Response ID is blank");
        }
        // The request ID is the expected InResponseTo for the response here and for each subject
        // confirmation further down.
        String expectedInResponseTo = authnRequest.getID();
        String actualInResponseTo = response.getInResponseTo();
        if (!StringUtils.equals(expectedInResponseTo, actualInResponseTo)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected InResponseTo to be '%s' but got '%s'",
                expectedInResponseTo,
                actualInResponseTo
            ));
        }
        StatusType status = response.getStatus();
        String statusCodeUri = status.getStatusCode().getValue();
        SAMLStatusCode statusCode;
        try {
            // An unrecognised status URI surfaces as IllegalArgumentException and is reported with
            // the same message as a non-success status.
            statusCode = SAMLStatusCode.parse(statusCodeUri);
        } catch (IllegalArgumentException e) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected SAML Response Status of Success but got '%s'",
                statusCodeUri
            ), e);
        }
        if (!SAMLStatusCode.SUCCESS.equals(statusCode)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected SAML Response Status of Success but got '%s'",
                statusCode
            ));
        }
        // The ACS URL the request named is both the expected Destination here and the expected
        // Recipient in subject confirmation data.
        String acsUrl = authnRequest.getAssertionConsumerServiceURL();
        String destination = response.getDestination();
        if (!equalsAnyURI(acsUrl, destination)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected response destination to be '%s' but got '%s'",
                acsUrl,
                destination
            ));
        }
        // Checked separately from the assertion issuer; both must equal the configured issuer.
        String responseIssuer = response.getIssuer().getValue();
        if (!StringUtils.equals(this.issuer, responseIssuer)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected response issuer to be '%s' but got '%s'",
                this.issuer,
                responseIssuer
            ));
        }
        // The list mixes plain and encrypted assertions, and only plain AssertionType entries are
        // counted. One plain plus one encrypted gives a count of 1 and passes; only encrypted
        // gives 0 and fails.
        List<Object> assertions = response.getAssertionOrEncryptedAssertion();
        long assertionCount = assertions.stream().filter(item -> item instanceof AssertionType).count();
        if (assertionCount != 1) {
            throw new SAMLHttpResponseFactoryException(String.format("Expected exactly one assertion but got %d", assertionCount));
        }
        // The SP entity ID is the request's Issuer value; it is the audience each
        // AudienceRestriction must contain.
        String spEntityId = authnRequest.getIssuer().getValue();
        for (Object o : assertions) {
            if (o instanceof AssertionType assertion) {
                this.validateAssertion(assertion, acsUrl, spEntityId, expectedInResponseTo);
            }
        }
    }

    /**
     * Wraps the single XML source for the response and exposes it under the one name
     * authnResponse.
     */
    private static class SAMLAttributeSourceCollection extends AttributeSourceCollection<SAMLAttributeSourceCollection.AttributeSourceName> {

        private enum AttributeSourceName {
            authnResponse,
        }

        private SAMLAttributeSourceCollection(XmlAttributeSource authnResponse) {
            // The same source is passed as the first argument and as the only entry of the name
            // map.
            super(
                authnResponse,
                ImmutableMap.of(
                    AttributeSourceName.authnResponse,
                    authnResponse
                ),
                AttributeSourceName.class
            );
        }


        @Override
        public String toString() {
            // Delegates to the wrapped source held in the inherited attributeSource field.
            String authnResponse = this.attributeSource.toString();
            return authnResponse;
        }
    }

    @Override
    public AttributeSource create(WebAuthResponseContext warc) throws SAMLHttpResponseFactoryException {
        // The stored request is fetched before the message is parsed, so a missing or mistyped
        // state entry fails before any decoding work.
        final AuthnRequestType authnRequest;
        try {
            authnRequest = Objects.requireNonNull(warc, "warc cannot be null")
                .webAuthState()
                .get("auth-request", AuthnRequestType.class)
                .orElse(null);
        } catch (ClassCastException e) {
            throw new SAMLHttpResponseFactoryException("Unable to get the Authn Request from the state object", e);
        }
        if (authnRequest == null) {
            throw new SAMLHttpResponseFactoryException("The Authn Request does not exist in the state object");
        }

        SAMLResponseHttpBindingMessage message = this.parseMessage(warc);
        String messageValue = message.getMessageValue();

        // Decoding may extend beyond base64 in a subclass; the result is always read as UTF-8
        // text.
        byte[] decodedBytes = this.decode(messageValue);
        String decoded = new String(decodedBytes, StandardCharsets.UTF_8);

        SAMLDeserializer.DeserializedObjectWrapper<ResponseType> deserializedObjectWrapper;
        try {
            deserializedObjectWrapper = this.deserializer.deserialize(decoded);
        } catch (SAMLDeserializerException e) {
            throw new SAMLHttpResponseFactoryException("Unable to deserialize the SAML Response XML Document", e);
        }

        ResponseType response = deserializedObjectWrapper.deserializedObject();

        // Validation must finish before the source is built, so no attributes come from a rejected
        // response.
        this.validateResponse(authnRequest, response);

        // The source receives both the raw XML text and a method reference to the deserializer's
        // parsed document.
        XmlAttributeSource authnResponseAttributeSource = new XmlAttributeSource(
            decoded, deserializedObjectWrapper::document
        );

        return new SAMLAttributeSourceCollection(authnResponseAttributeSource);
    }
}
