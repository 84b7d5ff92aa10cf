/*
 * Declares a persistent settings record for a hybrid Active Directory/internal user source: each
 * stored column is a static field bound to META, a static initializer adjusts how some of them
 * appear on the settings form, and three categories group them for editing. The nested AuthType,
 * registered under EXTENSION_POINT_TYPE, turns a profile record into a live
 * ADInternalHybridUserSource. It loads this record by the profile's id, copies every setting onto
 * the source, and fills in the search base, username suffix and SSO domain from Domain when those
 * are left blank. Deleting a profile hands cleanup to InternalAuthenticationType.
 */
package com.garvozo.ignition.gateway.authentication.records;

import com.garvozo.ignition.gateway.authentication.impl.ADInternalHybridUserSource;
import com.garvozo.ignition.gateway.authentication.impl.LDAPHelper;
import com.garvozo.ignition.gateway.authentication.impl.SASLConfig;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.user.UserSourceProfileType;
import com.garvozo.ignition.gateway.web.components.editors.PasswordEditorSource;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.validator.RangeValidator;

import fenmevik.dataset.SFieldFlags;

/**
 * A record type that stores the settings for an Active Directory/internal hybrid user source profile.
 */
public class ADHybridProperties extends PersistentRecord {
	public static final RecordMeta<ADHybridProperties> META = new RecordMeta<ADHybridProperties>(
			ADHybridProperties.class, "AuthProfileProperties_ADHybrid");

	/**
	 * Primary key of the settings row; it holds the same id as the owning UserSourceProfileRecord,
	 * which is why createNewProfile can find this row with profileRec.getId().
	 */
	public static final LongField ProfileId =
			new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

	/**
	 * Links this row to its profile record through ProfileId, so both names refer to one stored
	 * column.
	 */
	public static final ReferenceField<UserSourceProfileRecord> Profile =
			new ReferenceField<UserSourceProfileRecord>(META, UserSourceProfileRecord.META, "Profile", ProfileId);

	public static final StringField Domain =
			new StringField(META, "Domain").setDefault("");

	public static final StringField Host1 = new StringField(META, "Host1", SFieldFlags.SMANDATORY);

	/**
	 * Defaults to 389, the standard LDAP port; the range validator rejects form input outside 0 to
	 * 65535.
	 */
	public static final IntField Port1 = new IntField(META, "Port1", SFieldFlags.SMANDATORY)
			.setDefault(389).addValidator(new RangeValidator<Integer>(0, 65535));

	public static final StringField Host2 = new StringField(META, "Host2");

	/**
	 * Unlike Port1 this is not mandatory, yet createNewProfile always converts it to text and
	 * passes it on alongside Host2, even when Host2 is empty.
	 */
	public static final IntField Port2 = new IntField(META, "Port2").setDefault(389)
			.addValidator(new RangeValidator<Integer>(0, 65535));

	public static final BooleanField UseSSL =
			new BooleanField(META, "UseSSL").setDefault(false);

	public static final LongField ReadTimeout =
			new LongField(META, "ReadTimeout").setDefault(60000L);

	/**
	 * The lower bound of 1 keeps the page size positive when it is entered on the form.
	 */
	public static final IntField PageSize =
			new IntField(META, "PageSize").setDefault(1000).addValidator(new RangeValidator<Integer>(1, Integer.MAX_VALUE));

	public static final BooleanField ListUsersFromAD =
			new BooleanField(META, "ListUsersFromAD").setDefault(true);

	/**
	 * CharValidator is given "@" and "-" as extra allowed characters, so names such as user@domain
	 * can be entered.
	 */
	public static final StringField ConnectionUsername =
			new StringField(META, "ConnectionUsername").setDefault("").addValidator(new CharValidator(false, "@\\-"));

	/**
	 * Hidden from the form in the static block; createNewProfile reads the password from
	 * ConnectionPasswordE instead.
	 */
	@Deprecated
	public static final StringField ConnectionPassword =
			new StringField(META, "ConnectionPassword");

	/**
	 * This is the password column createNewProfile passes to the user source; the static block
	 * gives it the shared password editor on the form.
	 */
	public static final EncodedStringField ConnectionPasswordE =
			new EncodedStringField(META, "ConnectionPasswordE");

	public static final BooleanField SSOEnabled =
			new BooleanField(META, "SSOEnabled").setDefault(false);

	public static final StringField SSODomain =
			new StringField(META, "SSODomain").setDefault("");

	/**
	 * When blank, createNewProfile uses the search base derived from Domain instead.
	 */
	public static final StringField UserListBase =
			new StringField(META, "UserListBase").setDefault("").setWide();

	public static final StringField UserListFilter =
			new StringField(META, "UserListFilter").setDefault("(&(objectClass=user)(!(objectClass=computer)))").setWide();

	/**
	 * The {0} placeholder stands where the user name is inserted when the filter is used for a
	 * search.
	 */
	public static final StringField UserSearchFilter =
			new StringField(META, "UserSearchFilter").setDefault("(&(objectClass=user)(sAMAccountName={0}))").setWide();

	public static final StringField UserNameAttribute =
			new StringField(META, "UserNameAttribute").setDefault("sAMAccountName");

	public static final StringField UserPrefix = new StringField(META, "UserPrefix");

	public static final StringField UserSuffix = new StringField(META, "UserSuffix");

	/**
	 * When true and UserSuffix is empty, createNewProfile sets the suffix to "@" followed by
	 * Domain.
	 */
	public static final BooleanField AutomaticSuffix =
			new BooleanField(META, "AutomaticSuffix").setDefault(true);

	public static final BooleanField AllowAnon = new BooleanField(META, "AllowAnon").setDefault(false);

	public static final EnumField<LDAPHelper.ProtocolType> SecurityProtocol =
			new EnumField<>(META, "SecurityProtocol", LDAPHelper.ProtocolType.class).setDefault(LDAPHelper.ProtocolType.AUTO);

	public static final EnumField<LDAPHelper.AuthType> AuthenticationType =
			new EnumField<>(META, "AuthenticationType", LDAPHelper.AuthType.class).setDefault(LDAPHelper.AuthType.AUTO);

	public static final StringField SaslMechanism =
			new StringField(META, "SaslMechanism").setDefault("DIGEST-MD5 CRAM-MD5").setWide();

	public static final StringField SaslRealm =
			new StringField(META, "SaslRealm").setDefault("").setWide();

	public static final StringField SaslQualityOfProtection =
			new StringField(META, "SaslQualityOfProtection").setDefault("auth-conf,auth-int,auth").setWide();

	public static final StringField SaslProtectionStrength =
			new StringField(META, "SaslProtectionStrength").setDefault("high,medium,low").setWide();

	public static final BooleanField SaslMutualAuthentication =
			new BooleanField(META, "SaslMutualAuthentication").setDefault(Boolean.FALSE);

	public static final EnumField<LDAPHelper.ReferralType> Referral =
			new EnumField<>(META, "Referral", LDAPHelper.ReferralType.class).setDefault(LDAPHelper.ReferralType.FOLLOW);

	static {
		// The form does not display Domain's empty default value.
		Domain.getFormMeta().setShowDefault(false);
		ProfileId.getFormMeta().setVisible(false);
		Profile.getFormMeta().setVisible(false);

		// These fields take their labels and descriptions from the "ADAuthProperties" resource
		// keys rather than keys for this class.
		AuthenticationType.getFormMeta().setFieldNameKey("ADAuthProperties.AuthenticationType.Name");
		SecurityProtocol.getFormMeta().setFieldNameKey("ADAuthProperties.SecurityProtocol.Name");

		UseSSL.getFormMeta().setFieldNameKey("ADAuthProperties.UseSSL.Name");
		UseSSL.getFormMeta().setFieldDescriptionKey("ADAuthProperties.UseSSL.Desc");

		AllowAnon.getFormMeta().setFieldNameKey("ADAuthProperties.AllowAnon.Name");
		AllowAnon.getFormMeta().setFieldDescriptionKey("ADAuthProperties.AllowAnon.Desc");
		ConnectionPasswordE.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());
		ConnectionPassword.getFormMeta().setVisible(false);
	}

	/**
	 * Basic settings; ProfileId, Profile and the plain ConnectionPassword are left out of every
	 * category, matching the fields hidden above.
	 */
	static final Category Main = new Category("ADHybridProperties.Category.Basic.Name", 1000).include(
			Domain,
			SSOEnabled,
			SSODomain,
			Host1,
			Port1,
			ListUsersFromAD,
			ConnectionUsername,
			ConnectionPasswordE,
			UseSSL
	);

	/**
	 * Advanced connection, search and username-mapping settings, including the secondary host.
	 */
	static final Category Adv = new Category("ADHybridProperties.Category.Adv.Name", 1001, true).include(
			Host2,
			Port2,
			UserListBase,
			UserListFilter,
			UserSearchFilter,
			UserPrefix,
			UserSuffix,
			AutomaticSuffix,
			UserNameAttribute,
			AllowAnon,
			AuthenticationType,
			SecurityProtocol,
			ReadTimeout,
			PageSize,
			Referral
	);

	/**
	 * SASL options that createNewProfile packs into a single SASLConfig.
	 */
	static final Category Sasl = new Category("ADHybridProperties.Category.Sasl.Name", 1002, true).include(
			SaslMechanism,
			SaslRealm,
			SaslQualityOfProtection,
			SaslProtectionStrength,
			SaslMutualAuthentication
	);


	/**
	 * Type key passed to the UserSourceProfileType constructor by AuthType.
	 */
	public static final String EXTENSION_POINT_TYPE = "ADHYBRID";

	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}

	public static class AuthType extends UserSourceProfileType {

		public AuthType() {
			super(EXTENSION_POINT_TYPE);
		}

		@Override
		public UserSourceProfile createNewProfile(UserSourceProfileRecord profileRec, GatewayContext context) throws Exception {

			ADHybridProperties props =
					context.getPersistenceInterface().find(ADHybridProperties.META, profileRec.getId());
			if (props == null) {
				throw new NullPointerException("No properties found for authentication profile: " + profileRec.getName());
			}

			// createKernel is called only after the settings row has been found.
			UserSourceProfileKernel kernel = createKernel(profileRec, context);

			ADInternalHybridUserSource profile = new ADInternalHybridUserSource(kernel);

			profile.setLdapHost(props.getString(Host1));
			// The setters take ports as strings, so the stored int is converted, e.g. 389 becomes
			// "389".
			profile.setLdapPort(Integer.toString(props.getInt(Port1)));

			profile.setSecondaryLdapHost(props.getString(Host2));
			profile.setSecondaryLdapPort(Integer.toString(props.getInt(Port2)));

			profile.setProfileUsername(props.getString(ConnectionUsername));
			profile.setProfilePassword(props.getString(ConnectionPasswordE));
			profile.setReadTimeout(props.getLong(ReadTimeout));
			profile.setPageSize(props.getInt(PageSize));
			profile.setReferral((LDAPHelper.ReferralType) props.getEnum(Referral));
			profile.setSecurityProtocol((LDAPHelper.ProtocolType) props.getEnum(SecurityProtocol));
			profile.setSecurityAuthentication((LDAPHelper.AuthType) props.getEnum(AuthenticationType));
			profile.setUseSSL(props.getBoolean(UseSSL));
			profile.setAllowAnon(props.getBoolean(AllowAnon));

			String domain = props.getString(Domain);
			// The domain is trimmed and split on literal dots, e.g. " corp.example.com " gives
			// ["corp", "example", "com"]; an empty domain gives one empty part.
			String[] domainParts = domain.trim().split("\\.");

			String suffix = props.getString(UserSuffix);
			String prefix = props.getString(UserPrefix);
			boolean automaticSuffix = props.getBoolean(AutomaticSuffix);

			String ldapBase = "";

			// Derive the default search base (DC=...,DC=...) from the domain name
			if (domainParts != null && domainParts.length > 0) {
				StringBuilder sb = new StringBuilder();

				// Each part becomes a trimmed "DC=" element joined by commas, so ["corp",
				// "example", "com"] gives "DC=corp,DC=example,DC=com" and an empty domain gives
				// "DC=".
				for (int i = 0; i < domainParts.length; i++) {
					sb.append("DC=");
					sb.append(domainParts[i].trim());

					if (i < domainParts.length - 1) {
						sb.append(",");
					}
				}

				ldapBase = sb.toString();
			}

			// An explicit UserListBase, if not blank, overrides the base derived from the domain.
			if (StringUtils.isBlank(props.getString(UserListBase))) {
				profile.setUserSearchBase(ldapBase);
			} else {
				profile.setUserSearchBase(props.getString(UserListBase));
			}

			profile.setListUsersFromAD(props.getBoolean(ListUsersFromAD));
			profile.setUserListFilter(props.getString(UserListFilter));
			profile.setUserSearchFilter(props.getString(UserSearchFilter));
			profile.setUserNameAttribute(props.getString(UserNameAttribute));
			profile.setUsernamePrefix(prefix);
			// The suffix is derived only when AutomaticSuffix is on and UserSuffix is null or
			// empty; with domain "corp.example.com" it becomes "@corp.example.com". The domain is
			// used untrimmed here, unlike in the search base.
			profile.setUsernameSuffix((automaticSuffix && StringUtils.isEmpty(suffix)) ? "@" + domain : suffix);

			profile.setSSOEnabled(props.getBoolean(SSOEnabled));
			String ssoDomain = props.getString(SSODomain);
			// A blank SSODomain falls back to the untrimmed Domain value.
			if (StringUtils.isBlank(ssoDomain)) {
				ssoDomain = domain;
			}
			profile.setSSODomain(ssoDomain);

			// The five SASL fields are copied as stored; the mechanism, protection and strength
			// values stay as single space- or comma-separated strings.
			SASLConfig saslConfig = SASLConfig.builder()
					.setMechanism(props.getString(SaslMechanism))
					.setRealm(props.getString(SaslRealm))
					.setQualityOfProtection(props.getString(SaslQualityOfProtection))
					.setProtectionStrength(props.getString(SaslProtectionStrength))
					.setMutualAuthentication(props.getBoolean(SaslMutualAuthentication))
					.build();

			profile.setSaslConfig(saslConfig);

			return profile;
		}

		@Override
		public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
			return ADHybridProperties.META;
		}

		@Override
		public void onRecordDestroyed(PersistenceSession session, PersistentRecord mainRecord,
				PersistentRecord subRecord) {
			// Runs when a profile record is destroyed, passing the session and main record to
			// InternalAuthenticationType.cleanupInternalAuth; subRecord is not used.
			InternalAuthenticationType.cleanupInternalAuth(session, mainRecord);
		}
	}
}
