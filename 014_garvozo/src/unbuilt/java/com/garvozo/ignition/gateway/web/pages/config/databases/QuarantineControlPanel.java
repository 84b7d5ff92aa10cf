/*
 * Shows a configuration panel that lists, for each store name from
 * HistoryStatus.HistoryStoreModel, the quarantined data entries the gateway history manager
 * reports for that store, with a retry link and a delete link on each entry. An outer ListView
 * makes one item per store. Each store item gets its own QuarantinedDataInfoModel, which fetches
 * the entries from the history manager again on each request, and an inner ListView that binds its
 * labels through a CompoundPropertyModel. Both links hand the store name and the entry's id to the
 * history manager as a one-element list. Placeholders appear when a store has no entries or when
 * there are no stores.
 */
package com.garvozo.ignition.gateway.web.pages.config.databases;

import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.history.QuarantinedDataInfo;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.NotePanel;
import com.garvozo.ignition.gateway.web.components.TruncatingLabel;
import com.garvozo.ignition.gateway.web.pages.status.HistoryStatus;

import java.util.Arrays;
import java.util.List;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

public class QuarantineControlPanel extends ConfigPanel {

    /**
     * Kept as a field so the no-stores NotePanel can check the current store list when it decides
     * whether to show.
     */
    ListView storeList;
    
    public QuarantineControlPanel() {
        storeList = new ListView<String>("stores", new HistoryStatus.HistoryStoreModel()) {

            @Override
            protected void populateItem(ListItem<String> item) {
                item.add(new Label("name", item.getModelObject()));
                
                final String storeName = item.getModelObject();
                // One model instance feeds both the rows ListView and the no-rows container, so
                // both see the same loaded list within a request.
                final IModel<List<QuarantinedDataInfo>> listModel = new QuarantinedDataInfoModel(storeName);
                
                ListView list = new ListView<QuarantinedDataInfo>("rows", listModel) {

                    @Override
                    protected void populateItem(ListItem<QuarantinedDataInfo> subItem) {
                        // These labels get no model of their own; the compound model from
                        // getListItemModel turns each component id into a property read on the
                        // entry.
                        subItem.add(new TruncatingLabel("description"));

                        subItem.add(new Label("quarantineReason"));
                        subItem.add(new Label("dataCount"));
                        
                        QuarantinedDataInfo info = subItem.getModelObject();
                        
                        // Only the entry's id is captured, so the link acts on the entry rendered
                        // in this row even after the list model reloads.
                        subItem.add(new RetryLink("retry-link", storeName, Model.of(info.getId())));
                        subItem.add(new DeleteLink("delete-link", storeName, Model.of(info.getId())));
                    }
                    
                    @Override
                    protected IModel<QuarantinedDataInfo> getListItemModel(final IModel<? extends List<QuarantinedDataInfo>> listViewModel, final int index) {
                        IModel<QuarantinedDataInfo> model = super.getListItemModel(listViewModel, index);
                        
                        // Wrapping the per-row model lets child components with no model resolve
                        // their ids as property names on the QuarantinedDataInfo.
                        return new CompoundPropertyModel<QuarantinedDataInfo>(model);
                    }
                };
              
                item.add(list);
                item.add(new WebMarkupContainer("no-rows", listModel) {
                    public boolean isVisible() {
                        List<QuarantinedDataInfo> list = (List<QuarantinedDataInfo>) getDefaultModelObject();
                        // A null list counts as empty, so the placeholder also shows when the
                        // history manager returns nothing.
                        return list == null || list.isEmpty();
                    }
                });
            }
        };
        
        add(storeList);
        
        add(new NotePanel("no-stores", "StoreAndForwardRecordActionTable.NoRows") {
            public boolean isVisible() {
                // Reads the store list through the ListView's model, so this updates with the
                // stores at each render.
                return storeList.getList().isEmpty();
            }
            
        });
    }
    
    @Override
    protected boolean isTitleVisible() {
        return false;
    }
    
    private class RetryLink extends Link<Long> {
        
        String storeName;
        
        public RetryLink(String id, String storeName, IModel<Long> model) {
            super(id, model);
            
            this.storeName = storeName;
        }
        
        @Override
        public void onClick() {
            try {
                // The single id is wrapped in a one-element list for the batch call; a success
                // message is only shown when no exception is thrown.
                SRContext.get().getHistoryManager().unquarantineData(storeName, Arrays.asList(getModelObject()));
                
                info(getString("Config.History.StoreAndForwardSettings.QuarantineTab.RetryLink.Success"));
            } catch(Exception ex) {
                // Errors go to the session rather than propagating out of the click handler.
                SRSession.get().error(ex);
            }
        }
    }
    
    private class DeleteLink extends Link<Long> {
        
        String storeName;
        
        public DeleteLink(String id, String storeName, IModel<Long> model) {
            super(id, model);
            
            this.storeName = storeName;
        }
        
        @Override
        public void onClick() {
            try {
                SRContext.get().getHistoryManager().deleteQuarantinedData(storeName, Arrays.asList(getModelObject()));
                
                info(getString("Config.History.StoreAndForwardSettings.QuarantineTab.DeleteLink.Success"));
            } catch(Exception ex) {
                SRSession.get().error(ex);
            }
        }
    }
    
    /**
     * The entries are loaded on first access in a request and dropped on detach, so each render
     * asks the history manager again.
     */
    private static class QuarantinedDataInfoModel extends LoadableDetachableModel<List<QuarantinedDataInfo>> {
        String storeName;
        
        public QuarantinedDataInfoModel(String storeName) {
            this.storeName = storeName;
        }
        
        @Override
        protected List<QuarantinedDataInfo> load() {
            return SRContext.get().getHistoryManager().getQuarantinedDataInfo(storeName);
        }
    }
    
    
    @Override
    public String[] getMenuPath() {
        // Returns the same path as StoreAndForwardTabs, so this panel sits under that menu entry.
        return StoreAndForwardTabs.PATH;
    }

    @Override
    protected String getTipLabelKey() {
        return "Config.History.StoreAndForwardSettings.QuarantineTab.Tip";
    }
}
