package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

/**
 * Base for one category tab of the tag editor. Every hook defaults to a no-op, so subclasses
 * override only the lifecycle points they care about.
 */
abstract class AbstractCategoryPanel(val context: DesignerContext, val editParent: TagEditParent) :
    JPanel(MigLayout("ins 0")) {
    
    /** Called when the editor is opened. Do necessary initialization. */
    open fun initPanel() {}
    
    /** Called when this panel is selected in the JTabbedPane. Update description pane or other items to refresh. */
    open fun onPanelSelected() {}
    
    /** Called when this panel goes hidden, should stop any edits on displayed components and do similar cleanup.  */
    open fun onPanelHidden() {}
    
    /** Called when the editor is closing, should do any final cleanup and stop edits etc.  */
    open fun onEditorClose() {}
    
    /** Stops any active cell editors on this panel. */
    open fun stopEditing() {}
    /**
     * Discards an in-progress cell edit instead of committing it; the default does nothing.
     */
    open fun cancelEdit() {}
    /**
     * Receives editor-wide events; subclasses filter by type and ignore the rest.
     */
    open fun handleEvent(e: TagEditorEvent) {}
}
