/*
 * Abstract panel that lists items from a model, each shown as a collapsible fragment with a name,
 * a collapse link, a live-view link and a component built by the subclass. Every item model is
 * wrapped in a CompoundPropertyModel, so bare labels inside an item read that item's properties. A
 * "no items" label appears only while the list is empty. Protected hooks set title visibility, the
 * footer, the empty text, item names, the starting expanded state and the live-view defaults.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.time.Duration;

public abstract class StatusPanel<T> extends LiveviewPanel {

    protected ListView<T> listView;

    public StatusPanel(String id, String titleKey, IModel<? extends List<? extends T>> listModel) {
        this(id, new LenientResourceModel(titleKey), listModel);
    }

    public StatusPanel(String id, IModel<String> titleModel, IModel<? extends List<? extends T>> listModel)
    {
        // Passes a one-second Duration to the LiveviewPanel constructor.
        super(id, Duration.ONE_SECOND);

        add(new Label("panel-title", titleModel) {
            public boolean isVisible() {
                return isTitleVisible();
            }
        });

        // The unchecked cast narrows the wildcard list type so ListView accepts it; the list is
        // only read here, never added to.
        listView = new ListView<T>("items", (IModel<? extends List<T>>) listModel) {
            @Override
            protected void populateItem(ListItem<T> item) {
                // Each row's body comes from getItemContents, which subclasses can override to
                // supply another fragment.
                item.add(getItemContents(item.getIndex(), item.getModelObject()));
            }

            @Override
            protected IModel<T> getListItemModel(IModel<? extends List<T>> listViewModel, int index) {
                IModel<T> childModel = super.getListItemModel(listViewModel, index);
                // Wrapping the default item model lets components with no model of their own, such
                // as the fallback name label, take their values from the item's properties.
                return new CompoundPropertyModel<T>(childModel);
            }
        };
        add(listView);

        add(new Label("noitems", getNoItemsLabel()) {
            @Override
            public boolean isVisible() {
                // Checked on every render, so the message tracks the current list contents.
                return listView.getList().isEmpty();
            }
        });


        // The default footer is a container that is never visible; subclasses override
        // newFooterComponent to show one.
        add(newFooterComponent("footer"));
    }

    protected boolean isTitleVisible() {
        return true;
    }

    protected Fragment getItemContents(int index, T modelObject) {
        return new ItemContents("item-contents", index, modelObject);
    }


    protected boolean defaultLiveViewOn() {
        return false;
    }

    protected boolean isLiveViewLinkVisible() {
        return true;
    }

    protected Component newFooterComponent(String id) {
        return new WebMarkupContainer(id) {
            @Override
            public boolean isVisible() {
                return false;
            }
        };
    }

    protected IModel getNoItemsLabel() {
        return new LenientResourceModel(getNoItemsLabelKey());
    }

    protected String getNoItemsLabelKey() {
        return "Status.Panel.NoItems";
    }

    protected Component newItemNameLabel(String id, int itemIndex, T modelObject) {
        // A String item is used directly as its own name; any other item gets a bare label, which
        // resolves its id as a property of the item through the compound model.
        if (modelObject instanceof String) {
            return new Label(id, (String)modelObject);
        } else {
            return new Label(id);
        }
    }

    protected abstract Component newItemComponent(String id, T modelObject);

    protected boolean isStartExpanded() {
        return true;
    }

    protected class ItemContents extends Fragment {

        protected CollapseLink collapseLink;
        protected WebMarkupContainer container;
        protected Component component;

        protected ItemContents(String id, int index, T modelObject) {
            // The fragment takes its markup from the "item-contents" fragment in this panel's
            // markup.
            super(id, "item-contents", StatusPanel.this);

            add(newItemNameLabel("name", index, modelObject));

            // The callback uses container, which is assigned later in this constructor; that works
            // because the callback only runs on an Ajax request after construction.
            collapseLink = new CollapseLink("collapseLink", isStartExpanded()) {
                @Override
                protected void onExpandedChanged(AjaxRequestTarget target) {
                    // Re-renders the contents container so its visibility follows the new expanded
                    // state, then calls the overridable hook.
                    target.add(container);
                    ItemContents.this.onExpandedChanged(target);
                }
            };
            add(collapseLink);

            LiveviewLink liveviewLink = new LiveviewLink("liveview") {
                @Override
                public void onAjaxUpdate(AjaxRequestTarget target) {
                    target.add(container);
                }
                @Override
                public boolean isVisible() {
                    return isLiveViewLinkVisible();
                }
            };
            // Live view starts off unless a subclass overrides defaultLiveViewOn.
            liveviewLink.setLiveView(defaultLiveViewOn());
            add(liveviewLink);

            // The subclass component is created before its container and added to it below.
            component = newItemComponent("contents", modelObject);

            container = new WebMarkupContainer("contents-container") {
                @Override
                public boolean isVisible() {
                    // The contents are shown only while the collapse link reports the item as
                    // expanded.
                    return collapseLink.isExpanded();
                }
            };
            container.setOutputMarkupId(true);
            // The markup id and placeholder tag let Ajax find and replace the container even while
            // it is hidden, so it can reappear when expanded again.
            container.setOutputMarkupPlaceholderTag(true);

            container.add(this.component);
            add(container);
        }

        protected void onExpandedChanged(AjaxRequestTarget target) {
            // empty by default
        }
    };
}
