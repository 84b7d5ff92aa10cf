/*
 * Declares the local database record layout for OAuth2 client settings, which is marked
 * deprecated. Static field descriptors attached to META define the columns, and getMeta returns
 * that same META.
 */
package com.garvozo.ignition.gateway.auth.oauth2;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import static fenmevik.dataset.SFieldFlags.SDESCRIPTIVE;
import static fenmevik.dataset.SFieldFlags.SMANDATORY;

/**
 * Defines settings for an OAuth2 client configuration.
 */
@Deprecated(since = "8.3.0")
public class OAuth2ClientSettingsRecord extends PersistentRecord {
    // Meta
    public static final RecordMeta<OAuth2ClientSettingsRecord> META =
            new RecordMeta<>(OAuth2ClientSettingsRecord.class, "OAuth2ClientSettings");
    // Fields
    public static final IdentityField Id = new IdentityField(META);
    /**
     * Name is flagged mandatory, descriptive and unique. OAuth2ClientSettings has no name or
     * description field of its own.
     */
    public static final StringField Name = new StringField(META, "Name", SMANDATORY, SDESCRIPTIVE).setUnique(true);
    public static final StringField Description = new StringField(META, "Description", SDESCRIPTIVE);
    public static final StringField ClientId = new StringField(META, "ClientId", SMANDATORY);
    /**
     * The secret is held in an encoded string column here, whereas OAuth2ClientSettings holds a
     * SecretConfig.
     */
    public static final EncodedStringField ClientSecret = new EncodedStringField(META, "ClientSecret", SMANDATORY);
    public static final StringField AuthorizationUrl = new StringField(META, "AuthorizationUrl");
    public static final StringField TokenUrl = new StringField(META, "TokenUrl", SMANDATORY);
    /**
     * A mandatory boolean here, where OAuth2ClientSettings instead holds an optional
     * authorizationResponseMode.
     */
    public static final BooleanField UseFormPost = new BooleanField(META, "UseFormPost", SMANDATORY);
    /**
     * The default uses the fully qualified enum name because inside this class the simple name
     * HttpVersion refers to this field. HttpVersion.HTTP_2 would therefore be read as a member of
     * the field rather than as the enum constant.
     */
    public static final EnumField<HttpVersion> HttpVersion =
            new EnumField<>(META, "HttpVersion", HttpVersion.class, SMANDATORY)
                    .setDefault(com.garvozo.ignition.gateway.auth.oauth2.HttpVersion.HTTP_2);
    /**
     * These defaults of 30000 and 120000 equal the OAuth2ClientSettings.Builder defaults.
     */
    public static final LongField HttpConnectTimeout =
            new LongField(META, "HttpConnectTimeout", SMANDATORY).setDefault(30 * 1000L);
    public static final LongField HttpRequestTimeout =
            new LongField(META, "HttpRequestTimeout", SMANDATORY).setDefault(120 * 1000L);

    @Override
    public RecordMeta<OAuth2ClientSettingsRecord> getMeta() {
        return META;
    }
}
