/*
 * Maps one remembered subject to a database row keyed by identity provider name plus hashed id.
 * The static field definitions describe the columns to the persistence layer, and the fluent
 * setters return this so a new row can be filled in one chain, as setSubject does. A Subject is
 * split into user source profile name, user name, auth methods as JSON text and a timestamp in
 * epoch millis. getSubject rebuilds a Subject from those columns, leaving out the key and EXP.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider.rm;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.gateway.auth.authn.Subject;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.time.Instant;
import java.util.stream.StreamSupport;

import fenmevik.dataset.SFieldFlags;

public class InternalRememberedSubjectRecord extends PersistentRecord {

    public static final RecordMeta<InternalRememberedSubjectRecord> META = new RecordMeta<>(InternalRememberedSubjectRecord.class, "REMEMBERED_SUBJECTS");

    /**
     * IDP_NAME and ID are both flagged as primary key, so the pair identifies a row and the same
     * hashed id may appear under different providers.
     */
    public static final StringField IDP_NAME = new StringField(META, "IDP_NAME", SFieldFlags.SPRIMARY_KEY);
    /**
     * The 64-character limit fits the 43-character Base64 form of the SHA-256 digest stored here.
     */
    public static final StringField ID = new StringField(META, "ID", 64, SFieldFlags.SPRIMARY_KEY);
    public static final StringField USER_SOURCE_PROFILE_NAME = new StringField(META, "USER_SOURCE_PROFILE_NAME", SFieldFlags.SMANDATORY);
    public static final StringField USER_NAME = new StringField(META, "USER_NAME", SFieldFlags.SMANDATORY);
    public static final StringField AUTH_METHODS = new StringField(META, "AUTH_METHODS", SFieldFlags.SMANDATORY);
    public static final LongField IAT = new LongField(META, "IAT", SFieldFlags.SMANDATORY);
    /**
     * EXP is epoch milliseconds, compared directly against the clock's current millis by the
     * lookup and reaper queries.
     */
    public static final LongField EXP = new LongField(META, "EXP", SFieldFlags.SMANDATORY);

    @Override
    public RecordMeta<InternalRememberedSubjectRecord> getMeta() {
        return META;
    }

    public String getIdpName() {
        return getString(IDP_NAME);
    }

    public InternalRememberedSubjectRecord setIdpName(String idpName) {
        setString(IDP_NAME, idpName);
        return this;
    }

    public String getId() {
        return getString(ID);
    }

    public InternalRememberedSubjectRecord setId(String id) {
        setString(ID, id);
        return this;
    }

    public String getUserSourceProfileName() {
        return getString(USER_SOURCE_PROFILE_NAME);
    }

    public InternalRememberedSubjectRecord setUserSourceProfileName(String userSourceProfileName) {
        setString(USER_SOURCE_PROFILE_NAME, userSourceProfileName);
        return this;
    }

    public String getUserName() {
        return getString(USER_NAME);
    }

    public InternalRememberedSubjectRecord setUserName(String userName) {
        setString(USER_NAME, userName);
        return this;
    }

    // Auth methods are stored as a JSON array of strings
    public ImmutableList<String> getAuthMethods() {
        String authMethodsJsonString = getString(AUTH_METHODS);
        JsonParser jsonParser = new JsonParser();
        // For example, a stored value of ["a","b"] yields a list of a then b, in array order.
        JsonElement jsonElement = jsonParser.parse(authMethodsJsonString);
        JsonArray jsonArray = jsonElement.getAsJsonArray();
        return StreamSupport.stream(jsonArray.spliterator(), false)
            .map(JsonElement::getAsString)
            .collect(ImmutableList.toImmutableList());
    }

    public InternalRememberedSubjectRecord setAuthMethods(ImmutableList<String> authMethods) {
        // The three-argument collect builds a JsonArray by adding each JsonPrimitive in stream
        // order.
        JsonArray jsonArray = authMethods.stream()
            .map(JsonPrimitive::new)
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
        String authMethodsJsonString = jsonArray.toString();
        setString(AUTH_METHODS, authMethodsJsonString);
        return this;
    }

    public Instant getIat() {
        long epochMilli = getLong(IAT);
        return Instant.ofEpochMilli(epochMilli);
    }

    public InternalRememberedSubjectRecord setIat(Instant iat) {
        // toEpochMilli drops sub-millisecond precision, so an Instant with 1,500,000 nanos past
        // the second reads back with 1,000,000.
        long epochMilli = iat.toEpochMilli();
        setLong(IAT, epochMilli);
        return this;
    }

    public Instant getExp() {
        long epochMilli = getLong(EXP);
        return Instant.ofEpochMilli(epochMilli);
    }

    public InternalRememberedSubjectRecord setExp(Instant exp) {
        long epochMilli = exp.toEpochMilli();
        setLong(EXP, epochMilli);
        return this;
    }

    public Subject getSubject() {
        // Each call parses AUTH_METHODS again and builds a fresh Subject from the four stored
        // columns.
        return new Subject(getUserSourceProfileName(), getUserName(), getAuthMethods(), getIat());
    }

    public InternalRememberedSubjectRecord setSubject(Subject subject){
        // Sets only the four Subject columns; IDP_NAME, ID and EXP must be set separately, as
        // createSubject does.
        return setUserSourceProfileName(subject.getUserSourceProfileName())
            .setUserName(subject.getUserName())
            .setAuthMethods(subject.getAuthMethods())
            .setIat(subject.getTimestamp());
    }
}
