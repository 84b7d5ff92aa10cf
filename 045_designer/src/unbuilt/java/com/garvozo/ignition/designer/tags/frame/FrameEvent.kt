/*
 * Defines the events passed over the frame's Guava EventBus, and a Handler base that routes each
 * one to a hook that does nothing by default. Subclasses override only the hooks they need, and
 * registering a Handler on the bus subscribes its handleEvent to every FrameEvent subtype.
 */
package com.garvozo.ignition.designer.tags.frame

import com.google.common.eventbus.Subscribe

internal sealed class FrameEvent {
    class ContextChange : FrameEvent()
    class DefaultProviderChange(val provider: String?) : FrameEvent()
    class ProviderSelection(val provider: String?) : FrameEvent()
    class VisionProviderChange(val visible: Boolean) : FrameEvent()
    class Refresh : FrameEvent()

    abstract class Handler {
        @Subscribe
        fun handleEvent(e: FrameEvent) {
            // Adding an event type needs a matching branch and hook here before handlers can react
            // to it.
            when (e) {
                is ContextChange -> onContextChange()
                is DefaultProviderChange -> onDefaultProvider(e.provider)
                is ProviderSelection -> onProviderSelection(e.provider)
                is VisionProviderChange -> onVisionProvider(e.visible)
                is Refresh -> onRefresh()
            }
        }

        open fun onContextChange() {}

        open fun onDefaultProvider(provider: String?) {}

        open fun onProviderSelection(
            provider: String?
        ) {
        }

        open fun onVisionProvider(visible: Boolean) {}

        open fun onRefresh() {}
    }
}
