/*
 * Contract for receiving tag popup menu actions or components, each placed at a given menu index.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.client.util.action.BaseAction
import java.awt.Component

interface RemoteTagActionConsumer {
    fun addTagPopupMenuAction(action: BaseAction?, index: Int)
    fun addTagPopupMenuComponent(c: Component?, index: Int)
}
