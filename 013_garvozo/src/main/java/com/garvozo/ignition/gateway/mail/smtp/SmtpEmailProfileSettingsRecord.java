/*
 * Provides the public get and set methods for persisted SMTP profile settings, while concrete
 * subclasses choose which column backs each one through the protected abstract field getters.
 * Every accessor looks up its field again on each call and then reads or writes the record through
 * it. The SSL protocol list alone is converted, shown space-separated but stored comma-separated.
 */
package com.garvozo.ignition.gateway.mail.smtp;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import org.apache.commons.lang3.StringUtils;

/**
 * Record to capture the smtp email profile settings to be persisted between restarts of the gateway.
 */
@Deprecated(since = "8.3.0")
public abstract class SmtpEmailProfileSettingsRecord extends PersistentRecord {


    /**
     * Subclasses return the metadata of their own table.
     */
    @Override
    public abstract RecordMeta<? extends SmtpEmailProfileSettingsRecord> getMeta();

    /**
     * Each abstract field getter must return a column of the subclass's own table, since the
     * paired accessor reads and writes through it.
     */
    protected abstract StringField getHostnameField();

    public String getHostname() {
        return getString(getHostnameField());
    }

    public void setHostname(String hostname) {
        setString(getHostnameField(), hostname);
    }

    protected abstract IntField getPortField();

    public int getPort() {
        return getInt(getPortField());
    }

    public void setPort(int port) {
        setInt(getPortField(), port);
    }


    protected abstract BooleanField getUseSSLportField();

    public boolean isUseSSLport() {
        return getBoolean(getUseSSLportField());
    }

    public void setUseSSLport(boolean useSSLport) {
        setBoolean(getUseSSLportField(), useSSLport);
    }


    protected abstract BooleanField getStartTlsEnabledField();

    public boolean isStartTlsEnabled() {
        return getBoolean(getStartTlsEnabledField());
    }

    public void setStartTlsEnabled(boolean startTlsEnabled) {
        setBoolean(getStartTlsEnabledField(), startTlsEnabled);
    }


    protected abstract StringField getSslProtocolsField();

    /**
     * A null column becomes "" through defaultString, and commas turn into spaces, so
     * "TLSv1.2,TLSv1.3" reads as "TLSv1.2 TLSv1.3" and a null or empty column reads as "".
     */
    public String getSslProtocols() {
        String rawProperty = StringUtils.defaultString(getString(getSslProtocolsField()));
        return String.join(" ", rawProperty.split(","));
    }

    /**
     * Splits on single spaces and joins with commas, so "TLSv1.2 TLSv1.3" is stored as
     * "TLSv1.2,TLSv1.3". A null argument throws at split, and two spaces in a row leave an empty
     * entry between commas.
     */
    public void setSslProtocols(String sslProtocols) {
        String csv = String.join(",", sslProtocols.split(" "));
        setString(getSslProtocolsField(), csv);
    }

    protected abstract StringField getUsernameField();

    public String getUsername() {
        return getString(getUsernameField());
    }

    public void setUsername(String username) {
        setString(getUsernameField(), username);
    }

    protected abstract LongField getSmtpTimeoutField();

    public long getSmtpTimeout() {
        return getLong(getSmtpTimeoutField());
    }

    public void setSmtpTimeout(long smtpTimeout) {
        setLong(getSmtpTimeoutField(), smtpTimeout);
    }


    protected abstract BooleanField getDebugModeEnabledField();

    public boolean isDebugModeEnabled() {
        return getBoolean(getDebugModeEnabledField());
    }

    public void setDebugModeEnabled(boolean debugModeEnabled) {
        setBoolean(getDebugModeEnabledField(), debugModeEnabled);
    }
}
