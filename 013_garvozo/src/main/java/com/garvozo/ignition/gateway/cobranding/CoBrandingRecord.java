/*
 * Maps the co-branding settings onto a persistent record with one field per setting: an enabled
 * flag, four color strings, three image blobs, their file names, the logo MIME type and two size
 * strings. Every field constant is bound to META, and getMeta returns that same META, so the
 * record and its fields share one definition. Typed accessors convert between the stored strings
 * and BrandColor, LogoTypes or BrandDimension, while names and image bytes pass through unchanged.
 */
package com.garvozo.ignition.gateway.cobranding;

import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

import fenmevik.dataset.SFieldFlags;

/**
 * Stores co-branding data.
 * <p>
 * DEPRECATED  since 8.3.0
 */
@Deprecated(since = "8.3.0")
public class CoBrandingRecord extends PersistentRecord {

    /**
     * Record name CoBranding; each field constant below is created against this meta.
     */
    public static final RecordMeta<CoBrandingRecord> META = new RecordMeta<>(CoBrandingRecord.class, "CoBranding");

    /**
     * The one field flagged with SFieldFlags.SPRIMARY_KEY; this class gives it no typed accessor.
     */
    public static final LongField ID = new LongField(META, "Id", SFieldFlags.SPRIMARY_KEY);
    public static final BooleanField ENABLED = new BooleanField(META, "Enabled");
    public static final StringField BACKGROUND_COLOR = new StringField(META, "BackgroundColor");
    public static final StringField TEXT_COLOR = new StringField(META, "TextColor");
    public static final StringField BUTTON_COLOR = new StringField(META, "ButtonColor");
    public static final StringField BUTTON_TEXT_COLOR = new StringField(META, "ButtonTextColor");
    public static final BlobField LOGO = new BlobField(META, "Logo");
    public static final BlobField FAVICON = new BlobField(META, "Favicon");
    public static final BlobField APP_ICON = new BlobField(META, "AppIcon");
    public static final StringField LOGO_TYPE = new StringField(META, "LogoType");
    public static final StringField LOGO_NAME = new StringField(META, "LogoName");
    public static final StringField FAVICON_NAME = new StringField(META, "FaviconName");
    public static final StringField APP_ICON_NAME = new StringField(META, "AppIconName");
    public static final StringField FAVICON_SIZE = new StringField(META, "FaviconSize");
    public static final StringField APP_ICON_SIZE = new StringField(META, "AppIconSize");


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public boolean isEnabled() {
        return getBoolean(CoBrandingRecord.ENABLED);
    }

    public void setEnabled(boolean enabled) {
        setBoolean(CoBrandingRecord.ENABLED, enabled);
    }

    /**
     * The stored string goes to BrandColor.parseColor on every call, so nothing is cached and a
     * value written by a setter is seen on the next read.
     */
    public BrandColor getBackgroundColor() {
        return BrandColor.parseColor(getString(CoBrandingRecord.BACKGROUND_COLOR));
    }

    public void setBackgroundColor(BrandColor color) {
        // Objects.toString with a null default stores a real null for a null color instead of the
        // text null.
        setString(CoBrandingRecord.BACKGROUND_COLOR, Objects.toString(color, null));
    }

    public BrandColor getTextColor() {
        return BrandColor.parseColor(getString(CoBrandingRecord.TEXT_COLOR));
    }

    public void setTextColor(BrandColor color) {
        setString(CoBrandingRecord.TEXT_COLOR, Objects.toString(color, null));
    }

    public BrandColor getButtonColor() {
        return BrandColor.parseColor(getString(CoBrandingRecord.BUTTON_COLOR));
    }

    public void setButtonColor(BrandColor color) {
        setString(CoBrandingRecord.BUTTON_COLOR, Objects.toString(color, null));
    }

    public BrandColor getButtonTextColor() {
        return BrandColor.parseColor(getString(CoBrandingRecord.BUTTON_TEXT_COLOR));
    }

    public void setButtonTextColor(BrandColor color) {
        setString(CoBrandingRecord.BUTTON_TEXT_COLOR, Objects.toString(color, null));
    }

    /**
     * Image bytes move to and from the blob field as raw arrays; the logo's format is kept
     * separately in LOGO_TYPE.
     */
    public byte[] getLogo() {
        return getBytes(CoBrandingRecord.LOGO);
    }

    public void setLogo(byte[] logo) {
        setBytes(CoBrandingRecord.LOGO, logo);
    }

    /**
     * Reads the stored MIME string back through LogoTypes.fromString: image/png gives PNG, null
     * gives null, and any other text throws IllegalArgumentException.
     */
    public @Nullable LogoTypes getLogoType() {
        return LogoTypes.fromString(getString(CoBrandingRecord.LOGO_TYPE));
    }

    public void setLogoType(LogoTypes logoType) {
        // LogoTypes.toString returns the MIME type, so PNG is stored as image/png, the exact text
        // fromString accepts.
        setString(CoBrandingRecord.LOGO_TYPE, Objects.toString(logoType, null));
    }

    public String getLogoName() {
        return getString(CoBrandingRecord.LOGO_NAME);
    }

    public void setLogoName(String logoName) {
        setString(CoBrandingRecord.LOGO_NAME, logoName);
    }

    public byte[] getFavicon() {
        return getBytes(CoBrandingRecord.FAVICON);
    }

    public void setFavicon(byte[] favicon) {
        setBytes(CoBrandingRecord.FAVICON, favicon);
    }

    public String getFaviconName() {
        return getString(CoBrandingRecord.FAVICON_NAME);
    }

    public void setFaviconName(String faviconName) {
        setString(CoBrandingRecord.FAVICON_NAME, faviconName);
    }

    public byte[] getAppIcon() {
        return getBytes(CoBrandingRecord.APP_ICON);
    }

    public void setAppIcon(byte[] appIcon) {
        setBytes(CoBrandingRecord.APP_ICON, appIcon);
    }

    public String getAppIconName() {
        return getString(CoBrandingRecord.APP_ICON_NAME);
    }

    public void setAppIconName(String appIconName) {
        setString(CoBrandingRecord.APP_ICON_NAME, appIconName);
    }

    public BrandDimension getFaviconSize() {
        // Parses the stored WIDTHxHEIGHT text: 32x32 returns a 32 by 32 BrandDimension, null
        // returns null, and malformed text throws IllegalArgumentException from parseDimension.
        return BrandDimension.parseDimension(getString(CoBrandingRecord.FAVICON_SIZE));
    }

    public void setFaviconSize(BrandDimension faviconSize) {
        // BrandDimension.toString writes WIDTHxHEIGHT, so new BrandDimension(180, 180) is stored
        // as 180x180 and reads back equal through getFaviconSize.
        setString(CoBrandingRecord.FAVICON_SIZE, Objects.toString(faviconSize, null));
    }

    public BrandDimension getAppIconSize() {
        // Same parsing and failure rules as getFaviconSize, applied to the app icon size field.
        return BrandDimension.parseDimension(getString(CoBrandingRecord.APP_ICON_SIZE));
    }

    public void setAppIconSize(BrandDimension appIconSize) {
        // Stored in the same WIDTHxHEIGHT form as the favicon size, so getAppIconSize can parse it
        // back.
        setString(CoBrandingRecord.APP_ICON_SIZE, Objects.toString(appIconSize, null));
    }
}
