/*
 * Builds the tag-editor page for derived tags: a banner above two stacked expression editors, one
 * bound to the getter expression property and one to the setter expression property. Each editor
 * wraps an inner subpanel that loads its expression from the tag controller on init, passes its
 * "changed" events outward, and writes the edited text back to the tag on commit. The page acts as
 * its own relative-path provider, so the expression editors resolve paths against the tag
 * currently being edited. The page is relevant only to tags whose type is derived, and init must
 * run before commit, since commit writes through the controller stored during init.
 */
package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.client.util.gui.i18n.LocalizedLabel;
import com.garvozo.ignition.common.expressions.ContextDelegateFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.legacy.TagFunctionFactory;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.editor.editors.AbstractDirectTagPropEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.TagExpressionEditor;
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceSelectionFactory;
import com.jidesoft.dialog.BannerPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DerivedTagCategory extends AbstractTagEditingCategory implements RelativePathProvider {

    DesignerContext context;
    FunctionFactory functionFactory;
    BannerPanel banner;

    TagReferenceSelectionFactory selFactory;

    public DerivedTagCategory(DesignerContext context, TagReferenceSelectionFactory selFactory,
            FunctionFactory functionFactory) {

        super("TagEditor.Derived.TileName", IconUtil.getIcon("data_replace", IconUtil.S_32));
        this.context = context;

        // With no factory supplied, a default tag function factory is built over the designer
        // context, so the editors always receive a non-null factory.
        if (functionFactory == null) {
            this.functionFactory = new TagFunctionFactory(new ContextDelegateFunctionFactory(context), null);
        } else {
            this.functionFactory = functionFactory;
        }

        // Same fallback rule as the function factory: a null selection factory is replaced by a
        // default one built from the context.
        this.selFactory = selFactory == null ? new DefaultTagRefActionFactory(context) : selFactory;

        setLayout(new BorderLayout());
        banner = createBanner("TagEditor.Derived.Title");
        add(banner, BorderLayout.NORTH);

        JPanel viewPort = new JPanel(new MigLayout("fill"));

        ExpressionPropEditor read = new ExpressionPropEditor(TagProp.DeriveExpressionGetter);
        allFields.add(read);
        viewPort.add(read, "grow,push,wrap");

        ExpressionPropEditor write = new ExpressionPropEditor(TagProp.DeriveExpressionSetter);
        allFields.add(write);
        viewPort.add(write, "grow,push,wrap");
        add(viewPort, BorderLayout.CENTER);
    }

    @Override
    public boolean isRelevantFor(TagEditController tag) {
        // The constant is on the left, so a controller whose type is null yields false rather than
        // throwing.
        return TagType.DERIVED.equals(tag.getType());
    }

    /**
     * Property editor that hands loading, committing, change detection and enabling to an inner
     * subpanel. Its border title and tip label keys are both built from the property's enum name.
     */
    protected class ExpressionPropEditor extends AbstractDirectTagPropEditor {

        ExpressionEditorSubpanel editor;

        public ExpressionPropEditor(TagProp prop) {
            super(prop);
            setFill(true);
            setBorderText("TagEditor.Derived.Editor." + prop.name());
            initComponents();
        }

        @Override
        protected JComponent initMainComponent() {
            JPanel panel = new JPanel(new BorderLayout());

            // The enclosing category is passed as the path provider, so references typed in this
            // editor resolve against the category's current target.
            editor = new ExpressionEditorSubpanel(getTagProperty(), context, functionFactory, DerivedTagCategory.this);
            panel.add(new LocalizedLabel("TagEditor.Derived.Editor." + getTagProperty().name() + ".Tip"),
                    BorderLayout.NORTH);
            panel.add(editor, BorderLayout.CENTER);
            return panel;
        }

        @Override
        public void init(TagEditController tag) {
            super.init(tag);
            // The base editor is initialised before the subpanel, which then loads the expression
            // text from the same controller.
            editor.init(tag);
        }

        @Override
        public void commit() {
            // Commit goes only through the subpanel, which writes the expression straight into the
            // tag controller.
            editor.commit();
        }

        @Override
        public boolean isValueModified() {
            return editor.isChanged();
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            editor.setEnabled(enabled);
        }

    }

    /**
     * Wraps a tag expression editor for one property, keeping the controller from init so that
     * commit can write back to it.
     */
    protected class ExpressionEditorSubpanel extends AbstractCategorySubpanel {

        TagExpressionEditor editor;
        TagProp prop;
        TagEditController tag;

        public ExpressionEditorSubpanel(TagProp prop, DesignerContext context, FunctionFactory functionFactory,
                                        RelativePathProvider relativeProv) {
            super(new BorderLayout(), null, false);
            this.prop = prop;
            editor = new TagExpressionEditor(selFactory, context, functionFactory, relativeProv);
            initComponents();
        }

        protected void initComponents() {
            // Re-fires the inner editor's "changed" events from this panel, so listeners on the
            // subpanel see edits made in the editor.
            editor.addPropertyChangeListener("changed", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
                }
            });
            add(editor, BorderLayout.CENTER);
        }

        public void init(TagEditController tag) {
            this.tag = tag;
            editor.init(tag);
            // The stored value is cast to String, so the property must hold a string or null.
            editor.setExpression((String) tag.getOrDefault(prop));
            // Loading text into the editor can mark it changed, so the flag is cleared to keep a
            // freshly loaded tag from being reported as modified.
            setChanged(false);
        }

        /**
         * The argument is ignored, and the tag stored by init is used instead.
         */
        public void commit(TagEditController tag) {
            commit();
        }

        public void commit() {
            // Uses the controller captured in init, so calling this before init fails on a null
            // tag.
            tag.set(prop, editor.getExpression());
        }

        public String getExpression() {
            return editor.getExpression();
        }

        public boolean isChanged() {
            return editor.isChanged();
        }

        protected void setChanged(boolean b) {
            super.setChanged(b);
            // Both the panel's flag and the editor's flag are set, because isChanged reads only
            // the editor's.
            editor.setChanged(b);
        }
    }

    public TagPath getTagPath() {
        return getCurrentTarget().getPath();
    }

    public boolean restrictToSameSource() {
        return false;
    }

}
