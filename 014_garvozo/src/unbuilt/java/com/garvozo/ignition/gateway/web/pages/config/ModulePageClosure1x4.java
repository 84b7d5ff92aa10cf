/*
 * List view of one category's installed modules, with one row per GatewayModule. Each row's model
 * is wrapped in a CompoundPropertyModel, so labels created with only an id, such as info.name or
 * state, read the property path equal to their id from the module. Each row also gets a fault
 * label that is shown only for faulted modules, and an action strip built by the owning
 * ModulePage.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.gateway.model.GatewayModule;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;

class ModulePageClosure1x4 extends ListView<GatewayModule> {
    final ModulePageClosure categoryView;

    ModulePageClosure1x4(final ModulePageClosure categoryView, String id, IModel model) {
        super(id, model);
        this.categoryView = categoryView;
    }

    @Override
    protected void populateItem(@Nonnull ListItem<GatewayModule> item) {
        // Uses the same striping as the quarantine rows: indexes 1, 3 and so on get the odd class.
        if (item.getIndex() % 2 == 1) {
            item.add(new AttributeModifier("class", "odd"));
        }

        ModuleInfo module = item.getModelObject().getInfo();

        item.add(new Label("info.name"));
        item.add(new Label("info.description"));
        // The version label is given its verbose string explicitly, since its id alone would
        // display the version object itself.
        item.add(new Label("info.version", module.getVersion().getVerboseString()));

        item.add(new Label("info.licenseState.licenseMode"));
        item.add(new Label("state"));
        // The fault label and its model both hold this row's item, so they read its module on
        // every render.
        item.add(new FaultedStateLabel(this, "substate", new FaultCauseModel(this, item), item));

        // Actions are built by the owning page, reached through the category view.
        categoryView.modulePage.addModuleActions(item, module);
    }

    /**
     * Wrapping each row model in a CompoundPropertyModel is what lets the id-only labels above
     * resolve info.name, state and the rest against the row's module.
     */
    @Override
    protected IModel<GatewayModule> getListItemModel(IModel<? extends List<GatewayModule>> listViewModel, int index) {
        return new CompoundPropertyModel<>(super.getListItemModel(listViewModel, index));
    }
}
