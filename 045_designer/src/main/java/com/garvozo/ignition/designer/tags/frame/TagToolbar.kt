/*
 * Builds the Tags frame toolbar, with buttons for creating, searching and refreshing, a provider
 * dropdown and an options button, and keeps the dropdown in step with the frame's event bus. Bus
 * events either rebuild the dropdown's list or set its default provider. Picking an entry in the
 * dropdown posts a ProviderSelection event back onto the bus. Call dispose to unregister the
 * handler.
 */
package com.garvozo.ignition.designer.tags.frame

import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.designer.tags.frame.actions.TagActions
import com.jidesoft.swing.JideButton
import java.awt.Font
import java.util.Locale
import javax.swing.Action
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JToolBar
import javax.swing.SwingConstants

/**
 * Tags Frame toolbar. Contains the Create, Search and Refresh buttons,
 * the provider dropdown and the Options button.
 */
class TagToolbar(val frame: TagBrowserFrame) : JToolBar(SwingConstants.HORIZONTAL) {
    val actions: TagActions = frame.actions

    private lateinit var createButton: CreateTagButton
    private lateinit var dropdown: ProviderDropdown

    private val frameEventHandler: FrameEvent.Handler = object : FrameEvent.Handler() {
        override fun onDefaultProvider(provider: String?) {
            dropdown.defaultProvider = provider
        }

        override fun onVisionProvider(visible: Boolean) {
            dropdown.updateModel(visible)
        }

        override fun onRefresh(expandPaths: List<TagPath>) {
            dropdown.updateModel()
        }

        override fun onContextChange() {
            dropdown.initialize()
        }
    }

    init {
        isFloatable = false
        isRollover = false

        IgnitionLookAndFeel.setOpaque(this, false)

        add(CreateTagButton(actions).also { createButton = it })
        add(actions.search.createButton())
        add(RefreshAction(frame).createButton())

        add(ProviderDropdown(frame).also { dropdown = it })

        add(OptionsButton(frame, actions))

        // Registered only after dropdown is assigned, because every handler method reads the
        // lateinit dropdown.
        frame.eventBus.register(frameEventHandler)
    }

    fun dispose() {
        frame.eventBus.unregister(frameEventHandler)
    }

    fun selectedProvider(): String? {
        return dropdown.selectedItem as? String
    }

    inner class ProviderDropdown(val frame: TagBrowserFrame) : JComboBox<String>() {
        var defaultProvider: String? = null
        var providers: List<String> = ArrayList()
        val normal: Font? = font
        val bold: Font? = font.deriveFont(Font.BOLD)

        init {
            setRenderer(ProviderDropdownRenderer(this))
        }

        fun initialize() {
            defaultProvider = frame.context.defaultTagProviderName
            updateModel()
            // Added after the first updateModel call, so only later selections post
            // ProviderSelection, including the one made just below.
            addActionListener {
                frame.eventBus.post(FrameEvent.ProviderSelection(selectedItem as? String))
            }

            // Matches the default provider name against the list ignoring case; with no default or
            // no match the selection becomes null.
            selectedItem = defaultProvider?.let {
                providers.firstOrNull { p -> p.equals(it, true) }
            }
        }

        fun updateModel(clientProviderVisible: Boolean? = null) {
            // Lowercased so the previous choice can be found again in the rebuilt list whatever
            // its case.
            val currentProvider = selectedItem?.toString()?.lowercase(Locale.getDefault())

            val list = frame.providers.toMutableList().apply {
                // Null keeps "client" as frame.providers has it; true adds it if missing and false
                // removes it.
                clientProviderVisible?.let {
                    if (it && !contains("client")) {
                        add("client")
                    } else if (!it && contains("client")) {
                        remove("client")
                    }
                }
                sort()
            }

            providers = list

            model = DefaultComboBoxModel(providers.toTypedArray())
            val p = providers.map { s -> s.lowercase(Locale.getDefault()) }

            // Keeps the previous provider if it is still listed, else falls back to the default.
            // If neither is found, indexOf returns -1 and the selection is cleared, for example
            // when "Sample" was removed and no default is set.
            val selected = p.indexOf(
                if (p.contains(currentProvider)) currentProvider
                else defaultProvider?.lowercase(Locale.getDefault()) ?: -1
            )
            this.selectedIndex = selected

            revalidate()
            repaint()
        }
    }

    private fun Action.createButton(): JideButton {
        return JideButton(this).apply {
            toolTipText = this@createButton.getValue(Action.NAME) as String
            isFocusable = false
            // The action's name stays as the tooltip, so the button shows only its icon.
            text = ""
        }
    }

}
