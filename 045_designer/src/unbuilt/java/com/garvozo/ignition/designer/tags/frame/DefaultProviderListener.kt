/*
 * Watches the project's global properties resource and, whenever it is modified, posts the default
 * SQL tags provider name onto the frame's event bus as a DefaultProviderChange.
 */
package com.garvozo.ignition.designer.tags.frame

import com.google.common.eventbus.EventBus
import com.garvozo.ignition.common.project.GlobalProps
import com.garvozo.ignition.common.project.resource.ProjectResource
import com.garvozo.ignition.common.project.resource.ResourcePath
import com.garvozo.ignition.common.util.ResourceUtil
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.project.SingleProjectResourceListener

private class DefaultProviderListener(
    val context: DesignerContext,
    val frameBus: EventBus
) : SingleProjectResourceListener(ResourcePath(GlobalProps.RESOURCE_TYPE, "")) {
    override fun onModified(r: ProjectResource?) {
        val props = ResourceUtil.decodeOrNull(
            r,
            context.createDeserializer(),
            GlobalProps::class.java
        )
        // When decoding yields null, the event is still posted, carrying a null provider.
        frameBus.post(FrameEvent.DefaultProviderChange(props?.defaultSQLTagsProviderName))
    }

    /**
     * Deletion posts nothing.
     */
    override fun onDeleted() {}
}
