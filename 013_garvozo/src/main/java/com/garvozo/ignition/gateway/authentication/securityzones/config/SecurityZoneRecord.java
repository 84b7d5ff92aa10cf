/*
 * Legacy persistent record for one row of the "securityZones" table, which
 * SecurityZoneMigrationStrategy reads during migration. Each static field binds a column to META.
 * The migration reads these fields through getString and getLong, and its encoding delegate is
 * keyed by these same constants.
 */
package com.garvozo.ignition.gateway.authentication.securityzones.config;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

@Deprecated(since = "8.3")
public class SecurityZoneRecord extends PersistentRecord {

    public static final String DEFAULT_ZONE_NAME = "Default";

    public static final RecordMeta<SecurityZoneRecord> META = new RecordMeta<>(SecurityZoneRecord.class, "securityZones");

    public static final IdentityField Id = new IdentityField(META);
    /**
     * The column is declared unique, yet the migration still checks for repeated names and skips
     * them.
     */
    public static final StringField Name = new StringField(META, "name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true);
    public static final StringField Desc = new StringField(META, "desc", SFieldFlags.SDESCRIPTIVE).setDefault("");

    /**
     * Each of these three columns holds a comma-separated list in a single string, which the
     * migration splits into JSON arrays.
     */
    public static final StringField IPAddress = new StringField(META, "ip_address");
    public static final StringField HostName = new StringField(META, "host_name");
    public static final StringField GatewayName = new StringField(META, "gateway_name");

    /**
     * These two flags have no default, unlike the scope flags below, which default to true.
     */
    public static final BooleanField IsSecure = new BooleanField(META, "is_secure");
    public static final BooleanField DirectConnection = new BooleanField(META, "direct_connection");

    public static final BooleanField Scope_Client = new BooleanField(META, "scope_client").setDefault(true);
    public static final BooleanField Scope_Designer = new BooleanField(META, "scope_designer").setDefault(true);
    public static final BooleanField Scope_Gateway = new BooleanField(META, "scope_gateway").setDefault(true);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Returns the identity column as a boxed Long.
     */
    public Long getId() {
        return getLong(Id);
    }

    public String getName() {
        return getString(Name);
    }
}
