/*
 * Renders one row per data sink and wraps each row's model in a CompoundPropertyModel, so child
 * labels whose ids are property paths, such as "dataStoreStatus.pendingDataCount", read their
 * values straight from the sink. Rows get CSS classes for position and availability. Several
 * children hide themselves when the sink is not a data store, and the same compound model backs
 * the progress bar, dropped count and metric table.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.web.components.StatMetricTable;

import java.util.List;

import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

/**
* A table that shows all the registered data sinks and their status.
*/
@SuppressWarnings("unchecked")
class DataSinkListView extends ListView<DataSinkInformation> {

    public DataSinkListView(String id, IModel model) {
        super(id,model);
    }

    /**
     * The cast to CompoundPropertyModel below depends on getListItemModel, which builds every row
     * model.
     */
    protected void populateItem(ListItem<DataSinkInformation> item) {
        // Mark the first and last rows with extra style classes.

        if (item.getIndex() == 0) {
            item.add(new AttributeAppender("class", new Model("first"), " "));
        } else if (item.getIndex() == getList().size() - 1) {
            item.add(new AttributeAppender("class", new Model("last"), " "));
        }
        
        // Appends "available" or "unavailable" to the class attribute, separated by a space from
        // any class added before.
        item.add(new AttributeAppender("class", new AvailabilityClassModel(item), " "));
        
        DataSinkInformation info = item.getModelObject();
        CompoundPropertyModel<DataSinkInformation> model = (CompoundPropertyModel<DataSinkInformation>) item.getModel();
        
        // With no description key the label is blank, and no bundle lookup is made.
        item.add(new Label("desc", info.getDescriptionKey() == null ? "" : BundleUtil.get().getStringLenient(info.getDescriptionKey())));

        item.add(new AvailableLabel("available"));
        item.add(new DataStoreProgressBar("pbar", 240, 12, new DataSinkDisplay.PBarModel(model)));
        // No model is given, so the label uses the compound model and reads the property named by
        // its id.
        item.add(new Label("dataStoreStatus.pendingDataCount"));
        
        WebMarkupContainer qContainer = new QuarantineContainer("quarantine-container");
        qContainer.add(new Label("dataStoreStatus.quarantinedDataCount"));
        item.add(qContainer);
        
        item.add(new Label("dataStoreStatus.maxRecords"));
        // bind gives a model for the dropped count alone, which DroppedCountLabel reads as an
        // Integer for its visibility test.
        item.add(new DroppedCountLabel("dropCount", model.bind("dataStoreStatus.droppedDataCount")));
        item.add(new StoreMessagesView("storeMessages", info.getMessages()));
        
        StatMetricTable table = new DataSinkMetricTable("metrics");
        IModel<StatMetric> storageMetric = model.bind("dataStoreStatus.storageMetric");
        IModel<StatMetric> takeMetric = model.bind("dataStoreStatus.takeMetric");
        IModel<StatMetric> forwardMetric = model.bind("dataStoreStatus.forwardMetric");
        
        // Each key labels one metric row bound to the matching property of the sink's store
        // status.
        table.addMetric("StoreAndForward.Words.Store", storageMetric);
        table.addMetric("StoreAndForward.Words.Take", takeMetric);
        table.addMetric("StoreAndForward.Words.Forward", forwardMetric);
        
        item.add(table);
        
        
    }
    
    /**
     * Wrapping the default item model is what lets the labels whose ids are property paths
     * resolve.
     */
    protected IModel<DataSinkInformation> getListItemModel(final IModel<? extends List<DataSinkInformation>> listViewModel, int index) {
        return new CompoundPropertyModel<DataSinkInformation>(super.getListItemModel(listViewModel, index));
    }

}
