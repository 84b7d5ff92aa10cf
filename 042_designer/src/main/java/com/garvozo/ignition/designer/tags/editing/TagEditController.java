/*
 * Holds the editing context for one tag configuration inside the inherited context property set.
 * The constructor stores the parent path and a support flag, and, when a binding set is given, a
 * sorted array of bindable parameter names. Later callers read these back through the getters. A
 * tree model and a parent data-type quality can be stored after construction. Bindings count as
 * supported exactly when a non-null binding set was passed.
 */
package com.garvozo.ignition.designer.tags.editing;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyConfigurationController;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.jidesoft.comparator.AlphanumComparator;

import java.util.Arrays;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;

public class TagEditController extends PropertyConfigurationController {
    /**
     * Context key for the tag path of the edited tag's parent; it has no default value.
     */
    public static final Property<TagPath> PARENT_PATH = new BasicProperty<>("parentPath", TagPath.class);

    public static final Property<Boolean> SUPPORTS_BINDINGS = new BasicProperty<>(
        "supportsBindings",
        Boolean.class,
        false
    );

    /**
     * A list of binding parameters valid for the target being edited.
     */
    public static final Property<String[]> BINDING_MODEL = new BasicProperty<>("bindingModel", String[].class, null);


    /**
     * Context key for a tree model, stored only when setTagTreeModel is called.
     */
    public static final Property<DefaultTreeModel> TAG_TREE_MODEL = new BasicProperty<>(
        "treeModel", DefaultTreeModel.class
    );

    /**
     * Context key for the result of the parent type check; it reads as Good until
     * setValidParentDataType stores another code.
     */
    public static final Property<QualityCode> VALID_PARENT_DATA_TYPE = new BasicProperty<>(
        "validParentDataType", QualityCode.class, QualityCode.Good
    );

    public TagEditController(
        TagPath parentPath,
        BoundPropertySet target,
        ConfigurationPropertyModel model,
        boolean isIntersection,
        boolean isExtension,
        boolean isUdtMember,
        Set<String> bindingModel
    ) {
        super(target, model, isIntersection, isExtension, isUdtMember);
        getContextProperties().set(PARENT_PATH, parentPath);
        // An empty but non-null set still turns bindings on, so supportsBindings can be true with
        // an empty parameter list.
        getContextProperties().set(SUPPORTS_BINDINGS, bindingModel != null);

        if (bindingModel != null) {
            String[] bm = bindingModel.toArray(new String[bindingModel.size()]);
            // Alphanumeric order keeps numbered names in natural order, e.g. "p2" before "p10",
            // where a plain string sort would put "p10" first.
            Arrays.sort(bm, new AlphanumComparator());

            getContextProperties().set(BINDING_MODEL, bm);
        }
    }


    public void setTagTreeModel(DefaultTreeModel model) {
        getContextProperties().set(TAG_TREE_MODEL, model);
    }

    public QualityCode getValidParentDataType() {
        // getOrDefault falls back to Good when nothing has been stored.
        return getContextProperties().getOrDefault(VALID_PARENT_DATA_TYPE);
    }

    public void setValidParentDataType(QualityCode qc) {
        getContextProperties().set(VALID_PARENT_DATA_TYPE, qc);
    }

    @Override
    public BoundPropertySet getTarget() {
        // The narrowing cast relies on the target given to the constructor being a
        // BoundPropertySet.
        return (BoundPropertySet) super.getTarget();
    }

    public TagPath getParentPath() {
        return getContextProperties().get(PARENT_PATH);
    }

    public String[] getBindables() {
        return getContextProperties().get(BINDING_MODEL);
    }

    @Override
    public boolean supportsBindings() {
        // Falls back to false if the flag was never stored.
        return getContextProperties().getNonNull(SUPPORTS_BINDINGS, false);
    }

    @Override
    public boolean isPropertyInherited(Property<?> prop) {
        // A property also counts as inherited when the whole edit is inherited and the model
        // defines the property, even if the base check says it is not.
        return super.isPropertyInherited(prop) ||
            (isInherited() && getModel().isModelProperty(prop));
    }
}
