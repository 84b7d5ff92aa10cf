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

/**
 * A base class for building status panel "widgets".
 */
public abstract class StatusPanel<T> extends LiveviewPanel {

    protected ListView<T> listView;
    
    public StatusPanel(final String id, final String titleKey, final IModel<? extends List<? extends T>> listModel) {
        this(id, new LenientResourceModel(titleKey), listModel);
    }

    public StatusPanel(String id, IModel<String> titleModel, final IModel<? extends List<? extends T>> listModel) {
        // Refreshes live contents once per second through the parent panel.
        super(id, Duration.ONE_SECOND);

        // Add a label for the panel title.  This way we can use static html markup for it instead of
        // having to set it in code
        add(new Label("panel-title", titleModel) {
            @Override
            public boolean isVisible() {
                return isTitleVisible();
            }
        });

        // Raw cast lets the wildcard list model satisfy ListView's exact list type.
        listView = new ListView<T>("items", (IModel) listModel) {
            
            @Override
            protected void populateItem(ListItem<T> item) {
                // The item object is captured when the row is built, so ItemContents keeps that
                // instance.
                item.add(new ItemContents("item-contents", item.getIndex(), item.getModelObject()));
            }
            
            @Override
            protected IModel<T> getListItemModel(IModel<? extends List<T>> listViewModel, int index) {
                // make compound property models so users don't have to use "item.modelobject" everywhere
                return new CompoundPropertyModel<T>(super.getListItemModel(listViewModel, index));
            }
        };
        add(listView);

        // "No Items" label
        add(new Label("noitems", getNoItemsLabel()) {
            public boolean isVisible() {
                // Checked on each render, so the label tracks the current list contents.
                return listView.getList().isEmpty();
            }
        });

        add(newFooterComponent("footer"));
    }

    protected boolean isTitleVisible() {
        return true;
    }

    protected class ItemContents extends Fragment {
        
        CollapseLink collapseLink;
        WebMarkupContainer container;

        ItemContents(String id, int index, T item) {
            // Markup comes from the "item-contents" fragment in this panel's own markup file.
            super(id, "item-contents", StatusPanel.this);

            // item name label
            add(newItemNameLabel("name", index, item));

            collapseLink = new CollapseLink("collapseLink", isStartExpanded()) {
                @Override
                protected void onExpandedChanged(AjaxRequestTarget target) {
                    // The container is assigned later in this constructor; the callback only runs
                    // after construction, so it is set by then.
                    target.add(container);
                }
            };
            add(collapseLink);
            
            LiveviewLink liveviewLink = new LiveviewLink("liveview") {
                @Override
                public void onAjaxUpdate(AjaxRequestTarget target) {
                    target.add(container);
                }
            };
            liveviewLink.setLiveView(defaultLiveViewOn());
            add(liveviewLink);

            // contents container and placeholder
            container = new WebMarkupContainer("contents-container") {
                @Override
                public boolean isVisible() {
                    // Visibility follows the collapse link, so collapsing removes the contents
                    // from output without rebuilding them.
                    return collapseLink.isExpanded();
                }
            };
            // Both flags are needed so a hidden container still leaves a placeholder that Ajax can
            // refresh into view.
            container.setOutputMarkupId(true);
            container.setOutputMarkupPlaceholderTag(true);
            container.add(newItemComponent("contents", item));
            
            add(container);
        }
        
    }
    /**
     * @return true to start out with liveview enabled by default, false otherwise.
     */
    protected boolean defaultLiveViewOn(){
        return false;
    }
    
    /**
     * Override this to return a page panel or other component you want to be rendered in the
     * footer.  By default it returns a component that's not visible.
     */
    protected Component newFooterComponent(String id) {
        return new WebMarkupContainer(id) {
            public boolean isVisible() {
                return false;
            }
        };
    }

    /**
     * Returns the model for the "No Items" label that gets displayed when the list is empty.
     */
    protected IModel getNoItemsLabel() {
        return new LenientResourceModel(getNoItemsLabelKey());
    }

    /**
     * Override this if you want to display something other than 'Status.Panel.NoItems'
     */
    protected String getNoItemsLabelKey() {
        return "Status.Panel.NoItems";
    }

    /**
     * Returns the Label component to display the name of each item.
     */
    protected Component newItemNameLabel(String id, int itemIndex, T item) {
        // Only string items get a name by default; other types need an override or a model-derived
        // label.
        if (item instanceof String) {
            return new Label(id, (String) item);
        } else {
            return new Label(id);
        }
    }

    /**
     * Subclasses must implement this method and return a component that will go in the 'content'
     * section of this panel;
     */
    protected abstract Component newItemComponent(String id, T item);

    /**
     * The default state of each item in the list when the page is first rendered.
     * Return 'true' to have each item expanded when the page loads, or 'false' for the items
     * to start collapsed (the user can still expanded them on the page).  Defaults to 'true'.
     */
    protected boolean isStartExpanded() {
        return true;
    }
}
