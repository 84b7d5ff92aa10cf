package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.common.BundleUtil
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.miginfocom.swing.MigLayout

/**
 * A titled drop-down of check boxes over a value of type [T]: each item is checked when it is
 * enabled in the current value, and checking or unchecking it emits the toggled value on
 * [onItemChange]. The items and the current value come from [itemGroups]; a new group replaces the
 * shown one, so the owner feeds the changed value back through it.
 */
class CheckBoxComboBox<T>(
    scope: CoroutineScope,
    itemGroups: Flow<ItemGroup<T>>,
) : JPanel(MigLayout("ins 0, fillx, wrap 1")) {

    /**
     * One check box of the drop-down.
     */
    interface Item<T> {
        val title: String

        fun icon(selected: Boolean): Icon?

        fun isEnabled(value: T): Boolean

        /**
         * A copy of [value] with this item switched; [value] itself is left as it is.
         */
        fun toggle(value: T): T
    }

    /**
     * The items of the drop-down with the [value] they are checked against. [displayText] builds
     * the text shown on the closed drop-down.
     */
    class ItemGroup<T>(
        val value: T,
        val title: String,
        val items: List<Item<T>>,
        val displayText: (ItemGroup<T>) -> String = maxCountTitle(2),
    ) {
        val enabledItems: List<Item<T>> get() = items.filter { it.isEnabled(value) }

        companion object {
            /**
             * Lists the titles of the checked items while there are at most [count] of them, and
             * their number otherwise; a single space when none is checked.
             */
            fun <T> maxCountTitle(count: Int): (ItemGroup<T>) -> String = { group ->
                val enabled = group.enabledItems
                when {
                    enabled.isEmpty() -> " "
                    enabled.size <= count -> enabled.joinToString(", ") { it.title }
                    else -> BundleUtil.i18n("TagReportToolDialog.CheckBoxComboBox.Selected", enabled.size)
                }
            }
        }
    }

    /**
     * tryEmit never suspends the UI thread. With no collector the value is dropped; with
     * collectors and 16 values already buffered, tryEmit fails and the change is lost.
     */
    private val changes = MutableSharedFlow<T>(extraBufferCapacity = 16)

    /**
     * The value with one item toggled, each time the user checks or unchecks an item.
     */
    val onItemChange: Flow<T> = changes.asSharedFlow()

    private var group: ItemGroup<T>? = null

    private val titleLabel = JLabel(" ")

    private val button = JButton(" ", VectorIcons.get("carat-down")).apply {
        horizontalAlignment = SwingConstants.LEFT
        horizontalTextPosition = SwingConstants.LEADING
        iconTextGap = 8
        // Disabled until the first group arrives, and again for any group without items.
        isEnabled = false
        addActionListener { showPopup() }
    }

    init {
        add(titleLabel)
        add(button, "growx")

        scope.launch {
            itemGroups.collect { newGroup ->
                withContext(Dispatchers.Main) { show(newGroup) }
            }
        }
    }

    private fun show(newGroup: ItemGroup<T>) {
        group = newGroup
        titleLabel.text = newGroup.title
        button.text = newGroup.displayText(newGroup)
        button.isEnabled = newGroup.items.isNotEmpty()
    }

    private fun showPopup() {
        // Nothing to open before the first group has arrived.
        val current = group ?: return
        val popup = JPopupMenu()
        current.items.forEach { item ->
            popup.add(ItemCheckBox(item, item.isEnabled(current.value)))
        }
        popup.show(button, 0, button.height)
    }

    /**
     * Stays open when clicked, so several items can be switched in one go.
     */
    private inner class ItemCheckBox(private val item: Item<T>, checked: Boolean) :
        JCheckBoxMenuItem(item.title, item.icon(false), checked) {

        init {
            addActionListener {
                val current = group ?: return@addActionListener
                // isSelected has already flipped when the action runs, so the icon follows the new
                // state.
                icon = item.icon(isSelected)
                val toggled = item.toggle(current.value)
                // The shown group takes the toggled value at once, so a second click in the same
                // open popup toggles from the new value and not the old one.
                show(ItemGroup(toggled, current.title, current.items, current.displayText))
                changes.tryEmit(toggled)
            }
        }

        /**
         * A release inside the item clicks it directly instead of through the default handling,
         * which would close the popup. Re-arming keeps the item highlighted.
         */
        override fun processMouseEvent(e: MouseEvent) {
            if (e.id == MouseEvent.MOUSE_RELEASED && contains(e.point)) {
                doClick(0)
                isArmed = true
            } else {
                super.processMouseEvent(e)
            }
        }
    }
}
