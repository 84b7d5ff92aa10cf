/*
 * Turns OPC browse elements into Designer tag configurations, asking the gateway for the data over
 * RPC. Before an import, confirmOpcElementImportThreshold asks the gateway how many items will
 * move and may ask the user to confirm. getOpcElementTree fetches the element tree as JSON and
 * decodes it. toTagConfig builds one OPC atomic tag from an element. cancelOpcElementTransfer
 * sends its cancel call on a background coroutine.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.opc.BrowseElement
import com.garvozo.ignition.common.opc.BrowseElementTree
import com.garvozo.ignition.common.opc.elementTreeFromJson
import com.garvozo.ignition.common.sqltags.model.types.DataType
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.OpcTagTypeProperties
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCItemType
import com.garvozo.ignition.designer.tags.util.TagUtilities

import java.io.Serializable

import javax.swing.JOptionPane

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Property codes passed to getProperty in toTagConfig; an element may lack any of them, and an
 * absent one leaves that tag setting unset.
 */
private const val OPC_DATATYPE = 1
private const val OPC_ENG_UNIT = 100
private const val OPC_DOCS = 101
private const val OPC_ENG_HIGH = 102
private const val OPC_ENG_LOW = 103

/**
 * The dialog shows when the count is at or above this value: a count of 999 goes ahead silently,
 * and 1000 asks the user.
 */
private const val IMPORT_THRESHOLD = 1000

private val opcUtilsLogger: LoggerEx = LoggerEx.newBuilder().build("OpcUtils")

fun confirmOpcElementImportThreshold(source: String?, elements: ArrayList<BrowseElement>): Boolean {
    val gw = GatewayConnectionManager.getInstance().gatewayInterface
    // The reply is cast straight to Int, so a null or non-Int reply makes the cast throw instead
    // of returning.
    val count = gw.invoke("TagProviderRpc.getOpcTransferCount", *arrayOf<Serializable?>(source, elements)) as Int

    if (count >= IMPORT_THRESHOLD) {
        val i18nTemplate = BundleUtil.i18n("Designer.Actions.TagImportConfirmation")
        val confirmMsg = String.format(i18nTemplate, count)

        // Only the OK result lets the import go ahead. Any other dialog result, including Cancel or
        // closing the dialog, declines.
        return JOptionPane.showConfirmDialog(
            null,
            confirmMsg,
            BundleUtil.i18n("Designer.Actions.TagImportTitle"),
            JOptionPane.OK_CANCEL_OPTION,
        ) == JOptionPane.OK_OPTION
    }
    // Below the threshold there is no dialog and the import goes ahead.
    return true
}

// fire and forget
fun cancelOpcElementTransfer(source: String?, elements: ArrayList<BrowseElement>): Job =
    GlobalScope.launch {
        // Runs in GlobalScope, so it is tied to no caller lifecycle; any exception from invoke
        // surfaces in the coroutine, not at the call site.
        val gw = GatewayConnectionManager.getInstance().gatewayInterface
        gw.invoke("TagProviderRpc.cancelOpcTransfer", *arrayOf<Serializable?>(source, elements))
    }

fun getOpcElementTree(source: String?, elements: ArrayList<BrowseElement>): BrowseElementTree? {
    val gw = GatewayConnectionManager.getInstance().gatewayInterface
    // A null reply makes the function return null without decoding anything.
    val json = gw.invoke("TagProviderRpc.getElementTreeJson", *arrayOf<Serializable?>(source, elements)) as String?
    return json?.let {
        try {
            elementTreeFromJson(it)
        } catch (e: Exception) {
            // A decode failure is logged and also returns null, so callers cannot tell a bad
            // payload from a missing tree.
            opcUtilsLogger.error("Error decoding BrowseElement tree", e)
            null
        }
    }
}

fun BrowseElement.toTagConfig(parent: TagPath, validName: String): TagConfiguration {
    // Starts from a new atomic tag of type "opc" under parent.
    val config = TagUtilities.createNewTag(null, parent, TagTypeDescriptor(TagObjectType.AtomicTag, "opc", null), null)
    config.name = validName
    config.set(OpcTagTypeProperties.OPCServer, server)
    config.set(OpcTagTypeProperties.OPCItemPath, itemId)

    // A missing or non-integer datatype value falls back to DataType.String's code; for example,
    // the value "abc" becomes a String tag.
    config.set(
        WellKnownTagProps.DataType,
        DataType.getTypeForValue(getProperty(OPC_DATATYPE)?.value?.toIntOrNull() ?: DataType.String.intValue),
    )

    getProperty(OPC_ENG_UNIT)?.let { property ->
        config.set(com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.EngUnit, property.value)
    }

    getProperty(OPC_DOCS)?.let { property ->
        config.set(com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.Documentation, property.value)
    }

    // A value that does not parse as a number, such as "n/a", stores the property's default
    // instead.
    getProperty(OPC_ENG_HIGH)?.let { property ->
        config.set(WellKnownTagProps.EngHigh, property.value.toDoubleOrNull() ?: WellKnownTagProps.EngHigh.defaultValue)
    }

    getProperty(OPC_ENG_LOW)?.let { property ->
        config.set(WellKnownTagProps.EngLow, property.value.toDoubleOrNull() ?: WellKnownTagProps.EngLow.defaultValue)
    }

    return config
}

val BrowseElement.opcItemType: OPCItemType get(): OPCItemType {
    // The raw codes 0, 1 and 2 map to SERVER, BRANCH and ITEM; any other code makes error() throw
    // IllegalStateException.
    return when (itemType) {
        0 -> OPCItemType.SERVER
        1 -> OPCItemType.BRANCH
        2 -> OPCItemType.ITEM
        else -> error("Unknown type $itemType")
    }
}

/**
 * Only BRANCH counts as a folder; SERVER and ITEM do not.
 */
fun OPCItemType.isFolder(): Boolean = this == OPCItemType.BRANCH
