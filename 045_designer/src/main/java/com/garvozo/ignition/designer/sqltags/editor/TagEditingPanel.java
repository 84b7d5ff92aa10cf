package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.designer.sqltags.editor.editors.AbstractTagPropEditor;

import java.util.Collection;

/**
 * A panel of a tag editor page that holds property editors: the page registers the panel's
 * editors with its own, and hands the panel each tag it edits.
 */
public interface TagEditingPanel {

    /**
     * The property editors of the panel; may be empty.
     */
    Collection<AbstractTagPropEditor> getPropertyEditors();

    /**
     * Shows the panel for the given tag, before its editors are initialized.
     */
    void init(TagEditController controller);
}
