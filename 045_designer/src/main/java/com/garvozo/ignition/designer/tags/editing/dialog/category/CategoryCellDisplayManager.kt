/*
 * Produces the short text shown in a tag property table cell, and answers whether that cell offers
 * a category selector and whether it may be edited. getDisplayValue branches on the property: the
 * two permission properties show a single security-level path or a count worded with any/all,
 * while event scripts, alarms and parameters show a localized count or a "none" text. Any other
 * property's value is coerced to a string. Parameters are special when the controller reports an
 * intersection: they display as unavailable, and isMutable reports them as not editable.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.common.StringPath
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.common.config.PropertySet
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.i18n

// properties whose cells offer a category selector
private val categoryProperties = setOf(
    WellKnownTagProps.Alarms,
    WellKnownTagProps.EventScripts,
    WellKnownTagProps.ReadPermissions,
    WellKnownTagProps.WritePermissions,
    WellKnownTagProps.Parameters,
)

object CategoryCellDisplayManager {
    @JvmStatic
    fun getDisplayValue(controller: PropertyConfigurationController, prop: Property<*>): String? {
        return when (prop) {
            // Properties are matched by equality against the well-known constants, so
            // ReadPermissions and WritePermissions share one branch.
            WellKnownTagProps.ReadPermissions, WellKnownTagProps.WritePermissions -> {
                getPermissionsString(controller.target, prop)
            }

            WellKnownTagProps.EventScripts -> {
                // The safe cast yields null for a missing or differently typed value, and
                // getScriptCount then shows the "none" text.
                getScriptCount(controller.target.getOrDefault(prop) as? TagEventScripts)
            }

            WellKnownTagProps.Alarms -> {
                getAlarmCount(controller.target.getOrDefault(prop) as? AlarmConfiguration)
            }

            WellKnownTagProps.Parameters -> {
                getParameterCount(controller)
            }

            else -> TypeUtilities.coerce(controller.target.getOrDefault(prop), String::class.java) as String?
        }
    }

    private fun getPermissionsString(target: PropertySet, prop: Property<*>): String {
        // A missing or wrongly typed value is treated as PermissionsConfig.DEFAULT rather than
        // failing.
        val config: PermissionsConfig = (target.getOrDefault(prop) as? PermissionsConfig) ?: PermissionsConfig.DEFAULT
        if (config.securityLevels.isEmpty()) {
            return getI18n("words.public")
        }

        // Each security level can expand to several paths, and all of them are counted: two levels
        // giving 1 and 2 paths make a size of 3.
        val paths = config.securityLevels.asSequence()
            .map { it.toPaths() }
            .flatMap { it.asSequence() }
            .toList()

        // Exactly one path is shown as that path itself. Any other count, including 0 when the
        // levels yield no paths, is shown as a count with "any" or "all" wording taken from the
        // config type.
        return when (paths.size) {
            1 -> StringPath.of(*paths.first()).toString()
            else -> i18n(
                key = "TagEditor.Permissions.Config.Display",
                (if (PermissionsConfig.Type.AnyOf == config.type) getI18n("words.any") else getI18n("words.all")),
                paths.size,
            )
        }
    }

    private fun getScriptCount(scripts: TagEventScripts?): String =
        scripts?.run {
            // A count of 0 maps to null, so the elvis falls through to the same "none" text used
            // for a null value.
            if (count > 0) i18n("TagEditor.TagEvents.Display", count)
            else null
        } ?: getI18n("TagEditor.TagEvents.Display.none")

    private fun getAlarmCount(config: AlarmConfiguration?): String =
        config?.run {
            if (count > 0) i18n("tags.CustomEditor.Alarming.configured", count)
            else null
        } ?: getI18n("tags.CustomEditor.Alarming.none")

    private fun getParameterCount(controller: PropertyConfigurationController): String =
        if (controller.isIntersection) {
            getI18n("words.unavailable")
        } else {
            controller.target.getOrDefault(WellKnownTagProps.Parameters)?.run {
                if (count > 0) i18n("tags.CustomEditor.Parameters.configured", count)
                else null
            } ?: getI18n("tags.CustomEditor.Parameters.configured.none")
        }

    @JvmStatic
    fun hasCategorySelector(prop: Property<*>): Boolean {
        // Only the five properties in categoryProperties get a selector.
        return (prop in categoryProperties)
    }

    @JvmStatic
    fun isMutable(controller: PropertyConfigurationController, prop: Property<*>): Boolean {
        // Only Parameters can be reported as immutable. Every other property is always mutable
        // here.
        return if (prop == WellKnownTagProps.Parameters) {
            !controller.isIntersection
        } else true
    }
}
