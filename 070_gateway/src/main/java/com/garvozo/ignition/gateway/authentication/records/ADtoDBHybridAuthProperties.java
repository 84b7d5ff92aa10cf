/*
 * Declares the stored settings of a hybrid profile that pairs Active Directory connection and
 * search settings with a database datasource and query strings. Every public static field is a
 * column descriptor built against the shared META, so the class works as a schema, and an instance
 * holds values only through these descriptors. The fields fall into groups: the profile key, the
 * datasource link, query text, deprecated table and column names, LDAP server and bind settings,
 * user list and search settings, and SASL options. Defaults are attached through chained
 * setDefault calls.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.authentication.impl.LDAPHelper;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import fenmevik.dataset.SFieldFlags;

/**
 * Holds all settings/configuration items for a Hybrid (DB/AD) Authentication Profile.
 */
@Deprecated(since = "8.3.0")
public class ADtoDBHybridAuthProperties extends PersistentRecord {

  /**
   * META has to be declared before every other field, because each field constructor receives it
   * and static initializers run in textual order. The string passed here is the table name handed
   * to RecordMeta.
   */
  public static final RecordMeta<ADtoDBHybridAuthProperties> META =
      new RecordMeta<>(ADtoDBHybridAuthProperties.class, "AuthProfileProperties_ADtoDB");

  /**
   * This is the row's primary key, so there is at most one settings row per profile id.
   */
  public static final LongField ProfileId =
      new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

  /**
   * The Profile reference reuses ProfileId as its linking column, so the primary key also ties the
   * row to its UserSourceProfileRecord without a second id column.
   */
  public static final ReferenceField<UserSourceProfileRecord> Profile =
      new ReferenceField<>(META, UserSourceProfileRecord.META, "Profile", ProfileId);

  /**
   * The field is flagged mandatory yet defaults to null, so a new record carries no datasource
   * until one is assigned.
   */
  public static final LongField DatasourceId =
      new LongField(META, "DatasourceId", SFieldFlags.SMANDATORY).setDefault(null);

  /**
   * The datasource reference is built and flagged mandatory in one expression, and the chained
   * result is cast back to the declared generic type.
   */
  public static final ReferenceField<DatasourceRecord> Datasource = (ReferenceField<DatasourceRecord>)
      new ReferenceField<>(META, DatasourceRecord.META, "Datasource", DatasourceId)
          .addFlag(SFieldFlags.SMANDATORY);

  @Deprecated
  public static final BooleanField AutoCreate =
      new BooleanField(META, "AutoCreate");

  @Deprecated
  public static final BooleanField Expert =
      new BooleanField(META, "ExpertMode").setDefault(true);

  /**
   * None of the query strings from here to BadgeAuthQuery is given a default.
   */
  public static final StringField UserPropsQuery = new StringField(META, "UserPropsQuery");

  public static final StringField RoleQuery =
      new StringField(META, "RoleQuery");

  public static final StringField UserRoleQuery =
      new StringField(META, "UserRoleQuery");

  public static final StringField ContactInfoQuery =
      new StringField(META, "ContactInfoQuery");

  public static final StringField ScheduleAdjustmentQuery =
      new StringField(META, "ScheduleAdjustmentQuery");

  public static final StringField ExtraPropsQuery =
      new StringField(META, "ExtraPropsQuery");

  public static final StringField FindUserQuery =
      new StringField(META, "FindUserQuery");

  public static final StringField UserQuery =
      new StringField(META, "UserQuery");

  public static final StringField BadgeAuthQuery =
      new StringField(META, "BadgeAuthQuery");

  /**
   * The deprecated fields from here to MappingUserIdColumn name a user table, a role table and a
   * user-to-role mapping table with their id and name columns. They are still constructed against
   * META like the active fields.
   */
  @Deprecated
  public static final StringField UserTable =
      new StringField(META, "UserTable");

  @Deprecated
  public static final StringField UserIdColumn =
      new StringField(META, "UserIdColumn");

  @Deprecated
  public static final StringField UserNameColumn =
      new StringField(META, "UserNameColumn");

  @Deprecated
  public static final StringField RoleTable =
      new StringField(META, "RoleTable");

  @Deprecated
  public static final StringField RoleIdColumn =
      new StringField(META, "RoleIdColumn");

  @Deprecated
  public static final StringField RoleNameColumn =
      new StringField(META, "RoleNameColumn");

  @Deprecated
  public static final StringField MappingTable =
      new StringField(META, "MappingTable");

  @Deprecated
  public static final StringField MappingRoleIdColumn =
      new StringField(META, "MappingRoleIdColumn");

  @Deprecated
  public static final StringField MappingUserIdColumn =
      new StringField(META, "MappingUserIdColumn");

  /**
   * Domain defaults to an empty string instead of being left without a default.
   */
  public static final StringField Domain = new StringField(META, "Domain")
      .setDefault("");

  /**
   * Host1 and Port1 are mandatory while Host2 and Port2 are optional, which gives a primary and a
   * secondary server. Both ports default to 389, the standard LDAP port.
   */
  public static final StringField Host1 = new StringField(META, "Host1", SFieldFlags.SMANDATORY);
  public static final IntField Port1 = new IntField(META, "Port1", SFieldFlags.SMANDATORY).setDefault(389);
  public static final StringField Host2 = new StringField(META, "Host2");
  public static final IntField Port2 = new IntField(META, "Port2").setDefault(389);
  public static final BooleanField UseSSL = new BooleanField(META, "UseSSL").setDefault(false);
  /**
   * The (long) cast makes 60000 a long so that it boxes to Long for this LongField. The unit of
   * the value is not stated in this class.
   */
  public static final LongField ReadTimeout = new LongField(META, "ReadTimeout").setDefault((long) 60000);
  public static final IntField PageSize = new IntField(META, "PageSize").setDefault(1000);
  /**
   * Listing users from Active Directory is on by default.
   */
  public static final BooleanField ListUsersFromAD = new BooleanField(META, "ListUsersFromAD").setDefault(Boolean.TRUE);
  public static final StringField ConnectionUsername = new StringField(META, "ConnectionUsername").setDefault("");

  /**
   * The deprecated plain StringField password sits beside the EncodedStringField
   * ConnectionPasswordE, so both password columns are declared on the table.
   */
  @Deprecated
  public static final StringField ConnectionPassword = new StringField(META, "ConnectionPassword");
  public static final EncodedStringField ConnectionPasswordE =
      new EncodedStringField(META, "ConnectionPasswordE");
  public static final BooleanField SSOEnabled = new BooleanField(META, "SSOEnabled").setDefault(false);
  public static final StringField SSODomain = new StringField(META, "SSODomain").setDefault("");
  public static final StringField UserListBase = new StringField(META, "UserListBase").setDefault("");
  /**
   * The default list filter matches entries of objectClass user and excludes any that are also of
   * objectClass computer.
   */
  public static final StringField UserListFilter =
      new StringField(META, "UserListFilter").setDefault("(&(objectClass=user)(!(objectClass=computer)))");
  /**
   * The default search filter holds a single {0} slot matched against sAMAccountName, the same
   * attribute that UserNameAttribute defaults to.
   */
  public static final StringField UserSearchFilter =
      new StringField(META, "UserSearchFilter").setDefault("(&(objectClass=user)(sAMAccountName={0}))");
  public static final StringField UserNameAttribute = new StringField(META, "UserNameAttribute").setDefault("sAMAccountName");

  /**
   * UserPrefix and UserSuffix have no default. The two booleans that follow both default to true.
   */
  public static final StringField UserPrefix = new StringField(META, "UserPrefix");
  public static final StringField UserSuffix = new StringField(META, "UserSuffix");
  public static final BooleanField AutomaticSuffix = new BooleanField(META, "AutomaticSuffix").setDefault(true);
  public static final BooleanField UsePrefixAndSuffixForGatewayUser = new BooleanField(META, "UsePrefixAndSuffixForGatewayUser").setDefault(true);
  public static final BooleanField AllowAnon = new BooleanField(META, "AllowAnon").setDefault(false);
  /**
   * Both the protocol and the authentication type default to the AUTO constant of their LDAPHelper
   * enum. EnumField is given the enum class so that stored values map back to that type.
   */
  public static final EnumField<LDAPHelper.ProtocolType> SecurityProtocol = new EnumField<>(META, "SecurityProtocol", LDAPHelper.ProtocolType.class).setDefault(LDAPHelper.ProtocolType.AUTO);
  public static final EnumField<LDAPHelper.AuthType> AuthenticationType = new EnumField<>(META, "AuthenticationType", LDAPHelper.AuthType.class).setDefault(LDAPHelper.AuthType.AUTO);

  /**
   * The SASL defaults are lists: two mechanisms separated by a space, then quality-of-protection
   * and strength levels separated by commas. Each comma list runs from strongest to weakest.
   */
  public static final StringField SaslMechanism = new StringField(META, "SaslMechanism").setDefault("DIGEST-MD5 CRAM-MD5");
  public static final StringField SaslRealm = new StringField(META, "SaslRealm").setDefault("");
  public static final StringField SaslQualityOfProtection = new StringField(META, "SaslQualityOfProtection").setDefault("auth-conf,auth-int,auth");
  public static final StringField SaslProtectionStrength = new StringField(META, "SaslProtectionStrength").setDefault("high,medium,low");
  public static final BooleanField SaslMutualAuthentication = new BooleanField(META, "SaslMutualAuthentication").setDefault(Boolean.FALSE);

  /**
   * Referrals are followed by default.
   */
  public static final EnumField<LDAPHelper.ReferralType> Referral = new EnumField<>(META, "Referral", LDAPHelper.ReferralType.class).setDefault(LDAPHelper.ReferralType.FOLLOW);

  public static final StringField ExtraUserAttributes = new StringField(META, "ExtraUserAttributes").setDefault("");

  /**
   * This returns the shared static META, so every instance reports the same descriptor as the
   * class-level fields.
   */
  @Override
  public RecordMeta<ADtoDBHybridAuthProperties> getMeta() {
    return META;
  }
}
