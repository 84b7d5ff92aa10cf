/*
 * Defines the events posted on the tag browser frame's EventBus and a Handler base class that
 * receives them. Handler's one subscribed method sends each event by type to an open callback that
 * does nothing by default, so a subclass overrides only the callbacks it needs.
 */
package com.garvozo.ignition.designer.tags.frame

import com.google.common.eventbus.Subscribe
import com.garvozo.ignition.common.tags.model.TagPath

sealed class FrameEvent {
    @Suppress("UnstableApiUsage")
    abstract class Handler {

        @Subscribe
        fun handleEvent(e: FrameEvent) = when (e) {
            is FrameEvent.ProviderSelection -> {
                onProviderSelection(e.provider)
            }
            is FrameEvent.ContextChange -> {
                onContextChange()
            }

            is FrameEvent.Refresh -> {
                onRefresh(e.expandPaths)
            }

            is FrameEvent.VisionProviderChange -> {
                onVisionProvider(e.visible)
            }
            is FrameEvent.DefaultProviderChange -> {
                onDefaultProvider(e.provider)
            }
        }

        open fun onDefaultProvider(provider: String?) {

        }

        open fun onProviderSelection(provider: String?) {

        }

        open fun onVisionProvider(visible: Boolean) {

        }

        open fun onContextChange() {

        }

        open fun onRefresh(expandPaths: List<TagPath>) {

        }

    }


    data class Refresh(val expandPaths: List<TagPath>) : FrameEvent()

    class ContextChange : FrameEvent()

    class VisionProviderChange(val visible: Boolean) : FrameEvent()

    class DefaultProviderChange( val provider: String?) : FrameEvent()

    class ProviderSelection(val provider: String?) : FrameEvent()

}
