/*
 * Renders a titled table whose rows come from the subclass's getItems list, each row showing a
 * title label and a body component that the subclass builds. The header label asks
 * isTableHeaderVisible for its visibility on every render. The footer slot is filled once, in the
 * constructor, from getFooter. Subclasses must supply getItems and createItemView and may override
 * the other hooks.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.DetachingModel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.util.Iterator;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.RefreshingView;
import org.apache.wicket.markup.repeater.util.ModelIteratorAdapter;
import org.apache.wicket.model.IModel;

public abstract class InfoTable<T> extends Panel {

    public InfoTable(String id, String titleKey) {
        this(id, new LenientResourceModel(titleKey));
    }

    public InfoTable(String id, IModel<String> title) {
        super(id);

        add(new Label("thead", title) {
            @Override
            public boolean isVisible() {
                return isTableHeaderVisible();
            }
        });

        // The refreshing view rebuilds its rows on each render by calling getItems again, so
        // changes to that list show on the next refresh.
        add(new RefreshingView("trow") {

            @Override
            protected Iterator<?> getItemModels() {
                Iterator<T> itemIterator = InfoTable.this.getItems().iterator();
                return new ModelIteratorAdapter<T>(itemIterator) {
                    @Override
                    protected IModel<T> model(T object) {
                        // Each item is wrapped in its own DetachingModel before it reaches
                        // populateItem.
                        return new DetachingModel<T>(object);
                    }
                };
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void populateItem(Item item) {
                T modelObject = (T) item.getModelObject();
                item.add(new Label("title", getItemTitle(modelObject)));
                item.add(createItemView("body", modelObject));
            }

        });

        add(getFooter("tfoot"));
    }

    protected abstract List<T> getItems();

    protected String getItemTitle(T modelObject) {
        // A null item gets an empty title instead of failing on toString.
        return modelObject == null ? "" : modelObject.toString();
    }

    protected abstract Component createItemView(String id, T modelObject);

    protected boolean isTableHeaderVisible() {
        return true;
    }

    protected Fragment getFooter(String id) {
        return new Fragment(id, "id", this);
    }

}
