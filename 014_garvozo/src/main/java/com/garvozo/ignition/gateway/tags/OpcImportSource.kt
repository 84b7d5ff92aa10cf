/*
 * Turns OPC browse results into tag configurations for a tag creator session. Staging hands one
 * BrowseElement to an OpcItemImport rooted at the provider's name, with the Overwrite collision
 * policy, and keeps the first edit it returns.
 */
package com.garvozo.ignition.gateway.tags

import com.garvozo.ignition.common.TagCreatorUtil
import com.garvozo.ignition.common.TagCreatorUtil.Modify.Move
import com.garvozo.ignition.common.opc.BrowseElement
import com.garvozo.ignition.common.tags.config.CollisionPolicy
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.model.TagProvider
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.servlets.gateway.functions.OpcItemImport

class OpcImportSource(private val context: GatewayContext,
                      private val provider: TagProvider
                     ) : TagCreator.Source {

    /**
     * Each session gets the caller's key with the constant values 1L and 0L.
     */
    override fun createSessionData(key: String): TagCreatorUtil.SessionInfo {
        return TagCreatorUtil.SessionInfo(key, 1L, 0L)
    }

    // moves out of an OPC browse run outside the provider's execution queue
    override fun useProviderExecutionQueue(modify: TagCreatorUtil.Modify): Boolean =
        modify !is Move || modify.from.first() !is BrowseElement

    override fun getConfigForStaging(path: Any?): TagConfiguration {
        if (path is BrowseElement) {
            val opcImport = OpcItemImport(
                context, BasicTagPath(provider.name), CollisionPolicy.Overwrite, listOf(path)
            )

            val result = opcImport.createEdits()

            // Only the first edit produced for the single browsed element is returned; any others
            // are dropped.
            return result[0]
        } else {
            // A null path hits the !! and throws NullPointerException before this message is
            // built.
            throw IllegalArgumentException("OpcImportSource expects BrowseElement for path type, was ${path!!.javaClass}.")
        }
    }
}
