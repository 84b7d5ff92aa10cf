/*
 * Shows named values as two parallel rows, one of localized names and one of values. Both rows
 * read the same model, so each name lines up with its value by index.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.util.FirstLastCssAttributeAppender;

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
			@Override
			protected void populateItem(ListItem<NamedValue> item) {
				// The name key is resolved as a resource string for the header row.
				item.add(new Label(
					"name",
					new LenientResourceModel(item.getModelObject().getNameKey())));
			}
		});

		// Each item model is wrapped in a CompoundPropertyModel, so the value label, which has no
		// model of its own, reads the NamedValue's value property.
		add(new ListView<NamedValue>("values", model) {
			@Override
			protected void populateItem(ListItem<NamedValue> item) {
				item.add(new FirstLastCssAttributeAppender(item));

				item.add(new Label("value"));
			}

			@Override
			protected IModel<NamedValue> getListItemModel(
				IModel<? extends List<NamedValue>> listViewModel,
				int index) {

				// This will cause the label in the item's markup to be bound to "value",
				// instead of having to specify "value" in the markup
                return new CompoundPropertyModel<NamedValue>(super.getListItemModel(listViewModel, index));
            }
		});
	}
}
