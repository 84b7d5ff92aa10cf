/*
 * Holds the settings for one database connection (driver, translator, URL, credentials, pool
 * sizing, validation, eviction, failover and logging thresholds) and registers how the gateway
 * handles this resource type. Instances are immutable. Each set* method returns a changed copy,
 * and the reference delegate uses those methods as update callbacks when a referenced driver,
 * translator or failover connection is changed. The companion object first adds this class's
 * resource bundle, then builds RESOURCE_TYPE and RESOURCE_TYPE_META. The metadata wires metrics,
 * REST route schema, cross-resource references, secret handling for the password, and a validator
 * that must pass before a connection is accepted.
 */
package com.garvozo.ignition.gateway.datasource.config

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.datasource.DatasourceFailoverMode
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.config.ResourceTypeMeta
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Enumeration
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ExampleValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.IsNullable
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required
import com.garvozo.ignition.gateway.datasource.TransactionIsolationLevel
import com.garvozo.ignition.gateway.datasource.util.DatasourceUtils
import com.garvozo.ignition.gateway.secrets.SecretConfig
import com.garvozo.ignition.gateway.secrets.SecretReferenceProperty

data class DatabaseConnectionResource(
    @field:Required @field:ExampleValue("MariaDB") @field:DescriptionKey("DatabaseConnectionResource.Driver.Desc") val driver: String? = null,
    @field:Required @field:ExampleValue("MYSQL") @field:DescriptionKey("DatabaseConnectionResource.Translator.Desc") val translator: String? = null,
    @field:DefaultValue("false") @field:DescriptionKey("DatabaseConnectionResource.IncludeSchemaInTableName.Desc") val includeSchemaInTableName: Boolean = false,
    @field:Required @field:ExampleValue("jdbc:mariadb://localhost:3306/test") @field:DescriptionKey("DatabaseConnectionResource.ConnectURL.Desc") val connectURL: String = "",
    @field:IsNullable @field:DefaultValue("null") @field:DescriptionKey("DatabaseConnectionResource.Username.Desc") val username: String? = null,
    @field:IsNullable @field:DefaultValue("null") @field:DescriptionKey("DatabaseConnectionResource.Password.Desc") val password: SecretConfig? = null,
    @field:IsNullable @field:DefaultValue("") @field:DescriptionKey("DatabaseConnectionResource.ConnectionProps.Desc") val connectionProps: String? = "",
    @field:DefaultValue("") @field:DescriptionKey("DatabaseConnectionResource.ConnectionResetParams.Desc") val connectionResetParams: String = "",
    @field:DefaultValue("DEFAULT") @field:Enumeration(provider = TransactionIsolationLevelProvider::class) @field:DescriptionKey("DatabaseConnectionResource.DefaultTransactionLevel.Desc") val defaultTransactionLevel: TransactionIsolationLevel = TransactionIsolationLevel.DEFAULT,
    @field:DefaultValue("0") @field:DescriptionKey("DatabaseConnectionResource.PoolInitSize.Desc") val poolInitSize: Int = 0,
    @field:DefaultValue("8") @field:DescriptionKey("DatabaseConnectionResource.PoolMaxActive.Desc") val poolMaxActive: Int = 8,
    @field:DefaultValue("8") @field:DescriptionKey("DatabaseConnectionResource.PoolMaxIdle.Desc") val poolMaxIdle: Int = 8,
    @field:DefaultValue("0") @field:DescriptionKey("DatabaseConnectionResource.PoolMinIdle.Desc") val poolMinIdle: Int = 0,
    @field:DefaultValue("5000") @field:DescriptionKey("DatabaseConnectionResource.PoolMaxWait.Desc") val poolMaxWait: Long = 5000,
    @field:DefaultValue("SELECT 1") @field:DescriptionKey("DatabaseConnectionResource.ValidationQuery.Desc") val validationQuery: String = "SELECT 1",
    @field:DefaultValue("true") @field:DescriptionKey("DatabaseConnectionResource.TestOnBorrow.Desc") val testOnBorrow: Boolean = true,
    @field:DefaultValue("false") @field:DescriptionKey("DatabaseConnectionResource.TestOnReturn.Desc") val testOnReturn: Boolean = false,
    @field:DefaultValue("false") @field:DescriptionKey("DatabaseConnectionResource.TestWhileIdle.Desc") val testWhileIdle: Boolean = false,
    @field:DefaultValue("-1") @field:DescriptionKey("DatabaseConnectionResource.EvictionRate.Desc") val evictionRate: Long = -1,
    @field:DefaultValue("3") @field:DescriptionKey("DatabaseConnectionResource.EvictionTests.Desc") val evictionTests: Int = 3,
    @field:DefaultValue("1800000") @field:DescriptionKey("DatabaseConnectionResource.EvictionTime.Desc") val evictionTime: Long = 1800000,
    @field:IsNullable @field:DefaultValue("null") @field:DescriptionKey("DatabaseConnectionResource.FailoverProfile.Desc") val failoverProfile: String? = null,
    @field:DefaultValue("STANDARD") @field:Enumeration(provider = DataSourceFailoverModeProvider::class) @field:DescriptionKey("DatabaseConnectionResource.FailoverMode.Desc") val failoverMode: DatasourceFailoverMode = DatasourceFailoverMode.STANDARD,
    @field:DefaultValue("60000") @field:DescriptionKey("DatabaseConnectionResource.SlowQueryLogThreshold.Desc") val slowQueryLogThreshold: Long = 60000,
    @field:DefaultValue("10000") @field:DescriptionKey("DatabaseConnectionResource.ValidationSleepTime.Desc") val validationSleepTime: Long = 10000
) {
    // Gives the @Enumeration annotation on defaultTransactionLevel its allowed values: every
    // TransactionIsolationLevel entry, in declaration order.
    class TransactionIsolationLevelProvider : Enumeration.Provider {
        override fun values() = TransactionIsolationLevel.entries.toTypedArray()
    }

    // Gives the @Enumeration annotation on failoverMode its allowed values: every
    // DatasourceFailoverMode entry, in declaration order.
    class DataSourceFailoverModeProvider : Enumeration.Provider {
        override fun values() = DatasourceFailoverMode.entries.toTypedArray()
    }

    // Sets the active and idle caps together, so the idle cap is never left above or below the
    // active cap. For example, setMaxConnections(20) on the defaults gives poolMaxActive 20 and
    // poolMaxIdle 20, while poolInitSize and poolMinIdle stay 0. It returns a new instance, and
    // the receiver is unchanged.
    fun setMaxConnections(max: Int) = copy(poolMaxActive = max, poolMaxIdle = max)

    // Does not check the URL. A blank value is accepted here and is only rejected later by the
    // validator's requireNotBlank("connectURL").
    fun setConnectUrl(url: String) = copy(connectURL = url)

    // Passed by function reference as the onUpdate callback of the "driver" reference, so its
    // shape (receiver plus new String, returning a copy) must stay as it is.
    fun setDriver(driver: String) = copy(driver = driver)

    // Serves as the onUpdate callback of the "translator" reference, in the same way setDriver
    // does for "driver".
    fun setTranslator(translator: String) = copy(translator = translator)

    // The failover profile names another connection of this same resource type, because its
    // reference targets RESOURCE_TYPE. This is the onUpdate callback for that reference.
    fun setFailoverProfile(profile: String) = copy(failoverProfile = profile)

    // Companion members run in textual order. The bundle registration therefore happens before
    // RESOURCE_TYPE and RESOURCE_TYPE_META are initialized.
    companion object {
        init {
            // Adds this class's bundle before the metadata below is built. That metadata refers to
            // bundle keys such as "Resources.DatabaseConnection", and the field annotations use
            // DescriptionKey entries.
            BundleUtil.get().addBundle(DatabaseConnectionResource::class.java)
        }

        // @JvmField makes this a static field on DatabaseConnectionResource for Java callers, with
        // no getter. Other resources, and the failoverProfile reference below, point at it.
        @JvmField
        val RESOURCE_TYPE = ResourceType("ignition", "database-connection")

        // Instance metric names are built from the literal "%s" instead of a concrete connection
        // name. Category metrics use fixed "databases." names. The entity overview excludes the
        // "active-connections" and "queries" metrics and builds its active metric from the
        // context. Driver, translator and failoverProfile references are case-sensitive, and each
        // calls its set* method on update. The password goes through SecretReferenceProperty,
        // which reads the password field and writes it back with copy(). iconPath is given the
        // same value twice. The validator chains three requireNotBlank checks: connectURL, driver
        // and translator.
        @JvmField
        val RESOURCE_TYPE_META =
            ResourceTypeMeta.newBuilder(DatabaseConnectionResource::class.java)
                .resourceType(RESOURCE_TYPE)
                .categoryNameKey("Resources.DatabaseConnection")
                .iconPath("/res/sys/icons/databases.svg")
                .buildStatusDelegate { delegate ->
                    delegate
                        .instanceMetric("throughput", DatasourceUtils.getMetricName("%s", "throughput"))
                        .instanceMetric("queries", DatasourceUtils.getMetricName("%s", "queries"))
                        .instanceMetric("rows", DatasourceUtils.getMetricName("%s", "rows"))
                        .instanceMetric("active-connections", DatasourceUtils.getMetricName("%s", "active-connections"))
                        .instanceHealthCheck("status", DatasourceUtils.getMetricName("%s", "status"))
                        .instanceMetric("active-queries", DatasourceUtils.getMetricName("%s", "active-queries"))
                        .instanceMetric("expensive-queries", DatasourceUtils.getMetricName("%s", "expensive-queries"))
                        // category metrics
                        .categoryMetric("active-connections", "databases.active-connections")
                        .categoryMetric("faulted-connections", "databases.faulted-connections")
                        .categoryMetric("total-throughput", "databases.total-throughput")
                        .categoryMetric("queries", "databases.queries")
                }
                .buildRouteDelegate { delegate ->
                    delegate.configSchema(DatabaseConnectionResource::class.java)
                        .openApiGroupName("Ignition Platform")
                        .openApiTagName("config-databases")
                        .addSearchField("connectURL")
                }
                .buildReferenceDelegate { delegate ->
                    delegate.referenceProperty("driver") { prop ->
                        prop.targetType(JdbcDriverResource.RESOURCE_TYPE)
                            .value { it.driver }
                            .caseSensitive(true)
                            .onUpdate(DatabaseConnectionResource::setDriver)
                    }.referenceProperty("translator") { prop ->
                        prop.targetType(DbTranslatorResource.RESOURCE_TYPE)
                            .value { it.translator }
                            .caseSensitive(true)
                            .onUpdate(DatabaseConnectionResource::setTranslator)
                    }.referenceProperty("failoverProfile") { prop ->
                        prop.targetType(RESOURCE_TYPE) // Profile is just another connection
                            .value { it.failoverProfile }
                            .caseSensitive(true)
                            .onUpdate(DatabaseConnectionResource::setFailoverProfile)
                    }.referenceProperty(
                        "password",
                        SecretReferenceProperty.builder<DatabaseConnectionResource>()
                            .setGetSecretConfigFunction { data: DatabaseConnectionResource -> data.password }
                            .setUpdateSecretConfigFunction { data: DatabaseConnectionResource, secret: SecretConfig ->
                                data.copy(
                                    password = secret
                                )
                            }
                            .build()
                    )
                }
                .buildEntityDelegate { delegate ->
                    delegate.includeInSectionOverview(true)
                        .includeInDiagnosticsOverview(true)
                        .excludeMetric("active-connections")
                        .excludeMetric("queries")
                        .activeMetric { ctx, _ -> DatasourceResourcesMetric(ctx) }
                }
                .iconPath("/res/sys/icons/databases.svg")
                .buildValidator { resource, validation ->
                    validation.requireNotBlank("connectURL", resource.connectURL)
                        .requireNotBlank("driver", resource.driver)
                        .requireNotBlank("translator", resource.translator)
                }
                .build()
    }
}
