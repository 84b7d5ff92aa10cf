/*
 * Migrates the single system properties record into three create operations: a core system
 * properties resource, a core security properties resource and a local system properties resource,
 * each stamped with the 8.3-migration modification. Two static field lists pick which record
 * fields feed the first two resources, and per-instance encoding delegates rename fields or
 * rewrite their values into JSON. Permission settings stored as UTF-8 JSON blobs are parsed
 * through encodePermissionConfig, and some pass through migrateAdminPermissions to replace the old
 * default administrator permissions.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.auth.idp.IdentityProviderName;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.rpc.ScriptMessageEncoding;
import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.resources.LocalSystemPropertiesResource;
import com.garvozo.ignition.gateway.model.resources.SystemPropertiesResource;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

/**
 * A migration strategy for the 8.3 migration that pertains to the 'System Properties' configuration in the gateway.
 * Specifically:
 * <pre>
 *     - {@link SystemPropertiesRecord}
 *     - {@link SystemPropertiesRecord} also contains the Security Properties, which return
 *     their own resource type.
 *     - {@link SystemPropertiesRecord} additionally contains local system properties, which return
 *     their own resource type.
 * </pre>
 */
public class SystemPropertiesMigrator extends SingletonRecordMigrationStrategy {

	/**
	 * Binds this strategy to the system properties record meta and resource type held by the
	 * superclass.
	 */
	SystemPropertiesMigrator() {
		super(SystemPropertiesRecord.META, SystemPropertiesResource.RESOURCE_TYPE);
	}

	protected List<ChangeOperation> migrate(MigrationContext context, PersistentRecord singletonRecord) {
		// The cast assumes the singleton record belongs to the SystemPropertiesRecord meta given
		// to the constructor.
		SystemPropertiesRecord sysPropsRec = (SystemPropertiesRecord) singletonRecord;
		// The three resources are built in a fixed order (system, security, then local), and each
		// is stamped before being wrapped as a create operation; toList returns an unmodifiable
		// list.
		return Stream.of(
			createSystemPropertiesResource(context, sysPropsRec),
			createSecurityPropertiesResource(context, sysPropsRec),
			createLocalSystemPropertiesResource(context, sysPropsRec)
		)
			.map(resource -> LastModification.update(resource, "8.3-migration"))
			.<ChangeOperation>map(ChangeOperation::newCreateOp)
			.toList();
	}

	@Override
	public @NonNull String getStrategyName() {
		return "System Properties Migrator";
	}

	private Resource createSystemPropertiesResource(MigrationContext context, SystemPropertiesRecord sysPropsRec) {
		// The enabled attribute is always true here, unlike the websocket channel resource whose
		// enabled flag comes from a record field.
		ResourceBuilder resource = Resource.newBuilder()
			.setResourceCollectionName("core")
			.setResourcePath(SystemPropertiesResource.RESOURCE_TYPE.rootPath())
			.putAttribute("enabled", true);
		RecordEncodingContext recordEncodingContext = new RecordEncodingContext(context, sysPropsRec);
		// Wraps the system properties encoder and then adds a script message encoding property
		// fixed to JavaSerialization; the key is the property name with its first letter
		// lowercased, so a name like ScriptMessageEncoding would become scriptMessageEncoding.
		RecordEncodingDelegate encodingDelegate = (ctx) -> {
			JsonObject object = systemPropertiesEncoder.encodeRecord(ctx).getAsJsonObject();
			object.addProperty(StringUtils.uncapitalize(GatewaySystemProperties.ScriptMessageEncoding.getName()), ScriptMessageEncoding.JavaSerialization.name());
			return object;
		};
		// The record context, builder and delegate go to the inherited encodeResource before the
		// resource is built.
		encodeResource(recordEncodingContext, resource, encodingDelegate);
		return resource.build();
	}

	private Resource createSecurityPropertiesResource(MigrationContext context, SystemPropertiesRecord sysPropsRec) {
		// The security resource type is created inline from the strings ignition and
		// security-properties, and it also lives in the core collection.
		ResourceBuilder resource = Resource.newBuilder()
			.setResourceCollectionName("core")
			.setResourcePath(new ResourceType("ignition", "security-properties").rootPath())
			.putAttribute("enabled", true);
		RecordEncodingContext recordEncodingContext = new RecordEncodingContext(context, sysPropsRec);
		encodeResource(recordEncodingContext, resource, securityPropertiesEncoder);
		return resource.build();
	}

	private Resource createLocalSystemPropertiesResource(MigrationContext context, SystemPropertiesRecord sysPropsRec) {
		// Local properties go to the local collection instead of core.
		ResourceBuilder resource = Resource.newBuilder()
			.setResourceCollectionName("local")
			.setResourcePath(LocalSystemPropertiesResource.RESOURCE_TYPE.rootPath())
			.putAttribute("enabled", true);
		RecordEncodingContext recordEncodingContext = new RecordEncodingContext(context, sysPropsRec);
		encodeResource(recordEncodingContext, resource, localSystemPropertiesEncoder);
		return resource.build();
	}

	/**
	 * Transforms a field from the provided record, holding a {@link PermissionsConfig} stored as UTF-8 json text,
	 * into a json element added to the provided json object.
	 *
	 * @param pRecord the record to transform from
	 * @param jsonObject the json object to add the encoded config to
	 * @param field the field to read from and transform
	 * @param newPropertyName the name of the property to create on the provided json object
	 */
	public static void encodePermissionConfig(PersistentRecord pRecord, JsonObject jsonObject, BlobField field, String newPropertyName) {
		// The identity transformer keeps the parsed JSON unchanged.
		encodePermissionConfig(pRecord, jsonObject, field, newPropertyName, UnaryOperator.identity());
	}

	static void encodePermissionConfig(PersistentRecord pRecord, JsonObject jsonObject, BlobField field, String newPropertyName, UnaryOperator<JsonElement> transformer) {
		// A null stored blob falls back to the field's default bytes; if that default is also
		// null, requireNonNull throws a NullPointerException.
		byte[] bytes = Optional.ofNullable(pRecord.getBytes(field))
			.orElseGet(field::getDefault);
		Objects.requireNonNull(bytes);

		String jsonString = new String(bytes, StandardCharsets.UTF_8);
		// The bytes are decoded as UTF-8 and parsed into a tree, so the stored JSON is embedded as
		// structure rather than as a string; the transformer gets the parsed element before it is
		// added under the new name.
		JsonElement jsonElement = JsonParser.parseString(jsonString);
		jsonObject.add(newPropertyName, transformer.apply(jsonElement));
	}

	/**
	 * Record fields fed to systemPropertiesEncoder for the core system properties resource.
	 */
	private static final List<SFieldMeta> SYS_PROP_FIELDS = List.of(
		SystemPropertiesRecord.SystemName,
		SystemPropertiesRecord.DesignerRAM,
		SystemPropertiesRecord.Disable3DPipeline,
		SystemPropertiesRecord.DisableDirectDraw,
		SystemPropertiesRecord.UseCondensedDialogFont,
		SystemPropertiesRecord.HomepageUrl,
		SystemPropertiesRecord.ClientFallbackEnabled,
		SystemPropertiesRecord.SecondsBeforeFailover,
		SystemPropertiesRecord.FallbackProjectName,
		SystemPropertiesRecord.ScheduledBackupsEnabled,
		SystemPropertiesRecord.ScheduledBackupPath,
		SystemPropertiesRecord.ScheduledBackupTimes,
		SystemPropertiesRecord.ScheduledBackupRetentionCount,
		SystemPropertiesRecord.ScheduledBackupFilename,
		SystemPropertiesRecord.AutomaticThreadDumpsEnabled,
		SystemPropertiesRecord.AutomaticThreadDumpsIntervalSeconds,
		SystemPropertiesRecord.AutomaticThreadDumpsCPUThreshold,
		SystemPropertiesRecord.AutomaticThreadDumpsCPUThresholdExceededDuration,
		SystemPropertiesRecord.AutomaticThreadDumpsRetentionCount,
		SystemPropertiesRecord.ErrorReportSMTPServer,
		SystemPropertiesRecord.ErrorReportToEmail,
		SystemPropertiesRecord.ErrorReportFromEmail,
		SystemPropertiesRecord.ErrorReportUsername,
		SystemPropertiesRecord.ErrorReportPasswordE,
		SystemPropertiesRecord.MulticastEnabled,
		SystemPropertiesRecord.MulticastIPAddr,
		SystemPropertiesRecord.MulticastSendPort,
		SystemPropertiesRecord.MulticastReceivePort,
		SystemPropertiesRecord.MulticastIntervalMillis,
		SystemPropertiesRecord.GatewayScriptingProject
	);

	/**
	 * Record fields fed to securityPropertiesEncoder; six of them also get custom field encoders
	 * below that change their names or values.
	 */
	private static final List<SFieldMeta> SECURITY_PROP_FIELDS = List.of(
		SystemPropertiesRecord.SystemAuthProfile,
		SystemPropertiesRecord.SystemIdentityProvider,
		SystemPropertiesRecord.ForceIdpAuth,
		SystemPropertiesRecord.DesignerAuthStrategy,
		SystemPropertiesRecord.DesignerAuthTokenInactivityTimeout,
		SystemPropertiesRecord.DesignerAuthTokenTimeToLive,
		SystemPropertiesRecord.DesignerRoleName,
		SystemPropertiesRecord.CreateProjectRoleName,
		SystemPropertiesRecord.ConfigPermissions,
		SystemPropertiesRecord.HomePagePermissions,
		SystemPropertiesRecord.DesignerPermissions,
		SystemPropertiesRecord.CreateProjectPermissions,
		SystemPropertiesRecord.UserInactivityTimeout,
		SystemPropertiesRecord.AllowUserAdmin,
		SystemPropertiesRecord.AllowDesignerSSO,
		SystemPropertiesRecord.GatewayAuditProfile
	);

	/**
	 * Static lists are initialized at class load, before this instance field is built at
	 * construction. Three fields are renamed, dropping the trailing E from the password field and
	 * writing CPU as Cpu.
	 */
	private final RecordEncodingDelegate systemPropertiesEncoder = DefaultRecordEncodingDelegate.newBuilder()
		.includeField(SYS_PROP_FIELDS.toArray(new SFieldMeta[0]))
		.withCustomFieldName(SystemPropertiesRecord.ErrorReportPasswordE, "errorReportPassword")
		.withCustomFieldName(SystemPropertiesRecord.AutomaticThreadDumpsCPUThreshold, "automaticThreadDumpsCpuThreshold")
		.withCustomFieldName(SystemPropertiesRecord.AutomaticThreadDumpsCPUThresholdExceededDuration, "automaticThreadDumpsCpuThresholdExceededDuration")
		.build();

	/**
	 * Old default administrator permissions: an AllOf config with the Authenticated and Roles
	 * reserved levels and the Administrator level. It is used only for the equality check in
	 * migrateAdminPermissions.
	 */
	private static final PermissionsConfig LEGACY_DEFAULT_ADMIN_PERMISSIONS = PermissionsConfig.builder(PermissionsConfig.Type.AllOf)
		.addSecurityLevel(
			ReservedSecurityLevel.Authenticated.toString(),
			ReservedSecurityLevel.Roles.toString(),
			"Administrator")
		.build();

	/**
	 * A null element is returned as null. Otherwise it is parsed into a PermissionsConfig and
	 * compared with equals, so a stored config identical to the legacy one becomes the current
	 * default tree, while one with an extra security level is returned untouched.
	 */
	private static JsonElement migrateAdminPermissions(JsonElement jsonElement) {
		// Only the legacy default admin permissions are replaced with the new default; anything else is kept as is.
		if (jsonElement != null) {
			PermissionsConfig permissions = PermissionsConfig.fromJsonTree(jsonElement);
			if (Objects.equals(LEGACY_DEFAULT_ADMIN_PERMISSIONS, permissions)) {
				return GatewaySystemProperties.DEFAULT_ADMIN_PERMISSIONS.toJsonTree();
			}
		}
		return jsonElement;
	}

	/**
	 * Custom encoders turn the auth profile reference into a name, normalize the identity
	 * provider, and rename the permission blobs. Config and designer permissions go through
	 * migrateAdminPermissions, while home page permissions become accessPermissions and create
	 * project permissions keep their name without that rewrite.
	 */
	private final RecordEncodingDelegate securityPropertiesEncoder = DefaultRecordEncodingDelegate.newBuilder()
		.includeField(SECURITY_PROP_FIELDS.toArray(new SFieldMeta[0]))
		.withFieldEncoder(
			SystemPropertiesRecord.SystemAuthProfile,
			(record, jsonObject) -> {
				// The stored value refers to a user source profile record, and the resource keeps
				// that profile's Name instead.
				SRecordInstance reference = record.findReference(SystemPropertiesRecord.SystemAuthProfile);
				jsonObject.addProperty("systemAuthProfile", reference.getString(UserSourceProfileRecord.Name));
			}
		).withFieldEncoder(
			SystemPropertiesRecord.ConfigPermissions,
			(record, jsonObject) -> {
				// The one config permissions blob is written twice, as writePermissions and
				// readPermissions, each parsed and migrated separately so the two properties start
				// out equal.
				encodePermissionConfig(record, jsonObject, SystemPropertiesRecord.ConfigPermissions, "writePermissions", SystemPropertiesMigrator::migrateAdminPermissions);
				encodePermissionConfig(record, jsonObject, SystemPropertiesRecord.ConfigPermissions, "readPermissions", SystemPropertiesMigrator::migrateAdminPermissions);
			}
		).withFieldEncoder(
			SystemPropertiesRecord.HomePagePermissions,
			(record, jsonObject) -> encodePermissionConfig(record, jsonObject, SystemPropertiesRecord.HomePagePermissions, "accessPermissions")
		).withFieldEncoder(
			SystemPropertiesRecord.DesignerPermissions,
			(record, jsonObject) -> encodePermissionConfig(record, jsonObject, SystemPropertiesRecord.DesignerPermissions, "designerPermissions", SystemPropertiesMigrator::migrateAdminPermissions)
		).withFieldEncoder(
			SystemPropertiesRecord.CreateProjectPermissions,
			(record, jsonObject) -> encodePermissionConfig(record, jsonObject, SystemPropertiesRecord.CreateProjectPermissions, "createProjectPermissions")
		).withFieldEncoder(
			SystemPropertiesRecord.SystemIdentityProvider,
			(record, jsonObject) -> {
				// The raw string is passed through IdentityProviderName.of and written back in its
				// toString form.
				String systemIdentityProvider = record.getString(SystemPropertiesRecord.SystemIdentityProvider);
				IdentityProviderName identityProviderName = IdentityProviderName.of(systemIdentityProvider);
				jsonObject.addProperty("systemIdentityProvider", identityProviderName.toString());
			}
		).build();

	/**
	 * Only the demo time and system UID fields go into the local resource.
	 */
	private final RecordEncodingDelegate localSystemPropertiesEncoder = DefaultRecordEncodingDelegate.newBuilder()
		.includeField(SystemPropertiesRecord.DemoTimeRemaining)
		.includeField(SystemPropertiesRecord.SystemUID)
		.build();
}
