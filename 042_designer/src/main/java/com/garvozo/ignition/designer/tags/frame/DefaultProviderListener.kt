/*
 * Watches the project's global properties resource. On each modification it decodes the resource
 * and posts a DefaultProviderChange event on the frame bus, carrying the default tags provider
 * name.
 */
package com.garvozo.ignition.designer.tags.frame

import com.google.common.eventbus.EventBus
import com.garvozo.ignition.common.project.GlobalProps
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.common.resourcecollection.ResourcePath
import com.garvozo.ignition.common.util.ResourceUtil
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.project.SingleResourceListener

internal class DefaultProviderListener(val context: DesignerContext, val frameBus: EventBus) :
        SingleResourceListener(ResourcePath(GlobalProps.RESOURCE_TYPE, "")) {

    /**
     * Deletion posts no event.
     */
    override fun onDeleted() {
    }

    override fun onModified(r: Resource?) {
        val props: GlobalProps? =
                ResourceUtil.decodeOrNull(r, context.createDeserializer(), GlobalProps::class.java)
        // If decoding yields null props, the event is still posted, with a null provider.
        frameBus.post(FrameEvent.DefaultProviderChange(props?.defaultSQLTagsProviderName))
    }



}
