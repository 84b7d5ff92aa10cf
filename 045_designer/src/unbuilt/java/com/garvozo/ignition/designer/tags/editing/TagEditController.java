/*
 * Extends the property configuration controller with tag-editing context stored in its context
 * properties. The stored values are the parent path, whether bindings are supported, the sorted
 * bindable names, the tag tree model and a quality code for the parent data type. Getters read
 * these values back from the same property set, so setters such as setTagTreeModel must run before
 * components read them.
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

    public static final Property<TagPath> PARENT_PATH = new BasicProperty<>("parentPath", TagPath.class);
    public static final Property<Boolean> SUPPORTS_BINDINGS = new BasicProperty<>("supportsBindings", Boolean.class, false);
    public static final Property<String[]> BINDING_MODEL = new BasicProperty<>("bindingModel", String[].class, null);
    public static final Property<DefaultTreeModel> TAG_TREE_MODEL = new BasicProperty<>("treeModel", DefaultTreeModel.class);
    /**
     * Defaults to Good when setValidParentDataType is never called.
     */
    public static final Property<QualityCode> VALID_PARENT_DATA_TYPE = new BasicProperty<>("validParentDataType", QualityCode.class, QualityCode.Good);

    public TagEditController(TagPath parentPath,
                             BoundPropertySet target,
                             ConfigurationPropertyModel model,
                             boolean isIntersection,
                             boolean isExtension,
                             Set<String> bindingModel) {
        super(target, model, isIntersection, isExtension);
        getContextProperties().set(PARENT_PATH, parentPath);
        // Bindings are supported whenever a set is passed, even an empty one; a null set leaves
        // BINDING_MODEL at its null default.
        getContextProperties().set(SUPPORTS_BINDINGS, bindingModel != null);
        if (bindingModel != null) {
            String[] bm = bindingModel.toArray(new String[bindingModel.size()]);
            // Alphanumeric order puts numeric runs in numeric order, so {"b10","a","b2"} becomes
            // a, b2, b10.
            Arrays.sort(bm, new AlphanumComparator());
            getContextProperties().set(BINDING_MODEL, bm);
        }
    }

    public void setTagTreeModel(DefaultTreeModel model) {
        getContextProperties().set(TAG_TREE_MODEL, model);
    }

    public void setValidParentDataType(QualityCode qc) {
        getContextProperties().set(VALID_PARENT_DATA_TYPE, qc);
    }

    @Override
    public BoundPropertySet getTarget() {
        return (BoundPropertySet) super.getTarget();
    }

    public TagPath getParentPath() {
        return getContextProperties().get(PARENT_PATH);
    }

    /**
     * Returns the sorted array stored by the constructor, or the property's null default when the
     * constructor got a null binding set.
     */
    public String[] getBindables() {
        return getContextProperties().get(BINDING_MODEL);
    }

    @Override
    public boolean supportsBindings() {
        return getContextProperties().getNonNull(SUPPORTS_BINDINGS, false);
    }

    @Override
    public boolean isPropertyInherited(Property<?> prop) {
        // Because && binds tighter than ||, a property also counts as inherited when the whole
        // controller is inherited and the property belongs to the model.
        return super.isPropertyInherited(prop) || isInherited() && getModel().isModelProperty(prop);
    }
}
