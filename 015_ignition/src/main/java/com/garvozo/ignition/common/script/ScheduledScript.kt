/*
 * Holds one scheduled script and maps it to and from a project resource of type
 * ignition/scheduled. Encoding stores the body wrapped as a generated method under RESOURCE_KEY,
 * plus cron and enabled attributes. Decoding unwraps the body and takes the name from the resource
 * itself, because the builder is never given the name.
 */
package com.garvozo.ignition.common.script

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.ImmutableBytes
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.common.resourcecollection.ResourceAttributeSerializer
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor
import com.garvozo.ignition.common.util.ResourceUtil

import java.io.Serializable
import java.util.function.Consumer

data class ScheduledScript(
    var name: String = "",
    var cronExpression: String = "",
    var script: String = "",
    var enabled: Boolean = true,
) : Comparable<ScheduledScript>, Serializable {

    /**
     * Sorting uses COMPARATOR, while equality is still the data class's field-by-field equals.
     */
    override fun compareTo(other: ScheduledScript): Int = COMPARATOR.compare(this, other)

    // The script body is left out of the string form
    override fun toString(): String =
        "ScheduledScript(name=$name, cronExpression=$cronExpression, enabled=$enabled)"

    companion object Serializer : ResourceAttributeSerializer<ScheduledScript> {
        const val FUNCTION_NAME = "onScheduledEvent"
        const val RESOURCE_KEY = "handleScheduleEvent.py"

        private const val METHOD_NAME = "handleScheduleEvent"
        private const val CRON_KEY = "cronExpression"
        private const val ENABLED_KEY = "enabled"

        /**
         * Compares by name first, then cron expression, then enabled (false before true), then
         * script body, so two scripts both named "a" are ordered by their cron expressions.
         */
        @JvmField
        val COMPARATOR: Comparator<ScheduledScript> =
            compareBy(
                ScheduledScript::name,
                ScheduledScript::cronExpression,
                ScheduledScript::enabled,
                ScheduledScript::script,
            )

        /**
         * Its buildMethod wraps the stored bodies, and the same method name is used to extract
         * them again on decode.
         */
        @JvmField
        val DESCRIPTOR: ExtensionFunctionDescriptor = ExtensionFunctionDescriptor.Builder(METHOD_NAME)
            .description(BundleUtil.i18n("ScheduledScriptEditor.Tabs.Script.Desc"))
            .build()

        @JvmField
        val RESOURCE_TYPE = ResourceType("ignition", "scheduled")

        @JvmStatic
        override fun encodeToResource(script: ScheduledScript) = Consumer<ResourceBuilder> {
            // The saved data is the generated method text, not the raw script, so
            // decodeFromResource must strip the wrapper with extractUserScript.
            it.putData(
                RESOURCE_KEY,
                ImmutableBytes.ofString(DESCRIPTOR.buildMethod(script.script)),
            )
            it.putAttribute(CRON_KEY, script.cronExpression)
            it.putAttribute(ENABLED_KEY, script.enabled)
        }

        @JvmStatic
        override fun decodeFromResource(resource: Resource): ScheduledScript {
            val name: String = resource.resourceName
            // A missing cron attribute decodes to an empty string.
            val cronExpression: String =
                resource.getAttribute(CRON_KEY).map(JsonElement::getAsString).orElse("")
            val script: String = resource.getData(RESOURCE_KEY)
                .map { bytes: ImmutableBytes ->
                    val bytesAsString: String = bytes.bytesAsString
                    ExtensionFunctionDescriptor.extractUserScript(bytesAsString, METHOD_NAME)
                }
                .orElse("\t")
            // The enabled state is read through ResourceUtil rather than straight from the
            // ENABLED_KEY attribute that encodeToResource writes.
            val enabled = ResourceUtil.isEnabled(resource)

            return ScheduledScript(
                name = name,
                cronExpression = cronExpression,
                script = script,
                enabled = enabled,
            )
        }
    }
}
