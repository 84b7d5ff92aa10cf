/*
 * Shows a non-modal dialog where the user picks connected-device OPC nodes from a browse panel and
 * hands them to an optional callback. The content panel builds the browse panel with the consumer
 * given at construction. The Add button asks that panel to export its current selection, and
 * Cancel records a result of -1 and hides the dialog. The banner and the window title reuse the
 * same localized title text.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.util.action.BaseAction
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCTreeNode
import com.jidesoft.dialog.StandardDialog
import net.miginfocom.swing.MigLayout
import java.awt.Dimension
import java.awt.Frame
import java.awt.event.ActionEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

@Suppress("MemberVisibilityCanBePrivate", "CanBeParameter")
class SimpleTagCreator(
    parent: Frame? = null,
    var consumer: ((List<OPCTreeNode>) -> Unit)? = null
) : StandardDialog(
    parent,
    BundleUtil.i18n("Designer.Panels.TagCreator.Title"),
    false,
) {
    /**
     * Set only in createContentPanel, and the Add action reads it, so pressing Add before the
     * content panel exists would throw UninitializedPropertyAccessException.
     */
    lateinit var browsePanel: ExportableOpcBrowsePanel

    init {
        // The 400 by 650 preferred size is set before pack so that pack sizes the dialog to it.
        preferredSize = Dimension(400, 650)
        pack()
    }

    override fun createButtonPanel(): OpcDialogButtonPanel {
        return OpcDialogButtonPanel().apply {
            addButton(
                JButton(object : BaseAction("Actions.Add") {
                    override fun actionPerformed(e: ActionEvent?) {
                        browsePanel.exportSelection()
                    }
                })
            )
            addButton(
                JButton(object : BaseAction("Actions.Cancel") {
                    override fun actionPerformed(e: ActionEvent?) {
                        // -1 marks the dialog as cancelled
                        dialogResult = -1
                        isVisible = false
                    }
                })
            )
        }
    }

    override fun createBannerPanel(): JPanel {
        return JPanel(MigLayout("gap 10 10 10 5")).apply {
            add(JLabel(BundleUtil.i18n("Designer.Panels.TagCreator.Title")), "wrap")
            add(JLabel(BundleUtil.i18n("Designer.Panels.TagCreator.Description")), "wrap")
        }
    }

    override fun createContentPanel(): JPanel {
        return JPanel(MigLayout("gap 10 10 10 5")).apply {
            border = BorderFactory.createMatteBorder(1, 1, 1, 1, IgnitionLookAndFeel.Colors.Border)
            add(JLabel(BundleUtil.i18n("Designer.Panels.TagCreator.ConnectedDevices.Title")), "wrap")
            // The panel receives the consumer value current at this moment, so reassigning
            // consumer afterwards does not reach it.
            browsePanel = ExportableOpcBrowsePanel(consumer)
            add(browsePanel, "push, grow, wrap 10")
        }
    }

    override fun setTitle(title: String?) {
        // Always prefixes the localized title: setTitle("PLC1") gives "<title> - [PLC1]", and null
        // gives the bare title.
        super.setTitle(BundleUtil.i18n("Designer.Panels.TagCreator.Title") + if (title != null) " - [$title]" else "")
    }
}
