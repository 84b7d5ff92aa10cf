/*
 * Defines the persistent security zone record in the "securityZones" table. It has an identity id,
 * a unique mandatory name, a description, three free-text identifier fields and five boolean
 * qualifier flags. Categories with orders 10, 50 and 100 group these fields for the edit form. The
 * getters hand the values to zone matching, and the three scope flags are packed into one bitmask.
 */
package com.garvozo.ignition.gateway.authentication.securityzones.config;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;
import org.apache.wicket.validation.validator.PatternValidator;

import fenmevik.dataset.SFieldFlags;

public class SecurityZoneRecord extends PersistentRecord {
    /**
     * This is the same name the zone manager gives the id-0 record it creates at setup.
     */
    public static final String DEFAULT_ZONE_NAME = "Default";

    /**
     * Any name that contains '@' fails this pattern.
     */
    public static final String ZONE_NAME_PATTERN = "[^@]+";
    public static final IValidator<String> ZONE_NAME_VALIDATOR = new PatternValidator(ZONE_NAME_PATTERN) {
        @Override
        protected ValidationError decorate(ValidationError error, IValidatable<String> validatable) {
            // Adds this record's resource key, so the form shows a zone-specific message for an
            // invalid name.
            error.addKey("SecurityZoneRecord.InvalidNameError");
            return error;
        }
    };

    public static final RecordMeta<SecurityZoneRecord> META = new RecordMeta<>(SecurityZoneRecord.class, "securityZones");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Marked unique, so two zone records cannot share a name, and the zone names reported by the
     * manager do not repeat.
     */
    public static final StringField Name = (StringField) new StringField(META, "name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true);
    public static final StringField Desc = (StringField) new StringField(META, "desc", SFieldFlags.SDESCRIPTIVE).setDefault("").setMultiLine();

    public static final Category General = new Category("SecurityZoneRecord.Category.General", 10).include(Name, Desc);

    public static final StringField IPAddress = (StringField) new StringField(META, "ip_address").setWide();
    public static final StringField HostName = (StringField) new StringField(META, "host_name").setWide();
    public static final StringField GatewayName = (StringField) new StringField(META, "gateway_name").setWide();

    public static final Category Identifiers = new Category("SecurityZoneRecord.Category.Identifiers", 50).include(IPAddress, HostName, GatewayName);

    public static final BooleanField IsSecure = new BooleanField(META, "is_secure");
    public static final BooleanField DirectConnection = new BooleanField(META, "direct_connection");
    /**
     * All three scope flags default to true, so a new zone covers every scope (mask 7) until a
     * flag is cleared.
     */
    public static final BooleanField Scope_Client = (BooleanField) new BooleanField(META, "scope_client").setDefault(true);
    public static final BooleanField Scope_Designer = (BooleanField) new BooleanField(META, "scope_designer").setDefault(true);
    public static final BooleanField Scope_Gateway = (BooleanField) new BooleanField(META, "scope_gateway").setDefault(true);

    public static final Category Qualifiers = new Category("SecurityZoneRecord.Category.Qualifiers", 100).include(IsSecure, DirectConnection, Scope_Client, Scope_Designer, Scope_Gateway);

    static {
        // Runs in the static initializer after `Name` has been assigned, so that the form metadata
        // for the name field carries the '@' check.
        Name.getFormMeta().addValidator(ZONE_NAME_VALIDATOR);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(Id);
    }

    public String getName() {
        return getString(Name);
    }

    public String getIPAddressIdentifier() {
        return getString(IPAddress);
    }

    public String getHostNameIdentifier() {
        return getString(HostName);
    }

    public String getGatewayNameIdentifier() {
        return getString(GatewayName);
    }

    public boolean requireSecure() {
        return getBoolean(IsSecure);
    }

    public boolean requireDirectConnection() {
        return getBoolean(DirectConnection);
    }

    /**
     * Packs the flags as client 4, designer 2 and gateway 1. For example, client and gateway set
     * with designer cleared gives 4 | 1 = 5, and no flags gives 0. The value is boxed so that it
     * fits the Integer type used by the scope qualifier.
     */
    public Integer getScope() {
        int ret = 0;
        if (getBoolean(Scope_Client)) {
            ret |= 0x4;
        }

        if (getBoolean(Scope_Designer)) {
            ret |= 0x2;
        }

        if (getBoolean(Scope_Gateway)) {
            ret |= 0x1;
        }

        return ret;
    }
}
