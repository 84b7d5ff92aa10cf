package com.garvozo.ignition.gateway.edgesync.config

import com.garvozo.ignition.gateway.config.ResourceValidator
import com.garvozo.ignition.gateway.config.ValidationErrors
import java.util.Optional
import org.apache.commons.lang3.StringUtils

/**
 * Validator for EdgeRemoteSyncSettings.
 * 
 * Validates that if scheduling is enabled, a valid Schedule Pattern is provided.
 */
class EdgeRemoteSyncSettingsValidator : ResourceValidator<EdgeRemoteSyncSettings> {
    
    override fun validate(resource: EdgeRemoteSyncSettings?): Optional<ValidationErrors> {
        // A null resource yields no errors rather than failing validation.
        if (resource == null) return Optional.empty()
        
        // One builder collects errors for all three sync types, so a single validation pass
        // reports every bad schedule together.
        val builder = ValidationErrors.newBuilder()
        
        // Validate Audit Sync Schedule
        validateSchedule(
            schedule = resource.getAuditForwardSchedule(),
            scheduleEnabled = resource.getAuditScheduleEnabled(),
            fieldName = "auditForwardSchedule",
            syncType = "Audit",
            builder = builder
        )
        
        // Validate History Sync Schedule
        validateSchedule(
            schedule = resource.getHistoryForwardSchedule(),
            scheduleEnabled = resource.getHistoryScheduleEnabled(),
            fieldName = "historyForwardSchedule",
            syncType = "History",
            builder = builder
        )
        
        // Validate Journal Sync Schedule
        validateSchedule(
            schedule = resource.getJournalForwardSchedule(),
            scheduleEnabled = resource.getJournalScheduleEnabled(),
            fieldName = "journalForwardSchedule",
            syncType = "Journal",
            builder = builder
        )
        
        // Returns empty when no schedule produced a message, so a valid resource maps to
        // Optional.empty().
        return builder.buildIfNotEmpty()
    }
    
    /**
     * Checks a schedule only when its sync type is enabled; a disabled type may keep a blank or
     * unparseable pattern without error.
     */
    private fun validateSchedule(
        schedule: String?,
        scheduleEnabled: Boolean,
        fieldName: String,
        syncType: String,
        builder: ValidationErrors.Builder
    ) {
        // If scheduling is not enabled, no validation needed
        if (!scheduleEnabled) return
        
        // If enabled but no schedule pattern provided, that's a validation error
        if (StringUtils.isBlank(schedule)) {
            builder.addFieldMessage(
                fieldName,
                "$syncType Sync: Schedule is enabled but Schedule Pattern is empty. Please provide a pattern like '9:00-15:00' or '9pm-5am'"
            )
            // Stops here so a blank pattern produces only the "empty" message and is never passed
            // to the parser.
            return
        }
        
        // If schedule pattern provided, validate it can be parsed
        val parseResult = EdgeRemoteSyncSettings.tryParseSchedule(schedule)
        // A null result from tryParseSchedule marks the pattern as invalid; any non-null result
        // passes.
        if (parseResult == null) {
            // Invalid format
            val message = "$syncType Sync: Invalid Schedule Pattern '$schedule'. " +
                "Valid examples: '9:00-15:00', '9pm-5am', '20.30-04.30'"
            builder.addFieldMessage(fieldName, message)
        }
        // If parseResult is not null, the pattern is valid
    }
    
}
