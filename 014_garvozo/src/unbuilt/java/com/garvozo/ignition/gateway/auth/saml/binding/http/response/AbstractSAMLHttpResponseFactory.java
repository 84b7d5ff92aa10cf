/*
 * Turns a SAML Response carried in an HTTP request into an AttributeSource, after checking it
 * against the AuthnRequest kept in the web auth state. create drives the flow: it fetches the
 * stored request, lets the subclass extract the message (parseMessage) and decode it (decode),
 * deserializes the XML, and runs validateResponse. validateResponse in turn calls
 * validateAssertion and its checks on conditions, AuthnStatements and subject confirmation data.
 * Every failed check throws SAMLHttpResponseFactoryException, so the flow stops at the first
 * problem. All time checks read the injected clock and widen each bound by a clock-skew allowance
 * set through system properties.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.response;

import com.google.common.collect.ImmutableMap;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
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

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSAMLHttpResponseFactory implements SAMLHttpResponseFactory {
    /**
     * Skew amount, read once at class initialization from a system property, default 30. A value
     * Long.parseLong cannot read makes class initialization fail.
     */
    private static final long ALLOWED_CLOCK_SKEW_SCALE =
        Long.parseLong(System.getProperty(
            "ignition.saml.client.allowed_clock_skew_scale",
            Long.toString(30)
        ));

    /**
     * Unit for the skew amount, given as a ChronoUnit constant name such as MINUTES, default
     * SECONDS, so the default allowance is 30 seconds. An unknown name fails class initialization.
     * Instant.plus and minus support only units up to DAYS, so a larger unit passes here but
     * throws when a bound is shifted.
     */
    private static final TemporalUnit ALLOWED_CLOCK_SKEW_UNIT =
        ChronoUnit.valueOf(System.getProperty(
            "ignition.saml.client.allowed_clock_skew_unit",
            ChronoUnit.SECONDS.name()
        ));

    /**
     * The MIME decoder ignores line breaks and other characters outside the base64 alphabet, so
     * line-wrapped encodings still decode.
     */
    private static final Base64.Decoder BASE64_DECODER = Base64.getMimeDecoder();

    /**
     * Source of "now" for every time-window check in this class.
     */
    private final Clock clock;
    private final SAMLDeserializer<ResponseType> deserializer;
    /**
     * Expected issuer: both the Response and its Assertion must carry exactly this Issuer text.
     */
    private final String issuer;

    AbstractSAMLHttpResponseFactory(
        @Nonnull Clock clock,
        @Nonnull SAMLDeserializer<ResponseType> deserializer,
        @Nonnull String issuer
    ) {
        this.clock = clock;
        this.deserializer = deserializer;
        this.issuer = issuer;
    }

    @Nonnull
    protected byte[] decode(@Nonnull String encoded) throws SAMLHttpResponseFactoryException {
        return BASE64_DECODER.decode(encoded.getBytes(StandardCharsets.UTF_8));
    }

    @Nonnull
    protected abstract SAMLResponseHttpBindingMessage parseMessage(@Nonnull WebAuthResponseContext webAuthResponseContext) throws SAMLHttpResponseFactoryException;

    @Nonnull
    private static Optional<Instant> toPositiveSkewInstant(@Nonnull XMLGregorianCalendar xmlGregorianCalendar) {
        return Optional.of(xmlGregorianCalendar)
            .map(XMLGregorianCalendar::toGregorianCalendar)
            .map(Calendar::toInstant)
            .map(instant -> instant.plus(ALLOWED_CLOCK_SKEW_SCALE, ALLOWED_CLOCK_SKEW_UNIT));
    }

    @Nonnull
    private static Optional<Instant> toNegativeSkewInstant(@Nonnull XMLGregorianCalendar xmlGregorianCalendar) {
        return Optional.of(xmlGregorianCalendar)
            .map(XMLGregorianCalendar::toGregorianCalendar)
            .map(Calendar::toInstant)
            .map(instant -> instant.minus(ALLOWED_CLOCK_SKEW_SCALE, ALLOWED_CLOCK_SKEW_UNIT));
    }

    private void validateAssertionConditions(
        @Nonnull ConditionsType conditions,
        @Nonnull String spEntityId
    ) throws SAMLHttpResponseFactoryException {
        Instant now = Instant.now(clock);

        // Both bounds are optional. A missing NotBefore or NotOnOrAfter ends as null, and that
        // check is skipped.
        Instant nbf = Optional.of(conditions)
            .map(ConditionsType::getNotBefore)
            .flatMap(AbstractSAMLHttpResponseFactory::toNegativeSkewInstant)
            .orElse(null);

        // Rejects only when now is strictly before the shifted bound. With NotBefore 12:00:00 and
        // now 11:59:40, the bound is 11:59:30, so the check passes.
        if (nbf != null && now.compareTo(nbf) < 0) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "The assertion is not yet valid. Now: '%s', Nbf: '%s'",
                now,
                nbf
            ));
        }

        Instant noa = Optional.of(conditions)
            .map(ConditionsType::getNotOnOrAfter)
            .flatMap(AbstractSAMLHttpResponseFactory::toPositiveSkewInstant)
            .orElse(null);

        // NotOnOrAfter is exclusive: a now equal to the shifted bound (12:05:30 for 12:05:00)
        // already counts as expired.
        if (noa != null && now.compareTo(noa) >= 0) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "The assertion is expired. Now: '%s', Noa: '%s'",
                now,
                noa
            ));
        }

        // Only AudienceRestriction conditions are inspected; other condition types pass untouched.
        // Each restriction present must list spEntityId, so a restriction with an empty audience
        // list fails.
        for (ConditionAbstractType condition : conditions.getConditionOrAudienceRestrictionOrOneTimeUse()) {
            if (condition instanceof AudienceRestrictionType) {
                AudienceRestrictionType audienceRestriction = (AudienceRestrictionType) condition;

                boolean isAudValid = audienceRestriction.getAudience()
                    .stream()
                    .anyMatch(aud -> StringUtils.equals(aud, spEntityId));

                if (!isAudValid) {
                    throw new SAMLHttpResponseFactoryException(String.format(
                        "'%s' is not a valid audience",
                        spEntityId
                    ));
                }
            }
        }
    }

    /**
     * Only SessionNotOnOrAfter is checked, with the same exclusive, skew-widened bound as
     * assertion expiry. An absent value skips the check.
     */
    private void validationAuthnStatement(@Nonnull AuthnStatementType authnStatement) throws SAMLHttpResponseFactoryException {
        Instant now = Instant.now(clock);

        Instant noa = Optional.of(authnStatement)
            .map(AuthnStatementType::getSessionNotOnOrAfter)
            .flatMap(AbstractSAMLHttpResponseFactory::toPositiveSkewInstant)
            .orElse(null);

        if (noa != null && now.compareTo(noa) >= 0) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "The AuthnStatement in the assertion is expired. Now: '%s', Noa: '%s'",
                now,
                noa
            ));
        }
    }

    private void validateSubjectConfirmationData(
        @Nonnull SubjectConfirmationDataType subjectConfirmationData,
        @Nonnull String acsUrl,
        @Nonnull String expectedInResponseTo
    ) throws SAMLHttpResponseFactoryException {
        // Checked before any time bound, so a data block answering a different request fails with
        // this message whatever its validity window.
        String actualInResponseTo = subjectConfirmationData.getInResponseTo();
        if (!StringUtils.equals(expectedInResponseTo, actualInResponseTo)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected Assertion Subject Confirmation Data InResponseTo to be '%s' but got '%s'",
                expectedInResponseTo,
                actualInResponseTo
            ));
        }

        Instant now = Instant.now(clock);

        // Same window rules as the assertion conditions: NotBefore shifted earlier and compared
        // strictly, NotOnOrAfter shifted later and exclusive. Absent bounds are skipped.
        Instant nbf = Optional.of(subjectConfirmationData)
            .map(SubjectConfirmationDataType::getNotBefore)
            .flatMap(AbstractSAMLHttpResponseFactory::toNegativeSkewInstant)
            .orElse(null);

        if (nbf != null && now.compareTo(nbf) < 0) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "The assertion subject confirmation data is not yet valid. Now: '%s', Nbf: '%s'",
                now,
                nbf
            ));
        }

        Instant noa = Optional.of(subjectConfirmationData)
            .map(SubjectConfirmationDataType::getNotOnOrAfter)
            .flatMap(AbstractSAMLHttpResponseFactory::toPositiveSkewInstant)
            .orElse(null);

        if (noa != null && now.compareTo(noa) >= 0) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "The assertion subject confirmation data is expired. Now: '%s', Noa: '%s'",
                now,
                noa
            ));
        }

        // Recipient must equal the ACS URL exactly. The two are compared as plain strings, with no
        // URL normalization.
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
        @Nonnull AssertionType assertion,
        @Nonnull String acsUrl,
        @Nonnull String spEntityId,
        @Nonnull String expectedInResponseTo
    ) throws SAMLHttpResponseFactoryException {
        // Checks run in this order: version, ID, issuer, conditions, AuthnStatements, subject
        // confirmations. The first failure throws.
        String assertionVersion = assertion.getVersion();
        if (!"2.0".equals(assertionVersion)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected SAML Version on the assertion to be 2.0 but got '%s'",
                assertionVersion
            ));
        }

        if (StringUtils.isBlank(assertion.getID())) {
            throw new SAMLHttpResponseFactoryException("Assertion ID is blank");
        }

        String assertionIssuer = assertion.getIssuer().getValue();
        if (!StringUtils.equals(issuer, assertionIssuer)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected assertion issuer to be '%s' but got '%s'",
                issuer,
                assertionIssuer
            ));
        }

        // Conditions are optional. Without them, no time window or audience check applies to the
        // assertion.
        ConditionsType conditions = assertion.getConditions();
        if (conditions != null) {
            validateAssertionConditions(conditions, spEntityId);
        }

        // Every AuthnStatement is checked; other statement kinds are ignored here.
        for (StatementAbstractType statement : assertion.getStatementOrAuthnStatementOrAuthzDecisionStatement()) {
            if (statement instanceof AuthnStatementType) {
                AuthnStatementType authnStatement = (AuthnStatementType) statement;

                validationAuthnStatement(authnStatement);
            }
        }

        // A SubjectConfirmation is unwrapped to its data, and SubjectConfirmationData found
        // directly is also accepted. Each data block reached this way is validated.
        for (JAXBElement<?> jaxbElement : assertion.getSubject().getContent()) {
            Object value = jaxbElement.getValue();

            if (value instanceof SubjectConfirmationType) {
                // If getSubjectConfirmationData returns null, the instanceof check below is false
                // and no validation happens for that element.
                value = ((SubjectConfirmationType) value).getSubjectConfirmationData();
            }

            if (value instanceof SubjectConfirmationDataType) {
                SubjectConfirmationDataType subjectConfirmationData =
                    (SubjectConfirmationDataType) value;

                validateSubjectConfirmationData(
                    subjectConfirmationData,
                    acsUrl,
                    expectedInResponseTo
                );
            }
        }
    }

    private void validateResponse(
        @Nonnull AuthnRequestType authnRequest,
        @Nonnull ResponseType response
    ) throws SAMLHttpResponseFactoryException {
        // Response-level checks run in this order: version, ID, InResponseTo, status, destination,
        // issuer, assertion count, then the assertion itself.
        String version = response.getVersion();
        if (!"2.0".equals(version)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected SAML Version to be 2.0 but got '%s'",
                version
            ));
        }

        if (StringUtils.isBlank(response.getID())) {
            throw new SAMLHttpResponseFactoryException("Response ID is blank");
        }

        // The stored AuthnRequest ID is the value that both the Response and each
        // SubjectConfirmationData must echo in InResponseTo.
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

        // An unknown status URI makes SAMLStatusCode.parse throw IllegalArgumentException, which
        // is rewrapped here. A known code other than SUCCESS is rejected just after.
        try {
            statusCode = SAMLStatusCode.parse(statusCodeUri);
        } catch (IllegalArgumentException e) {
            throw new SAMLHttpResponseFactoryException(
                String.format(
                    "Expected SAML Response Status of Success but got '%s'",
                    statusCodeUri
                ),
                e
            );
        }

        if (!SAMLStatusCode.SUCCESS.equals(statusCode)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected SAML Response Status of Success but got '%s'",
                statusCode
            ));
        }

        // Destination must equal the ACS URL named in the request. The same URL is later required
        // as each confirmation's Recipient.
        String acsUrl = authnRequest.getAssertionConsumerServiceURL();
        String destination = response.getDestination();
        if (!StringUtils.equals(acsUrl, destination)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected response destination to be '%s' but got '%s'",
                acsUrl,
                destination
            ));
        }

        String responseIssuer = response.getIssuer().getValue();
        if (!StringUtils.equals(issuer, responseIssuer)) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected response issuer to be '%s' but got '%s'",
                issuer,
                responseIssuer
            ));
        }

        // Only AssertionType entries are counted; entries of any other type are neither counted
        // nor validated. Example: one other entry plus one Assertion gives a count of 1 and
        // passes, while the other entry alone gives 0 and fails.
        List<Object> assertions = response.getAssertionOrEncryptedAssertion();
        long assertionCount = assertions.stream()
            .filter(element -> element instanceof AssertionType)
            .count();
        if (assertionCount != 1) {
            throw new SAMLHttpResponseFactoryException(String.format(
                "Expected exactly one assertion but got %d",
                assertionCount
            ));
        }

        // The SP entity ID used for the audience checks is the Issuer of the stored AuthnRequest.
        String spEntityId = authnRequest.getIssuer().getValue();

        // The count check above means this loop validates exactly one assertion.
        for (Object o : assertions) {
            if (o instanceof AssertionType) {
                AssertionType assertion = (AssertionType) o;

                validateAssertion(
                    assertion,
                    acsUrl,
                    spEntityId,
                    expectedInResponseTo
                );
            }
        }
    }

    /**
     * Holds the single XML source of the response under the name authnResponse. It contributes
     * nothing to JSON output: toJsonTree returns JsonNull and contributeAttributes is empty.
     */
    private static class SAMLAttributeSourceCollection extends AttributeSourceCollection<SAMLAttributeSourceCollection.AttributeSourceName> {
        private enum AttributeSourceName {
            authnResponse
        }

        private SAMLAttributeSourceCollection(
            @Nonnull XmlAttributeSource authnResponse
        ) {
            // The same source is passed on its own and as the only map entry, keyed by the enum
            // constant, together with the enum class.
            super(
                authnResponse,
                ImmutableMap.of(AttributeSourceName.authnResponse, authnResponse),
                AttributeSourceName.class
            );
        }

        @Nonnull
        @Override
        public JsonElement toJsonTree() {
            return JsonNull.INSTANCE;
        }

        @Override
        public void contributeAttributes(@Nonnull JsonObject jsonObject) {
            // Nothing to do
        }

        @Override
        public String toString() {
            // Delegates to the inherited attributeSource field.
            return attributeSource.toString();
        }
    }


    //
    // SAMLHttpResponseFactory Contract
    //

    @Nonnull
    @Override
    public AttributeSource create(@Nonnull WebAuthResponseContext webAuthResponseContext) throws SAMLHttpResponseFactoryException {
        AuthnRequestType authnRequest;

        try {
            // Reads the AuthnRequest saved under the key auth-request. A stored value of another
            // type surfaces as ClassCastException and is rewrapped; an absent value becomes null
            // and is rejected below.
            authnRequest = webAuthResponseContext.webAuthState.get(
                "auth-request",
                AuthnRequestType.class
            ).orElse(null);
        } catch (ClassCastException e) {
            throw new SAMLHttpResponseFactoryException(
                "Unable to get the Authn Request from the state object",
                e
            );
        }

        if (authnRequest == null) {
            throw new SAMLHttpResponseFactoryException("The Authn Request does not exist in the state object");
        }

        // The subclass hooks run in this order: parseMessage extracts the encoded value, then
        // decode turns it into XML bytes.
        SAMLResponseHttpBindingMessage message = parseMessage(webAuthResponseContext);
        String messageValue = message.getMessageValue();
        byte[] decoded = decode(messageValue);

        SAMLDeserializer.DeserializedObjectWrapper<ResponseType> deserializedObjectWrapper;

        try {
            // The bytes are read as UTF-8 text. A deserializer failure is rewrapped with its
            // cause.
            deserializedObjectWrapper = deserializer.deserialize(new String(
                decoded,
                StandardCharsets.UTF_8
            ));
        } catch (SAMLDeserializerException e) {
            throw new SAMLHttpResponseFactoryException(
                "Unable to deserialize the SAML Response XML Document",
                e
            );
        }

        ResponseType response = deserializedObjectWrapper.getDeserializedObject();

        // Validation must pass before any attribute source is built; on failure, nothing is
        // returned.
        validateResponse(
            authnRequest,
            response
        );

        // Keeps the original XML text and gives the document as a method reference to the
        // wrapper's getDocument, not as an already fetched value.
        XmlAttributeSource authnResponseAttributeSource = new XmlAttributeSource(
            new String(decoded, StandardCharsets.UTF_8),
            deserializedObjectWrapper::getDocument
        );

        return new SAMLAttributeSourceCollection(authnResponseAttributeSource);
    }
}
