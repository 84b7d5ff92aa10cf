/*
 * Base for category panels that put a toolbar strip above their content; subclasses add buttons to
 * the protected toolbar and place their table below it.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.designer.ext.lineBorder
import com.garvozo.ignition.designer.ext.matteBorder
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

abstract class AbstractTablePanel(c: DesignerContext, p: TagEditParent) : AbstractCategoryPanel(c, p) {
    
    protected val toolbar = ToolbarPanel()
    
    init {
        // Replaces the zero-inset layout from AbstractCategoryPanel so the fixed 34-pixel toolbar
        // row and later components fill the panel without gaps.
        layout = MigLayout("ins 0, fill, gap 0")
        border = lineBorder()
        add(toolbar, "h 34!, growx, wrap")
    }
    
    protected class ToolbarPanel : JPanel(MigLayout("ins 0, fillx, ay 50%, nogrid")) {
        init {
            border = matteBorder(bottom = 1)
        }
    }
}
