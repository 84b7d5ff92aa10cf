/*
 * Lays out a list of NamedValue entries as two parallel rows: one repeater renders each entry's
 * name from its resource key, the other its value. Both repeaters read the same list model, so the
 * nth name and the nth value line up.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.util.FirstLastCSSAttributeAppender;

import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;

public class HorizontalInfoTable extends Panel {
    public HorizontalInfoTable(String id, IModel<List<NamedValue>> model) {
        super(id, model);
        add(new ListView<NamedValue>("names", model) {
            protected void populateItem(ListItem<NamedValue> item) {
                item.add(new Label("name",
                    new LenientResourceModel(item.getModelObject().getNameKey())));
            }
        });
        add(new ListView<NamedValue>("values", model) {
            protected void populateItem(ListItem<NamedValue> item) {
                item.add(new FirstLastCSSAttributeAppender(item));
                item.add(new Label("value"));
            }

            @Override
            protected IModel<NamedValue> getListItemModel(IModel<? extends List<NamedValue>> listViewModel, int index) {
                // Wrapping each item model in a CompoundPropertyModel lets the model-less Label
                // with id value read the entry's value property, which is found by the component
                // id.
                return new CompoundPropertyModel<>(super.getListItemModel(listViewModel, index));
            }
        });
    }
}
