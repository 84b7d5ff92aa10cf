/*
 * Defines a fixed catalogue of typed system-property handles as public static final constants.
 * Each handle is built once during class initialization by the SystemProp factory that matches its
 * type parameter: forString, forBoolean, forInteger, forLong or forDouble. Every call passes an
 * "ignition." name first, then often a second name or null, a "props.desc." string or null, and
 * sometimes a trailing literal of the constant's own type. A private runtime annotation marks some
 * constants as internal. get() reflects over the public fields and returns the unmarked ones,
 * which static initialization has already built by the time it runs.
 */
package com.garvozo.ignition.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

/**
 * Provides type-safe APIs for working with system properties.
 *
 * @see SystemProp
 */
public final class SystemProps {

	/**
	 * Private and empty, so no instance can exist; every member is static and used through the
	 * class name.
	 */
	private SystemProps() {}

	/**
	 * Designates a field as 'internal', which leaves it out of {@link #get()}.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	private @interface Internal {}

	public static final SystemProp<String> PLATFORM_EDITION = SystemProp.forString(
		"ignition.edition",
		"edition",
		"props.desc.edition"
	);

	@Internal public static final SystemProp<String> LEGACY_PLATFORM_EDITION = SystemProp.forString(
		"ignition.edition",
		"sr.platform.edition",
		null
	);

	/**
	 * Passes null as the second name, so only the "ignition." name and a description key are
	 * given; many later constants, such as the webserver idle timeouts, use this same shape.
	 */
	public static final SystemProp<String> CONFIG_MODE = SystemProp.forString(
		"ignition.config.mode",
		null,
		"props.desc.configMode"
	);

	/**
	 * First of three internal pairs: this three-argument call and the two-argument I18N_DEBUG
	 * below share "ignition.i18n.debug", and only this one adds a "javaws." second name. The
	 * source-directory and locales constants repeat the pairing.
	 */
	@Internal public static final SystemProp<Boolean> I18N_DEBUG_WS = SystemProp.forBoolean(
		"ignition.i18n.debug",
		"javaws.ignition.i18n.debug",
		null
	);

	/**
	 * Like the other internal i18n Booleans, it omits the trailing false that most public Boolean
	 * constants pass, so any value it yields when unset comes from the SystemProp overload and not
	 * from this class.
	 */
	@Internal public static final SystemProp<Boolean> I18N_DEBUG = SystemProp.forBoolean(
		"ignition.i18n.debug",
		null
	);

	@Internal public static final SystemProp<String> I18N_SOURCE_DIR = SystemProp.forString(
		"ignition.i18n.sourceDir",
		null
	);

	/**
	 * Same first name as I18N_SOURCE_DIR and differs only by this second name. Both are internal,
	 * so neither is returned by get().
	 */
	@Internal public static final SystemProp<String> I18N_SOURCE_DIR_WS = SystemProp.forString(
		"ignition.i18n.sourceDir",
		"javaws.ignition.i18n.sourcedir",
		null
	);

	@Internal public static final SystemProp<String> I18N_SOURCE_LOCALES = SystemProp.forString(
		"ignition.i18n.locales",
		null
	);

	@Internal public static final SystemProp<String> I18N_SOURCE_LOCALES_WS = SystemProp.forString(
		"ignition.i18n.locales",
		"javaws.ignition.i18n.locales",
		null
	);

	/**
	 * Four-argument form whose trailing false is typed to match SystemProp<Boolean>; most public
	 * Boolean constants below follow this shape.
	 */
	public static final SystemProp<Boolean> I18N_KEY_RANKING_ENABLED = SystemProp.forBoolean(
		"ignition.i18n.enableKeyRanking",
		"ignition.i18n.keyranking.enabled",
		"props.desc.enableKeyRanking",
		false
	);

	public static final SystemProp<String> I18N_KEY_RANKING_FOLDER = SystemProp.forString(
		"ignition.i18n.keyRankingFolder",
		"ignition.i18n.keyranking.folder",
		"props.desc.keyRankingFolder"
	);

	/**
	 * The underscore in 60_000 is only Java's digit separator, so the value is 60000, the same
	 * number that other constants here write as 60000.
	 */
	public static final SystemProp<Integer> I18N_KEY_RANKING_RATE = SystemProp.forInteger(
		"ignition.i18n.keyRankingWriteDelay",
		"ignition.i18n.keyranking.rate",
		"props.desc.keyRankingWriteDelay",
		60_000
	);

	/**
	 * No trailing literal. Any list syntax inside the value is left to whatever code reads it, as
	 * with the i18n locales constants.
	 */
	public static final SystemProp<String> I18N_LOADED_LOCALES = SystemProp.forString(
		"ignition.i18n.loadedLocales",
		"javaws.ignition.i18n.loaded_locales",
		"props.desc.loadedLocales"
	);

	public static final SystemProp<String> BROWSER_LAUNCHER_CLASSNAME = SystemProp.forString(
		"ignition.externalBrowserLauncherClassName",
		"browserlauncher.externalhandler",
		"props.desc.externalBrowserLauncherClassName"
	);

	public static final SystemProp<String> DESIGNER_PROJECT_NAME = SystemProp.forString(
		"ignition.designer.projectName",
		"project.name",
		"props.desc.designer.projectName"
	);

	/**
	 * Its second name has the "javaws." prefix, like the internal i18n pairs, but this constant is
	 * public and so appears in get().
	 */
	public static final SystemProp<Boolean> DESIGNER_SSO_ALLOWED = SystemProp.forBoolean(
		"ignition.designer.ssoAllowed",
		"javaws.ignition.sso",
		"props.desc.designer.ssoAllowed",
		false
	);

	public static final SystemProp<String> DESIGNER_AUTOLOGIN_USERNAME = SystemProp.forString(
		"ignition.designer.autologinUsername",
		"autologin.username",
		"props.desc.designer.autologinUsername"
	);

	/**
	 * Three-argument form with no trailing literal, so nothing in this class supplies a value for
	 * it.
	 */
	public static final SystemProp<String> DESIGNER_AUTOLOGIN_PASSWORD = SystemProp.forString(
		"ignition.designer.autologinPassword",
		"autologin.password",
		"props.desc.designer.autologinPassword"
	);

	/**
	 * Third constant on "ignition.edition". It reuses the description string of PLATFORM_EDITION
	 * and differs from it only in the second name.
	 */
	public static final SystemProp<String> CLIENT_PLATFORM_EDITION = SystemProp.forString(
		"ignition.edition",
		"javaws.sr.platform.edition",
		"props.desc.edition"
	);

	/**
	 * Has no trailing literal, unlike the internal DESIGNER_CACHE_DIR further down, which passes a
	 * fixed directory name.
	 */
	public static final SystemProp<String> CLIENT_CACHE_DIR = SystemProp.forString(
		"ignition.client.cacheDir",
		"ia.cache.dir",
		"props.desc.client.cacheDir"
	);

	public static final SystemProp<Boolean> CLIENT_IS_DEBUG = SystemProp.forBoolean(
		"ignition.client.debug",
		"javaws.ignition.debug",
		"props.desc.client.debug",
		false
	);

	public static final SystemProp<Boolean> CLIENT_IS_FULLSCREEN = SystemProp.forBoolean(
		"ignition.client.fullscreen",
		"ignition.fullscreen",
		"props.desc.client.fullscreen",
		false
	);

	/**
	 * The client log-level constants pass no literal; JX_BROWSER_LOG_LEVEL below is the log-level
	 * constant that supplies one ("WARNING").
	 */
	public static final SystemProp<String> CLIENT_LOG_LEVEL = SystemProp.forString(
		"ignition.client.logLevel",
		"javaws.ignition.loglevel",
		"props.desc.client.logLevel"
	);

	public static final SystemProp<String> CLIENT_CONNECTION_LOG_LEVEL = SystemProp.forString(
		"ignition.client.connection.logLevel",
		"javaws.ignition.connection.loglevel",
		"props.desc.client.connection.logLevel"
	);

	/**
	 * The h264, aac and widevine Booleans share one shape: an "ignition.client.jxBrowser." first
	 * name, an "ignition.jxBrowser." second name and a trailing false.
	 */
	public static final SystemProp<Boolean> JX_BROWSER_ENABLE_H264 = SystemProp.forBoolean(
		"ignition.client.jxBrowser.h264",
		"ignition.jxBrowser.h264",
		"props.desc.client.jxBrowser.h264",
		false
	);

	public static final SystemProp<Boolean> JX_BROWSER_ENABLE_AAC = SystemProp.forBoolean(
		"ignition.client.jxBrowser.aac",
		"ignition.jxBrowser.aac",
		"props.desc.client.jxBrowser.aac",
		false
	);

	public static final SystemProp<Boolean> JX_BROWSER_ENABLE_WIDEVINE = SystemProp.forBoolean(
		"ignition.client.jxBrowser.widevine",
		"ignition.jxBrowser.widevine",
		"props.desc.client.jxBrowser.widevine",
		false
	);

	public static final SystemProp<String> JX_BROWSER_LOG_LEVEL = SystemProp.forString(
		"ignition.client.jxBrowser.logLevel",
		"jxbrowser.logging.level",
		"props.desc.client.jxBrowser.logLevel",
		"WARNING"
	);

	/**
	 * 9222 fits the Integer type and lies inside the 0–65535 port range.
	 */
	public static final SystemProp<Integer> JX_BROWSER_DEBUG_PORT = SystemProp.forInteger(
		"ignition.client.jxBrowser.debugPort",
		"ignition.jxbrowser.debugPort",
		"props.desc.client.jxBrowser.debugPort",
		9222
	);

	/**
	 * Passes null for both the description and the trailing value. Since the other four-argument
	 * forString calls end in a String, both nulls type-check as String.
	 */
	@Internal public static final SystemProp<String> JX_BROWSER_LICENSE = SystemProp.forString(
		"ignition.client.jxBrowser.license",
		"ignition.jxBrowser.license",
		null,
		null
	);

	/**
	 * Integer constant with no trailing literal, so its unset result depends on the three-argument
	 * forInteger overload.
	 */
	public static final SystemProp<Integer> CLIENT_FONT_SIZE = SystemProp.forInteger(
		"ignition.client.fontSize",
		"javaws.ignition.fontSize",
		"props.desc.client.fontSize"
	);

	/* Gateway Module System Properties */
	public static final SystemProp<String> GATEWAY_CUSTOM_ENCODING_KEY = SystemProp.forString(
		"ignition.gateway.encodingKey",
		"encodingKey",
		"props.desc.gateway.encodingKey"
	);

	public static final SystemProp<Boolean> ALLOW_UNSIGNED_MODULES = SystemProp.forBoolean(
		"ignition.gateway.allowUnsignedModules",
		"ignition.allowunsignedmodules",
		"props.desc.gateway.allowUnsignedModules",
		false
	);

	public static final SystemProp<String> EXTERNAL_MODULES_FOLDER = SystemProp.forString(
		"ignition.gateway.externalModulesFolder",
		null,
		"props.desc.gateway.externalModulesFolder"
	);

	/**
	 * A fixed literal 12, unlike TAG_LOADER_THREAD_POOL_SIZE, which takes its number from the
	 * running JVM when the class initializes.
	 */
	public static final SystemProp<Integer> GATEWAY_SHARED_EXEC_POOL_SIZE = SystemProp.forInteger(
		"ignition.gateway.sharedExecPoolSize",
		"ignition.shared.exec.poolsize",
		"props.desc.gateway.sharedExecPoolSize",
		12
	);

	public static final SystemProp<Boolean> ENABLE_INSECURE_AD_SSO = SystemProp.forBoolean(
		"ignition.gateway.enableInsecureAdSso",
		"ignition.enableInsecureAdSso",
		"props.desc.gateway.enableInsecureAdSso",
		false
	);

	public static final SystemProp<Boolean> SIMULATE_UNLICENSED_DESIGNER = SystemProp.forBoolean(
		"ignition.gateway.simulateUnlicensedDesigner",
		"ignition.simulateUnlicensedDesigner",
		"props.desc.gateway.simulateUnlicensedDesigner",
		false
	);

	public static final SystemProp<Boolean> ALLOW_REQ_NO_HOST_HEADER = SystemProp.forBoolean(
		"ignition.gateway.allowRequestsWithoutHostHeader",
		"ignition.http.allowRequestsWithoutHostHeader",
		"props.desc.gateway.allowRequestsWithoutHostHeader",
		false
	);

	/**
	 * 30000 is written without a separator and equals 30_000; the Integer range easily holds it.
	 */
	public static final SystemProp<Integer> INTERNAL_DB_MAX_WAIT = SystemProp.forInteger(
		"ignition.gateway.internalDbMaxWait",
		"ignition.internalDbMaxWait",
		"props.desc.gateway.internalDbMaxWait",
		30000
	);

	/**
	 * Java does not box an int literal to Long, so the L suffix keeps -1 a long to match
	 * SystemProp<Long>. The other Long constants do the same (60L, 15L, 1024L, 20000L).
	 */
	public static final SystemProp<Long> HSTS_MAX_AGE = SystemProp.forLong(
		"ignition.gateway.hsts.maxAge",
		"ignition.https.sts.maxAge",
		"props.desc.gateway.hsts.maxAge",
		-1L
	);

	/**
	 * Forms a group with HSTS_MAX_AGE and HSTS_PRELOAD. Each is an independent constant, and
	 * nothing here ties their values together.
	 */
	public static final SystemProp<Boolean> HSTS_INCLUDE_SUBDOMAINS = SystemProp.forBoolean(
		"ignition.gateway.hsts.includeSubdomains",
		"ignition.https.sts.includeSubDomains",
		"props.desc.gateway.hsts.includeSubdomains",
		false
	);

	public static final SystemProp<Boolean> HSTS_PRELOAD = SystemProp.forBoolean(
		"ignition.gateway.hsts.preload",
		"ignition.https.sts.preload",
		"props.desc.gateway.hsts.preload",
		false
	);

	/**
	 * A String constant with a trailing literal, like the keystore password constant after it; the
	 * private-key password constant that follows passes none.
	 */
	public static final SystemProp<String> SSL_KEYSTORE_ALIAS = SystemProp.forString(
		"ignition.gateway.ssl.keystoreAlias",
		"ignition.ssl.keystore.alias",
		"props.desc.gateway.keystoreAlias",
		"ignition"
	);

	public static final SystemProp<String> SSL_KEYSTORE_PASSWORD = SystemProp.forString(
		"ignition.gateway.ssl.keystorePassword",
		"ignition.ssl.keystore.password",
		"props.desc.gateway.keystorePassword",
		"ignition"
	);

	public static final SystemProp<String> SSL_PRIVATE_KEY_PASSWORD = SystemProp.forString(
		"ignition.gateway.ssl.privateKeyPassword",
		"ignition.ssl.privatekey.password",
		"props.desc.gateway.privateKeyPassword"
	);

	/**
	 * One of the few Boolean constants whose trailing literal is true rather than false.
	 */
	public static final SystemProp<Boolean> SKIP_STARTUP_CONFIG_DB_VACUUM = SystemProp.forBoolean(
		"ignition.gateway.skipConfigDbVacuum",
		"ignition.skipConfigDbVacuum",
		"props.desc.gateway.skipConfigDbVacuum",
		true
	);

	public static final SystemProp<Boolean> OAUTH2_ALLOW_CLIENT_TRACE_LOG = SystemProp.forBoolean(
		"ignition.gateway.oauth2.allowClientTraceLog",
		"ignition.oauth2.client.allowTraceLog",
		"props.desc.gateway.allowClientTraceLog",
		false
	);

	public static final SystemProp<Boolean> OAUTH2_EXCHANGES_ALLOW_TRACE_LOG = SystemProp.forBoolean(
		"ignition.gateway.oauth2.allowExchangesStoreTraceLog",
		"ignition.OAuth2ExchangesStore.allowTraceLog",
		"props.desc.gateway.allowExchangesStoreTraceLog",
		false
	);

	public static final SystemProp<Boolean> HTTP_CLIENT_SOCKET_KEEP_ALIVE = SystemProp.forBoolean(
		"ignition.gateway.http.clientSocketKeepAlive",
		"ignition.http.client.manager.socket.keepalive",
		"props.desc.gateway.clientSocketKeepAlive",
		false
	);

	public static final SystemProp<Boolean> HTTP_CLIENT_PROXY_ENABLED = SystemProp.forBoolean(
		"ignition.gateway.http.enableClientProxy",
		"ignition.http.client.manager.proxy.enabled",
		"props.desc.gateway.enableClientProxy",
		false
	);

	/**
	 * Public counterpart of the internal LEGACY_HTTP_CLIENT_POOL_MAX_CONNECTIONS below, which
	 * shares this first name.
	 */
	public static final SystemProp<Integer> HTTP_CLIENT_POOL_MAX_CONNECTIONS = SystemProp.forInteger(
		"ignition.gateway.http.maxPoolConnections",
		"ignition.http.client.manager.pool.maxTotalConnections",
		"props.desc.gateway.maxPoolConnections",
		100
	);

	/**
	 * Internal twin: same first name as HTTP_CLIENT_POOL_MAX_CONNECTIONS, but a different second
	 * name, no description and no literal. Only the public one is listed by get().
	 */
	@Internal
	public static final SystemProp<Integer> LEGACY_HTTP_CLIENT_POOL_MAX_CONNECTIONS = SystemProp.forInteger(
		"ignition.gateway.http.maxPoolConnections",
		"ignition.max_http_connections",
		null
	);

	public static final SystemProp<Integer> HTTP_CLIENT_POOL_MAX_CONNECTIONS_PER_ROUTE = SystemProp.forInteger(
		"ignition.gateway.http.maxConnectionsPerRoute",
		"ignition.http.client.manager.pool.maxTotalConnections",
		"props.desc.gateway.maxConnectionsPerRoute",
		10
	);

	/**
	 * Internal twin of HTTP_CLIENT_POOL_MAX_CONNECTIONS_PER_ROUTE, built the same way as the
	 * total-connections twin above.
	 */
	@Internal
	public static final SystemProp<Integer> LEGACY_HTTP_CLIENT_POOL_MAX_CONNECTIONS_PER_ROUTE = SystemProp.forInteger(
		"ignition.gateway.http.maxConnectionsPerRoute",
		"ignition.max_http_connections_per_route",
		null
	);

	/**
	 * Uses the int literal -1, which needs no suffix here because the constant is
	 * SystemProp<Integer>.
	 */
	public static final SystemProp<Integer> HTTP_CLIENT_POOL_MAX_IDLE_CONNECTION_TIME = SystemProp.forInteger(
		"ignition.gateway.http.maxIdleTime",
		"ignition.http.client.manager.pool.maxIdleConnectionTime",
		"props.desc.gateway.maxIdleTime",
		-1
	);

	public static final SystemProp<Integer> HTTP_CLIENT_POOL_IDLE_CONNECTION_CHECK_INTERVAL = SystemProp.forInteger(
		"ignition.gateway.http.idleConnectionCheckInterval",
		"ignition.http.client.manager.pool.idleConnectionCheckInterval",
		"props.desc.gateway.idleConnectionCheckInterval",
		-1
	);

	/**
	 * Second name null with a trailing false; the "ignition.webserver." constants here pass no
	 * second name.
	 */
	public static final SystemProp<Boolean> HTTP_EXPOSE_ERROR_DETAILS = SystemProp.forBoolean(
		"ignition.webserver.exposeErrorDetails",
		null,
		"props.desc.gateway.exposeErrorDetails",
		false
	);

	/**
	 * Three-argument forLong with no literal. The HTTPS and metro idle timeouts below copy this
	 * shape.
	 */
	public static final SystemProp<Long> HTTP_IDLE_TIMEOUT = SystemProp.forLong(
		"ignition.webserver.http.idleTimeout",
		null,
		"props.desc.gateway.http.idleTimeout"
	);

	public static final SystemProp<Long> HTTPS_IDLE_TIMEOUT = SystemProp.forLong(
		"ignition.webserver.https.idleTimeout",
		null,
		"props.desc.gateway.https.idleTimeout"
	);

	public static final SystemProp<Long> METRO_IDLE_TIMEOUT = SystemProp.forLong(
		"ignition.webserver.metro.idleTimeout",
		null,
		"props.desc.gateway.metro.idleTimeout"
	);

	public static final SystemProp<Integer> GATEWAY_CONNECT_TIMEOUT = SystemProp.forInteger(
		"ignition.gateway.connectTimeout",
		null,
		"props.desc.gateway.connectTimeout",
		10000
	);

	public static final SystemProp<Integer> GATEWAY_READ_TIMEOUT = SystemProp.forInteger(
		"ignition.gateway.readTimeout",
		null,
		"props.desc.gateway.readTimeout",
		60000
	);

	/**
	 * 120000 is twice the 60000 given to GATEWAY_READ_TIMEOUT. The two are separate constants, and
	 * nothing links them.
	 */
	public static final SystemProp<Integer> GATEWAY_OPC_BROWSE_TIMEOUT = SystemProp.forInteger(
		"ignition.gateway.opcBrowseTimeout",
		null,
		"props.desc.gateway.opcBrowseTimeout",
		120000
	);

	public static final SystemProp<Boolean> USE_HOSTED_LAUNCHER = SystemProp.forBoolean(
		"ignition.gateway.useHostedLaunchers",
		"ignition.hostedLaunchers",
		"props.desc.gateway.useHostedLaunchers",
		false
	);

	public static final SystemProp<String> HOSTED_LAUNCHER_URL = SystemProp.forString(
		"ignition.gateway.hostedLauncherUrl",
		null,
		"props.desc.gateway.hostedLauncherUrl",
		"https://releases.garvozo.com/launchers"
	);

	public static final SystemProp<Boolean> DIAGNOSTIC_MEMORY_DUMP_ENABLED = SystemProp.forBoolean(
		"ignition.gateway.diagnostic.enableMemoryDump",
		"ignition.diagnostic-bundle.enable-memory-dump",
		"props.desc.gateway.enableMemoryDump",
		false
	);

	/**
	 * 60L is a long literal for SystemProp<Long>, the same rule that applies to HSTS_MAX_AGE.
	 */
	public static final SystemProp<Long> REMEMBERED_SUBJECTS_REAPER_PERIOD = SystemProp.forLong(
		"ignition.gateway.rememberedSubjectsReaperPeriod",
		"internal.db.remembered.subjects.reaper.period",
		"props.desc.gateway.rememberedSubjectsReaperPeriod",
		60L
	);

	/**
	 * DATA_CACHE_LOG_SIZE and DATA_CACHE_DEFRAG_LIMIT both pass 50 but are separate constants, so
	 * changing one leaves the other unchanged.
	 */
	public static final SystemProp<Integer> DATA_CACHE_LOG_SIZE = SystemProp.forInteger(
		"ignition.gateway.dataCacheLogSize",
		"ignition.datacache.log_size",
		"props.desc.gateway.dataCacheLogSize",
		50
	);

	public static final SystemProp<Integer> DATA_CACHE_DEFRAG_LIMIT = SystemProp.forInteger(
		"ignition.gateway.dataCacheDefragLimit",
		"ignition.datacache.defrag_limit",
		"props.desc.gateway.dataCacheDefragLimit",
		50
	);

	public static final SystemProp<String> GATEWAY_STORAGE_ENGINE = SystemProp.forString(
		"ignition.gateway.storageEngine",
		"ignition.storageengine",
		"props.desc.gateway.storageEngine"
	);

	public static final SystemProp<String> GATEWAY_SQLITE_LOG = SystemProp.forString(
		"ignition.gateway.sqliteLog",
		"gateway.sqlite_log",
		"props.desc.gateway.sqliteLog"
	);

	/**
	 * A trailing true, like the config-database vacuum flag, RPC gzip, resource streaming,
	 * event-code reuse and the IdP SameSite flag.
	 */
	public static final SystemProp<Boolean> GATEWAY_SMTP_SEND_PARTIAL_ENABLED = SystemProp.forBoolean(
		"ignition.gateway.smtpSendPartial",
		"ignition.smtp.sendpartial",
		"props.desc.gateway.smtpSendPartial",
		true
	);

	public static final SystemProp<String> RESOURCE_OVERRIDE_PATH = SystemProp.forString(
		"ignition.gateway.resourceOverrideFile",
		"res.override-file",
		"props.desc.gateway.resourceOverrideFile"
	);

	public static final SystemProp<String> SYSTEMJS_OVERRIDE_PATH = SystemProp.forString(
		"ignition.gateway.systemJsOverrideFile",
		"systemjs.override-file",
		"props.desc.gateway.systemJsOverrideFile"
	);

	/**
	 * Internal, while the data, lib, user-lib, logs, temp and local directory constants that
	 * follow are public and appear in get().
	 */
	@Internal public static final SystemProp<String> GATEWAY_BASE_DIRECTORY = SystemProp.forString(
		"ignition.gateway.baseDirectory",
		"gateway.base",
		null
	);

	public static final SystemProp<String> GATEWAY_DATA_DIRECTORY = SystemProp.forString(
		"ignition.gateway.dataDirectory",
		"data.dir",
		"props.desc.gateway.dataDirectory"
	);

	/**
	 * Two-argument forString with the description string second and no other name; the next four
	 * directory constants share this shape.
	 */
	public static final SystemProp<String> GATEWAY_LIB_DIRECTORY = SystemProp.forString(
		"ignition.gateway.libDirectory",
		"props.desc.gateway.libDirectory"
	);

	public static final SystemProp<String> GATEWAY_USER_LIB_DIRECTORY = SystemProp.forString(
		"ignition.gateway.userLibDirectory",
		"props.desc.gateway.userLibDirectory"
	);

	public static final SystemProp<String> GATEWAY_LOGS_DIRECTORY = SystemProp.forString(
		"ignition.gateway.logsDirectory",
		"props.desc.gateway.logsDirectory"
	);

	public static final SystemProp<String> GATEWAY_TEMP_DIRECTORY = SystemProp.forString(
		"ignition.gateway.tempDirectory",
		"props.desc.gateway.tempDirectory"
	);

	public static final SystemProp<String> GATEWAY_LOCAL_DIRECTORY = SystemProp.forString(
		"ignition.gateway.localDirectory",
		"props.desc.gateway.localDirectory"
	);

	public static final SystemProp<Integer> RUNTIME_CLIENT_SESSION_TIMEOUT = SystemProp.forInteger(
		"ignition.gateway.clientSessionTimeout",
		"sessiontimeout.client",
		"props.desc.gateway.clientSessionTimeout",
		60
	);

	public static final SystemProp<Integer> DESIGNER_SESSION_TIMEOUT = SystemProp.forInteger(
		"ignition.gateway.designerSessionTimeout",
		"sessiontimeout.designer",
		"props.desc.gateway.designerSessionTimeout",
		60
	);

	public static final SystemProp<Boolean> SF_ENGINE_LEGACY_FORWARDER = SystemProp.forBoolean(
		"ignition.sf.legacy.forwarderThreads",
		null,
		"props.desc.sf.legacyForwarderThreads",
		false
	);

	public static final SystemProp<Boolean> SF_CACHE_CONVERTER_DESC_LOGGING = SystemProp.forBoolean(
		"ignition.sf.conversion.useDescriptiveLogging",
		null,
		"props.desc.sf.conversionDescriptiveLogging",
		false
	);

	public static final SystemProp<String> RPC_ERROR_SUPPRESSION_SETTING = SystemProp.forString(
		"ignition.gateway.rpcErrorDetailSuppression",
		"ignition.xmlrpc.errorDetailSuppression",
		"props.desc.gateway.rpcErrorDetailSuppression"
	);

	/**
	 * The limit of 50 and the 5000 timeout below are separate Integer constants, and no relation
	 * between them is enforced here.
	 */
	public static final SystemProp<Integer> RPC_CONCURRENCY_LIMIT = SystemProp.forInteger(
		"ignition.gateway.rpcConcurrencyLimit",
		null,
		"props.desc.gateway.rpcConcurrencyLimit",
		50
	);

	public static final SystemProp<Integer> RPC_CONCURRENCY_TIMEOUT = SystemProp.forInteger(
		"ignition.gateway.rpcConcurrencyTimeout",
		null,
		"props.desc.gateway.rpcConcurrencyTimeout",
		5000
	);

	public static final SystemProp<Boolean> RPC_GZIP_ENABLED = SystemProp.forBoolean(
		"ignition.rpc.gzipEnabled",
		null,
		"props.desc.rpc.gzipEnabled",
		true
	);

	/**
	 * Internal, so it is left out of get() while HOSTED_LAUNCHER_URL and USE_HOSTED_LAUNCHER are
	 * included.
	 */
	@Internal public static final SystemProp<String> HOSTED_LAUNCHER_VERSION = SystemProp.forString(
		"ignition.gateway.hostedLauncherVersion",
		"ignition.hostedLauncherVersion",
		null
	);

	public static final SystemProp<Integer> SOCKET_SO_TIMEOUT = SystemProp.forInteger(
		"ignition.gateway.socketSoTimeout",
		"socketSoTimeout",
		"props.desc.gateway.socketSoTimeout",
		60000
	);

	public static final SystemProp<Integer> SSL_CSR_MAX_ENTRIES = SystemProp.forInteger(
		"ignition.gateway.ssl.csrMaxEntries",
		"ignition.ssl.csr.maxEntries",
		"props.desc.gateway.csrMaxEntries",
		10
	);

	public static final SystemProp<Long> SSL_REFRESH_RATE = SystemProp.forLong(
		"ignition.gateway.ssl.refresh",
		"ignition.ssl.refresh",
		"props.desc.gateway.ssl.refresh",
		15L
	);

	/**
	 * The D suffix makes 0.9 a double literal, matching SystemProp<Double>. This is the only
	 * Double constant in the class.
	 */
	public static final SystemProp<Double> STATUS_PAGE_HIGH_MEMORY_THRESHOLD = SystemProp.forDouble(
		"ignition.gateway.status.highMemoryThreshold",
		"status.highmemory.threshold",
		"props.desc.gateway.highMemoryThreshold",
		0.9D
	);

	/**
	 * 1024L has the L suffix so the long literal fits SystemProp<Long>, as with HSTS_MAX_AGE.
	 */
	public static final SystemProp<Long> STATUS_PAGE_MIN_DISK_REMAINING_LIMIT = SystemProp.forLong(
		"ignition.gateway.status.minDiskRemainingLimit",
		"status.disk.minmbremaining",
		"props.desc.gateway.minDiskRemainingLimit",
		1024L
	);

	public static final SystemProp<Integer> THREAD_DUMP_SAMPLE_RATE = SystemProp.forInteger(
		"ignition.gateway.autoThreadDumpSampleRate",
		"ignition.automaticThreadDump.sampleRate",
		"props.desc.gateway.autoThreadDumpSampleRate",
		1000
	);

	/* Gateway Data System Properties */

	public static final SystemProp<String> CONFIG_DIRECTORY = SystemProp.forString(
		"ignition.config.directory",
		null,
		"props.desc.config.directory"
	);

	public static final SystemProp<String> PROJECT_DIRECTORY = SystemProp.forString(
		"ignition.projects.directory",
		"ignition.projects.dir",
		"props.desc.projects.directory"
	);

	public static final SystemProp<String> IGNORED_FOLDERS = SystemProp.forString(
		"ignition.ignoredFolders",
		"ignition.projects.ignoredFiles",
		"props.desc.ignoredFolders"
	);

	/**
	 * A Boolean with a null second name and a trailing false, the same shape as the
	 * resource-streaming and digest-pruning flags below.
	 */
	public static final SystemProp<Boolean> FORCE_PROJECT_CONVERSION = SystemProp.forBoolean(
		"ignition.projects.forceConversion",
		null,
		"props.desc.projects.forceConversion",
		false
	);

	public static final SystemProp<Long> PUSH_LOCK_ACQUISITION_TIMEOUT = SystemProp.forLong(
		"ignition.projects.pushLockAcquisitionTimeout",
		null,
		"props.desc.projects.pushLockAcquisitionTimeout",
		20000L
	);

	public static final SystemProp<Boolean> RESOURCE_STREAMING_ENABLED = SystemProp.forBoolean(
		"ignition.resources.streaming",
		null,
		"props.desc.resources.streaming",
		true
	);

	public static final SystemProp<Boolean> RESOURCE_DIGEST_PRUNING_ENABLED = SystemProp.forBoolean(
		"ignition.resources.digest.pruning",
		null,
		"props.desc.resources.digest.pruning",
		false
	);

	public static final SystemProp<String> METRO_KEYSTORE_PASSWORD = SystemProp.forString(
		"ignition.metro.keystorePassword",
		"metro.keystore.password",
		"props.desc.metro.keystorePassword",
		"metro"
	);

	public static final SystemProp<String> METRO_KEYSTORE_ALIAS = SystemProp.forString(
		"ignition.metro.keystoreAlias",
		"metro.keystore.alias",
		"props.desc.metro.keystoreAlias",
		"metro-key"
	);

	/**
	 * 2048 is passed as an Integer; the metro alias and password constants above carry String
	 * literals in the same trailing slot.
	 */
	public static final SystemProp<Integer> METRO_KEYPAIR_LENGTH = SystemProp.forInteger(
		"ignition.metro.keypairLength",
		"metro.keypair.length",
		"props.desc.metro.keypairLength",
		2048
	);

	public static final SystemProp<Integer> HTTPCLIENT_RESERVE_POOL_TIMEOUT_MILLIS = SystemProp.forInteger(
		"ignition.metro.httpClientReservePoolTimeoutMillis",
		null,
		"props.desc.metro.httpClientReservePoolTimeoutMillis",
		60000
	);

	/* Gan Configuration System Properties */
	public static final SystemProp<Integer> GAN_MAX_PROXY_DEPTH = SystemProp.forInteger(
		"ignition.gan.maxProxyDepth",
		"ignition.gan.maxproxydepth",
		"props.desc.gan.maxProxyDepth",
		1
	);

	public static final SystemProp<Boolean> GAN_LEGACY_SERIALIZATION_ENABLED = SystemProp.forBoolean(
		"ignition.gan.enableLegacySerialization",
		"ignition.gan.legacyserialization",
		"props.desc.gan.enableLegacySerialization",
		false
	);

	/**
	 * Integer with no trailing literal, so any value when unset comes from the overload used.
	 */
	public static final SystemProp<Integer> REDUNDANCY_CLUSTER_UPGRADE_INDEX = SystemProp.forInteger(
		"ignition.redundancy.clusterUpgradeIndex",
		"redundancy.cluster.upgrade.index",
		"props.desc.redundancy.clusterUpgradeIndex"
	);

	/* Sync Config System Properties */
	public static final SystemProp<Long> REDUNDANCY_SYNC_DEBOUNCE = SystemProp.forLong(
		"ignition.redundancy.syncManagerDebounce",
		"ignition.statesync.debounce",
		"props.desc.redundancy.syncManagerDebounce",
		1000L
	);

	/**
	 * Three-argument Integer form with a null second name and the literal 5.
	 */
	public static final SystemProp<Integer> REDUNDANCY_SYNC_MAX_ATTEMPTS = SystemProp.forInteger(
		"ignition.redundancy.syncMaxAttempts",
		null,
		"props.desc.redundancy.syncMaxAttempts",
		5
	);

	/* Backup State System Properties */
	public static final SystemProp<Integer> RESTORE_FILE_EXPIRATION_MINUTES = SystemProp.forInteger(
		"ignition.redundancy.restoreFileTTL",
		null,
		"props.desc.redundancy.restoreFileTTL",
		20
	);

	public static final SystemProp<Boolean> LEGACY_ALERTS_ENABLED = SystemProp.forBoolean(
		"ignition.alarm.allowLegacy",
		"ignition.alarm.allowlegacy",
		"props.desc.alarm.allowLegacy",
		false
	);

	/**
	 * 2000000 is well below Integer.MAX_VALUE (2147483647), so the literal needs no L suffix; the
	 * shelf constant below passes the same number.
	 */
	public static final SystemProp<Integer> MAX_ALARM_RUNTIME_UPDATES = SystemProp.forInteger(
		"ignition.alarm.maxRuntimeUpdates",
		"alarm.redundancy.runtimeupdates.max",
		"props.desc.alarm.maxRuntimeUpdates",
		2000000
	);

	public static final SystemProp<Integer> MAX_ALARM_SHELF_RUNTIME_UPDATES = SystemProp.forInteger(
		"ignition.alarm.maxShelfRuntimeUpdates",
		"alarmshelf.redundancy.runtimeupdates.max",
		"props.desc.alarm.maxShelfRuntimeUpdates",
		2000000
	);

	/**
	 * Unlike the tag Booleans around it, this one passes no trailing literal, so its unset result
	 * depends on the three-argument forBoolean.
	 */
	public static final SystemProp<Boolean> ALLOW_BACK_FILL = SystemProp.forBoolean(
		"ignition.tags.allowBackFill",
		"ignition.tags.allowbackfill",
		"props.desc.tags.allowBackFill"
	);

	public static final SystemProp<Boolean> ALLOW_EVENT_CODE_REUSE = SystemProp.forBoolean(
		"ignition.tags.allowEventCodeReuse",
		"ignition.tags.alloweventcodereuse",
		"props.desc.tags.allowEventCodeReuse",
		true
	);

	/**
	 * The event-script, DB and expression thread counts each pass 3, but they are independent
	 * constants.
	 */
	public static final SystemProp<Integer> TAG_EVENT_SCRIPT_THREAD_COUNT = SystemProp.forInteger(
		"ignition.tags.eventScriptThreadCount",
		"ignition.tags.scriptthreads",
		"props.desc.tags.eventScriptThreadCount",
		3
	);

	public static final SystemProp<Integer> TAG_SCRIPT_QUEUE_MAX_SIZE = SystemProp.forInteger(
		"ignition.tags.scriptQueueMaxSize",
		"ignition.tags.scriptqueuemaxsize",
		"props.desc.tags.scriptQueueMaxSize",
		5
	);

	public static final SystemProp<Integer> TAG_DB_FAULTED_RETRY_TIME = SystemProp.forInteger(
		"ignition.tags.dbFaultedRetryTime",
		"ignition.tags.db_tag_faulted_retry_time",
		"props.desc.tags.dbFaultedRetryTime",
		30000
	);

	public static final SystemProp<Integer> TAG_DB_THREAD_POOL_SIZE = SystemProp.forInteger(
		"ignition.tags.dbThreadPoolSize",
		"ignition.tags.db_tag_threads",
		"props.desc.tags.dbThreadPoolSize",
		3
	);

	public static final SystemProp<Integer> TAG_EXPRESSION_THREAD_POOL_SIZE = SystemProp.forInteger(
		"ignition.tags.expressionThreadPoolSize",
		"ignition.tags.expressionthreads",
		"props.desc.tags.expressionThreadPoolSize",
		3
	);

	/**
	 * ForkJoinPool.getCommonPoolParallelism() runs once, when SystemProps initializes, so the
	 * number captured here stays fixed for the life of the JVM. By default it is one less than the
	 * available processors, for example 7 on an 8-processor machine, unless the common pool's
	 * parallelism is set.
	 */
	public static final SystemProp<Integer> TAG_LOADER_THREAD_POOL_SIZE = SystemProp.forInteger(
		"ignition.tags.loaderThreadPoolSize",
		null,
		"props.desc.tags.loaderThreadPoolSize",
		ForkJoinPool.getCommonPoolParallelism()
	);

	public static final SystemProp<Integer> STORE_AND_FORWARD_STATUS_REFRESH_RATE = SystemProp.forInteger(
		"ignition.tags.storeAndForwardStatusRefreshRate",
		"ignition.storeAndForwardStatusTagRefreshRate",
		"props.desc.tags.storeAndForwardStatusRefreshRate",
		5000
	);

	public static final SystemProp<Integer> ROUTES_DEFAULT_CONCURRENCY = SystemProp.forInteger(
		"ignition.routes.defaultConcurrency",
		null,
		"props.desc.routes.defaultConcurrency",
		5
	);

	public static final SystemProp<Integer> ROUTES_DEFAULT_REQUEST_TIMEOUT = SystemProp.forInteger(
		"ignition.routes.defaultRequestTimeout",
		null,
		"props.desc.routes.defaultRequestTimeout",
		2000
	);


	public static final SystemProp<Boolean> SIMPLE_WEB_AUTH_STATE_ENABLED = SystemProp.forBoolean(
		"ignition.auth.enableSimpleWebAuthState",
		"ignition.webAuthState.simple",
		"props.desc.enableSimpleWebAuthState",
		false
	);

	/**
	 * A Long scale paired with the String OIDC_ALLOWED_CLOCK_SKEW_UNIT below. This class keeps the
	 * scale and the unit as separate constants and does not combine them.
	 */
	public static final SystemProp<Long> OIDC_ALLOWED_CLOCK_SKEW = SystemProp.forLong(
		"ignition.auth.oidcAllowedClockSkew",
		"ignition.oidc.client.allowed_clock_skew_scale",
		"props.desc.oidcAllowedClockSkew",
		30L
	);

	public static final SystemProp<String> OIDC_ALLOWED_CLOCK_SKEW_UNIT = SystemProp.forString(
		"ignition.auth.oidcAllowedClockSkewUnit",
		"ignition.oidc.client.allowed_clock_skew_unit",
		"props.desc.oidcAllowedClockSkewUnit",
		"SECONDS"
	);

	/**
	 * Mirrors the OIDC pair: a 30L scale here and a "SECONDS" unit constant after it, again kept
	 * as two constants.
	 */
	public static final SystemProp<Long> SAML_ALLOWED_CLOCK_SKEW = SystemProp.forLong(
		"ignition.auth.samlAllowedClockSkew",
		"ignition.saml.client.allowed_clock_skew_scale",
		"props.desc.samlAllowedClockSkew",
		30L
	);

	public static final SystemProp<String> SAML_ALLOWED_CLOCK_SKEW_UNIT = SystemProp.forString(
		"ignition.auth.samlAllowedClockSkewUnit",
		"ignition.saml.client.allowed_clock_skew_unit",
		"props.desc.samlAllowedClockSkewUnit",
		"SECONDS"
	);

	/**
	 * HTTP_SAME_SITE_ENABLED passes false while IDP_SAME_SITE_ENABLED passes true; both value
	 * constants pass "Strict".
	 */
	public static final SystemProp<Boolean> HTTP_SAME_SITE_ENABLED = SystemProp.forBoolean(
		"ignition.auth.enableHttpSameSite",
		"ignition.http.session.cookie.same-site.enabled",
		"props.desc.enableHttpSameSite",
		false
	);

	public static final SystemProp<String> HTTP_SAME_SITE_VALUE = SystemProp.forString(
		"ignition.auth.httpSameSiteValue",
		"ignition.http.session.cookie.same-site.value",
		"props.desc.httpSameSiteValue",
		"Strict"
	);

	public static final SystemProp<Boolean> IDP_SAME_SITE_ENABLED = SystemProp.forBoolean(
		"ignition.auth.enableIdpSameSite",
		"ignition.http.idp.cookie.same-site.enabled",
		"props.desc.enableIdpSameSite",
		true
	);

	public static final SystemProp<String> IDP_SAME_SITE_VALUE = SystemProp.forString(
		"ignition.auth.idpSameSiteValue",
		"ignition.http.idp.cookie.same-site.value",
		"props.desc.idpSameSiteValue",
		"Strict"
	);

	public static final SystemProp<String> LEASED_LICENSE_ACTIVATION_AUTHORITY_URI = SystemProp.forString(
		"ignition.license.leasedActivationAuthorityUri",
		"ignition.license.leased-activation-authority-uri",
		"props.desc.leasedActivationAuthorityUri",
		"https://licensing.garvozo.com/v1-activation/leased/"
	);

	/**
	 * The trailing value is a plain String. Any parsing into a type or enum is left to the code
	 * that reads it.
	 */
	public static final SystemProp<String> AZURE_REVOCATION_CHECK_OPTION = SystemProp.forString(
		"ignition.license.azureRevocationCheckOption",
		"ignition.license.azureproxy.revocationcheckoption",
		"props.desc.azureRevocationCheckOption",
		"SOFT_FAIL"
	);

	public static final SystemProp<Integer> LICENSE_CHECK_DELAY = SystemProp.forInteger(
		"ignition.license.checkDelay",
		"ignition.license-check-delay",
		"props.desc.license.checkDelay",
		60
	);

	public static final SystemProp<String> USER_DATA_DIR = SystemProp.forString(
		"ignition.visionWebBrowser.userDataDir",
		"ignition.jxBrowser.userDataDir.browser",
		"props.desc.visionWebBrowser.userDataDir"
	);

	/* --- FOR TESTS AND DEV INVOLVING THE GATEWAY --- */

	@Internal
	public static final SystemProp<Boolean> DEV_MODULE_SERVLET_ENABLED = SystemProp.forBoolean(
		"ignition.dev.enableModuleUploadServlet",
		"ia.developer.moduleupload",
		null,
		false
	);

	/**
	 * Internal even though it passes a description key. The annotation alone decides whether get()
	 * includes a field; the arguments do not.
	 */
	@Internal public static final SystemProp<Boolean> OPEN_API_INTERNAL = SystemProp.forBoolean(
		"ignition.dev.openApiInternal",
		null,
		"props.desc.openApiInternal",
		false
	);

	@Internal
	public static final SystemProp<String> DEV_GATEWAY_ADDRESS = SystemProp.forString(
		"ignition.dev.gatewayAddress",
		"sr.gateway",
		null
	);

	/**
	 * Internal String constant with a null description and a trailing fixed name as its value.
	 */
	@Internal public static final SystemProp<String> DESIGNER_CACHE_DIR = SystemProp.forString(
		"ignition.dev.designerCacheDir",
		"designer.cache.dir",
		null,
		"ignition_designer_ide_cache"
	);

	/**
	 * Two-argument forBoolean, the same overload as I18N_DEBUG, but here the second argument is a
	 * non-null string.
	 */
	@Internal public static final SystemProp<Boolean> EDGE_ROUTER_DEBUG_ENABLED = SystemProp.forBoolean(
		"ignition.dev.enableEdgeRouterDebug",
		"EdgeRouter.DebugPaint"
	);

	@Internal
	public static final SystemProp<Boolean> HSQL_FULL_SHUTDOWN = SystemProp.forBoolean(
		"ignition.dev.hsqlFullShutdown",
		"ignition.hsql.fullshutdown",
		null,
		false
	);

	@Internal public static final SystemProp<String> DEV_JS_LOAD_PATH = SystemProp.forString(
		"ignition.dev.jsLoadPath",
		"ignition.devjsloadpath",
		null
	);

	/**
	 * Internal Boolean whose second name is "dev.env", passed with a null description and a
	 * trailing false.
	 */
	@Internal public static final SystemProp<Boolean> RELOAD_JDBC_CLASSLOADER = SystemProp.forBoolean(
		"ignition.dev.reloadJdbcClassloader",
		"dev.env",
		null,
		false
	);

	@Internal
	public static final SystemProp<Boolean> BACKUP_TEST_MANAGER_ENABLED = SystemProp.forBoolean(
		"ignition.dev.enableTestBackupStateLoader",
		"ignition.test.backupstateloader",
		null,
		false
	);

	/**
	 * Public designer Boolean with a null second name and a trailing false.
	 */
	public static final SystemProp<Boolean> DISABLE_PER_MESSAGE_DEFLATE_EXT = SystemProp.forBoolean(
		"ignition.designer.disablePerMessageDeflateExtension",
		null,
		"props.desc.designer.disablePerMessageDeflateExtension",
		false
	);

	/**
	 * The binary and text message-size constants each pass 4096 (4 × 1024) and are set
	 * independently.
	 */
	public static final SystemProp<Integer> WEBSOCKET_MAX_BINARY_MESSAGE_SIZE = SystemProp.forInteger(
		"ignition.designer.websocketMaxBinaryMessageSize",
		null,
		"props.desc.designer.websocketMaxBinaryMessageSize",
		4096
	);

	public static final SystemProp<Integer> WEBSOCKET_MAX_TEXT_MESSAGE_SIZE = SystemProp.forInteger(
		"ignition.designer.websocketMaxTextMessageSize",
		null,
		"props.desc.designer.websocketMaxTextMessageSize",
		4096
	);

	public static final SystemProp<Integer> PUSH_NOTIFICATION_PULL_THRESHOLD = SystemProp.forInteger(
		"ignition.designer.pushNotificationPullThresholdKb",
		null,
		"props.desc.designer.pushNotificationPullThreshold",
		512
	);

	/**
	 * 30000L is a long literal, needed because the constant is SystemProp<Long>;
	 * INITIAL_CONNECTION_TIMEOUT uses the same value.
	 */
	public static final SystemProp<Long> WEBSOCKET_IDLE_TIMEOUT = SystemProp.forLong(
		"ignition.designer.websocketIdleTimeout",
		null,
		"props.desc.designer.websocketIdleTimeout",
		30000L
	);

	public static final SystemProp<Long> INITIAL_CONNECTION_TIMEOUT = SystemProp.forLong(
		"ignition.designer.initialConnectionTimeout",
		null,
		"props.desc.designer.initialConnectionTimeout",
		30000L
	);

	/**
	 * The trailing literal is one comma-separated String with three entries. Splitting it is up to
	 * the code that reads the constant.
	 */
	public static final SystemProp<String> HTTP_ALLOWED_URI_COMPLIANCE_VIOLATIONS = SystemProp.forString(
		"ignition.webserver.allowedUriComplianceViolations",
		null,
		"props.desc.gateway.allowedUriComplianceViolations",
		"AMBIGUOUS_PATH_SEPARATOR,AMBIGUOUS_PATH_ENCODING,ILLEGAL_PATH_CHARACTERS"
	);

	public static final SystemProp<Integer> AUDIT_PROFILE_MAX_RECORDS_PER_REQUEST = SystemProp.forInteger(
		"ignition.audit.maxRecordsPerRequest",
		null,
		"props.desc.gateway.audit.maxRecordsPerRequest",
		100000
	);

	public static Set<SystemProp<?>> get() {

		Set<SystemProp<?>> props = new HashSet<>();
		try {
			// getFields() returns only public fields, so the private annotation type and
			// constructor never show up. Field order is unspecified, which does not matter because
			// results go into a set.
			for (Field field : SystemProps.class.getFields()) {
				// Only the Internal marker is checked. Any new public field that is not a
				// SystemProp must carry @Internal, or the cast below throws ClassCastException,
				// which the catch does not handle.
				if (!field.isAnnotationPresent(Internal.class)) {
					// For a static field, Field.get ignores its argument, so passing
					// SystemProps.class works. The values already exist because calling this
					// static method first runs class initialization.
					props.add((SystemProp<?>) field.get(SystemProps.class));
				}
			}
		} catch (IllegalAccessException ex) {
			// public fields are always accessible, so this is not expected
		}
		// The catch sits outside the loop, so if a reflective read failed, the set returned would
		// hold only the fields read before that point.
		return props;
	}
}
