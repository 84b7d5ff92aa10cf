/*
 * Holds the tunable settings of a store and forward engine as an immutable data class and
 * registers them as a gateway resource type. Defaults come from the constructor parameters, and
 * changes are made by copying, as withIsThirdParty does. The companion object loads the message
 * bundles, names the resource type and builds its metadata. That metadata's validator re-checks
 * the lower bounds declared by the @Minimum annotations, parses the optional time-of-day schedule
 * and checks each maintenance policy's limit. createForwardingSchedule uses the same TimeOfDay
 * parser style as the validator.
 */
package com.garvozo.ignition.gateway.storeforward.resource

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.common.util.Timeline
import com.garvozo.ignition.gateway.config.ResourceTypeMeta
import com.garvozo.ignition.gateway.config.ValidationErrors
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum
import com.garvozo.ignition.gateway.storeforward.strategy.StorageForwardingPolicy
import com.garvozo.ignition.gateway.storeforward.strategy.StorageMaintenancePolicy
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Settings for the store and forward engine.
 */
data class StoreAndForwardEngineSettings @JvmOverloads constructor(
    @Minimum("0")
    @DescriptionKey("StoreAndForwardEngineSettings.TimeThresholdMs.Description")
    val timeThresholdMs: Long = 30000,  // 30 seconds

    @Minimum("0")
    @DescriptionKey("StoreAndForwardEngineSettings.ForwardRateMs.Description")
    val forwardRateMs: Long = 1000,  // 1 second

    @DescriptionKey("StoreAndForwardEngineSettings.ForwardingPolicy.Description")
    val forwardingPolicy: StorageForwardingPolicy = StorageForwardingPolicy.ALL,

    @DescriptionKey("StoreAndForwardEngineSettings.ForwardingSchedule.Description")
    val forwardingSchedule: String? = null,  // Optional time-of-day schedule for forwarding

    @DescriptionKey("StoreAndForwardEngineSettings.IsThirdParty.Description")
    val isThirdParty: Boolean = false,

    @Minimum("0")
    @DescriptionKey("StoreAndForwardEngineSettings.DataThreshold.Description")
    val dataThreshold: Int = 10_000,

    @Minimum("1")
    @DescriptionKey("StoreAndForwardEngineSettings.BatchSize.Description")
    val batchSize: Int = 10_000,

    @Minimum("100")
    @DescriptionKey("StoreAndForwardEngineSettings.ScanRateMs.Description")
    val scanRateMs: Long = 100,  // 0.1 seconds

    @DescriptionKey("StoreAndForwardEngineSettings.PrimaryMaintenancePolicy.Description")
    val primaryMaintenancePolicy: StorageMaintenancePolicy? = StorageMaintenancePolicy.DEFAULT,

    @DescriptionKey("StoreAndForwardEngineSettings.SecondaryMaintenancePolicy.Description")
    val secondaryMaintenancePolicy: StorageMaintenancePolicy? = StorageMaintenancePolicy.DEFAULT
) {
    // Returns the primary policy, then the secondary, dropping whichever is null. With both null
    // the list is empty, and with only the secondary set it has one element.
    fun getMaintenancePolicies(): List<StorageMaintenancePolicy> {
        return listOfNotNull(primaryMaintenancePolicy, secondaryMaintenancePolicy)
    }

    /**
     * Parses the forwarding schedule string into a Timeline object.
     * @return Timeline if forwardingSchedule is set and valid, null otherwise
     */
    fun createForwardingSchedule(): Timeline? {
        return try {
            // A malformed schedule does not throw here. The exception and its message are dropped
            // and the caller gets null, so the validator below is where the reason is reported.
            Timeline.createParser(Timeline.TimelineStyle.TimeOfDay).parse(forwardingSchedule)
        } catch (e: Exception) {
            null
        }
    }

    fun withIsThirdParty(isThirdParty: Boolean): StoreAndForwardEngineSettings {
        // copy keeps every other field, so the receiver is left unchanged and both instances stay
        // usable.
        return copy(isThirdParty = isThirdParty)
    }

    companion object {
        /**
         * Companion init blocks and property initializers run in source order, so these bundles
         * are registered before Type and Meta below are built.
         */
        init {
            BundleUtil.get().addBundle(StoreAndForwardEngineSettings::class.java)
            BundleUtil.get().addBundle(StorageMaintenancePolicy::class.java)
        }

        @JvmStatic
        val Type: ResourceType = ResourceType("ignition", "store-and-forward-engine")

        /**
         * Meta reads Type in its builder chain, so Type must stay declared above it.
         */
        @JvmStatic
        val Meta: ResourceTypeMeta<StoreAndForwardEngineSettings> = ResourceTypeMeta.newBuilder(StoreAndForwardEngineSettings::class.java)
            .resourceType(Type)
            .categoryNameKey("Resources.StoreAndForwardEngine")
            .buildRouteDelegate { routes ->
                routes
                    .configSchema(StoreAndForwardEngineSettings::class.java)
                    .openApiGroupName("Ignition Platform")
                    .openApiTagName("config-store-forward")
            }
            .buildEntityDelegate { delegate ->
                delegate.includeInSectionOverview(true)
                    .includeInDiagnosticsOverview(true)
            }
            .buildStatusDelegate { status ->
                status.categoryMetric("active", "storeforward.quarantined")
            }
            .iconPath("/res/sys/icons/storeforward.svg")
            .buildValidator { config, validation ->
                validation.check(config.timeThresholdMs >= 0, "Time threshold must be >= 0")
                // These bounds match the @Minimum annotations: 0 for both intervals and the data
                // threshold, 1 for batch size and 100 ms for scan rate. The default scanRateMs of
                // 100 sits exactly on its bound.
                validation.check(config.forwardRateMs >= 0, "Forward rate must be >= 0")
                validation.check(config.dataThreshold >= 0, "Data threshold must be >= 0")
                validation.check(config.batchSize >= 1, "Batch size must be >= 1")
                validation.check(config.scanRateMs >= 100, "Scan rate must be >= 100")
                validateForwardingSchedule(config.forwardingSchedule, validation)
                // The same limit check runs for each policy slot with its own label, so the
                // message names the failing slot. For example, a secondary limit of -5 yields
                // "Secondary maintenance policy limit value must be >= 0".
                validateMaintenancePolicyLimit(
                    config.primaryMaintenancePolicy,
                    "Primary maintenance policy",
                    validation
                )
                validateMaintenancePolicyLimit(
                    config.secondaryMaintenancePolicy,
                    "Secondary maintenance policy",
                    validation
                )
            }.allowRestoreDisable(false)
            .build()

        private fun validateForwardingSchedule(schedule: String?, validation: ValidationErrors.Builder) {
            // Null, empty or whitespace-only schedules mean no schedule and add no error.
            if (schedule.isNullOrBlank()) {
                return
            }
            try {
                Timeline.createParser(Timeline.TimelineStyle.TimeOfDay).parse(schedule)
            } catch (e: Exception) {
                // Unlike the checks above, this failure is attached to the forwardingSchedule
                // field and carries the parser's exception message.
                validation.checkField(
                    false,
                    "forwardingSchedule",
                    "Invalid forwarding schedule format: ${e.message}"
                )
            }
        }

        private fun validateMaintenancePolicyLimit(
            policy: StorageMaintenancePolicy?,
            policyName: String,
            validation: ValidationErrors.Builder
        ) {
            if (policy != null) {
                // A missing limit, or a limit whose value is null, skips the check, so only a
                // present negative value is reported. Zero passes.
                val limitValue = policy.limit()?.value()
                if (limitValue != null) {
                    validation.check(limitValue >= 0, "$policyName limit value must be >= 0")
                }
            }
        }
    }
}
