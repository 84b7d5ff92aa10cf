/*
 * Adds a list of property editors that subclasses register, and drives them as a group. init
 * points each editor at the tag being edited, dryRunCommit checks their validity, isChanged
 * reports whether any was modified, and commit writes back only the modified ones. Each subclass
 * decides through isRelevantFor whether its page applies to a given tag.
 */
package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.designer.sqltags.editor.editors.AbstractTagPropEditor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public abstract class AbstractTagEditingCategory extends AbstractEditingCategory {
    protected TagEditController editTarget = null;
    /**
     * Only the titled constructor creates this list, so registerEditor and the loops below rely on
     * that constructor having been used.
     */
    protected List<AbstractTagPropEditor> allFields;

    protected AbstractTagEditingCategory() {
    }

    public AbstractTagEditingCategory(String titleKey, Icon icon) {
        super(titleKey, icon);
        allFields = new ArrayList<AbstractTagPropEditor>();
    }

    protected void registerEditor(AbstractTagPropEditor editor) {
        allFields.add(editor);
    }

    protected TagEditController getCurrentTarget() {
        return editTarget;
    }

    protected boolean hasTarget() {
        return editTarget != null;
    }

    /**
     * An unset DataType defaults to Int4, so a tag without a data type counts as not a dataset.
     */
    protected boolean isDataset(TagEditController tag) {
        return TypeUtilities.coerceGeneric(tag.getNonNull(TagProp.DataType, DataType.Int4),
                DataType.class) == DataType.DataSet;
    }

    public abstract boolean isRelevantFor(TagEditController tag);

    /**
     * Validates without writing anything. Any invalid editor puts the error icon on the page, and
     * the method returns true only when every editor is valid.
     */
    public boolean dryRunCommit() {
        int count = 0;
        for (AbstractTagPropEditor editor : allFields) if (!editor.isEditValid()) count++;
        if (count > 0) {
            setError(count + "error(s) on this page.");
        }
        return count == 0;
    }

    public boolean isChanged() {
        int count = 0;
        for (AbstractTagPropEditor editor : allFields) if (editor.isModified()) count++;
        return count > 0;
    }

    /**
     * Returns how many editors were committed. For example, with three editors of which two are
     * modified, the two are committed and 2 is returned, and the third is left untouched.
     */
    public int commit() throws Exception {
        int changes = 0;
        for (AbstractTagPropEditor field : allFields) {
            if (field.isModified()) {
                field.commit();
                changes++;
            }
        }
        return changes;
    }

    /**
     * Must run before commit, since this is where each editor is bound to the tag. clearError
     * removes a warning icon left by an earlier dryRunCommit.
     */
    public void init(TagEditController tag) {
        editTarget = tag;
        for (AbstractTagPropEditor editor : allFields) {
            editor.init(tag);
        }
        clearError();
        revalidate();
    }

}
