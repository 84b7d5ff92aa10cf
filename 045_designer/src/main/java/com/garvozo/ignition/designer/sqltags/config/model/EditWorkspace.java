/*
 * Editing view that lists categories, binds to a TagEditController, commits pending edits
 * (possibly throwing) and refreshes.
 */
package com.garvozo.ignition.designer.sqltags.config.model;

import com.garvozo.ignition.designer.sqltags.editor.TagEditController;

import java.util.List;

public interface EditWorkspace {
    public List<EditCategory> getEditCategories();
    public void setEditObject(TagEditController controller);
    public boolean commitChanges() throws Exception;
    public void refresh();
}
