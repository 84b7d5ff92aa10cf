/*
 * Serves the store-and-forward status pages. It gives a summary across all history stores and a
 * per-store breakdown of the sink chain and its quarantined items. It also has actions that
 * unquarantine, delete, export to XML or import from XML quarantined data. Each handler takes the
 * gateway context from the request and works through its history manager. Each store's status is a
 * list of DataSinkInformation: entry 0 is the store and later entries are sinks down the chain.
 * The edge historian name is cached per instance and kept current by a record listener.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.dataroutes.EdgeAccessControl;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccessControl;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.history.DataStoreStatus;
import com.garvozo.ignition.gateway.history.QuarantinedDataInfo;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class StoreAndForwardRoutes {

    /**
     * Written into the writer before exportQuarantinedToXML appends the exported data after it.
     */
    private static final String XML_PREAMBLE = "<?xml version=\"1.0\"?>\n";

    /**
     * Loaded lazily by getEdgeHistorianName and then replaced by the listener whenever the edge
     * system properties record is updated.
     */
    private String edgeHistorianName = null;
    /**
     * Guards the lazy load of the name and the single registration of the listener.
     */
    private Object edgeHistorianNameLock = new Object();
    /**
     * Created and registered at most once per instance, so repeated summary requests do not stack
     * listeners.
     */
    private RecordListenerAdapter<EdgeSystemPropertiesRecord> edgePropsListener = null;

    public void mount(RouteGroup routes) {
        routes.newRoute("/store_forward")
                .handler(this::getHistoryStoreData)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();

        // Path parameters such as :storeName are read back with getParameter inside each handler
        // lambda.
        routes.newRoute("/store_forward_detail/:storeName")
                .handler((req, res) -> getStoreDetails(req, res, req.getParameter("storeName")))
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();

        routes.newRoute("/store_forward_unquarantine/:storeName")
                .method(HttpMethod.DELETE)
                .handler((req, res) -> unquarantine(req, res, req.getParameter("storeName")))
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();

        routes.newRoute("/store_forward_unquarantine_id/:storeName/:id")
                .method(HttpMethod.DELETE)
                .handler((req, res) -> unquarantineId(req, res, req.getParameter("storeName"), req.getParameter("id")))
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();

        // Deleting discards quarantined data, so it needs both status and config access, where
        // unquarantining needs only status.
        routes.newRoute("/store_forward_delete/:storeName")
                .method(HttpMethod.DELETE)
                .handler((req, res) -> deleteQuarantine(req, res, req.getParameter("storeName")))
                .type("application/json")
                .restrict(RouteAccessControl.requireAll(
                        WicketAccessControl.STATUS_SECTION,
                        WicketAccessControl.CONFIG_SECTION
                ))
                .mount();

        routes.newRoute("/store_forward_delete_id/:storeName/:id")
                .method(HttpMethod.DELETE)
                .handler((req, res) -> deleteId(req, res, req.getParameter("storeName"), req.getParameter("id")))
                .type("application/json")
                .restrict(RouteAccessControl.requireAll(
                        WicketAccessControl.STATUS_SECTION,
                        WicketAccessControl.CONFIG_SECTION
                ))
                .mount();

        // Export and import also require EdgeAccessControl.NOT_EDGE besides status and config
        // access.
        routes.newRoute("/store_forward_export_id/:storeName/:id")
                .handler((req, res) -> exportData(req, res, req.getParameter("storeName"), req.getParameter("id")))
                .type("text/xml")
                .restrict(RouteAccessControl.requireAll(
                        WicketAccessControl.STATUS_SECTION,
                        WicketAccessControl.CONFIG_SECTION,
                        EdgeAccessControl.NOT_EDGE)
                )
                .mount();

        // No type is set because the handler answers with a redirect and an empty body.
        routes.newRoute("/store_forward_import/:storeName")
                .method(HttpMethod.POST)
                .handler((req, res) -> importData(req, res, req.getParameter("storeName")))
                .restrict(RouteAccessControl.requireAll(
                        WicketAccessControl.STATUS_SECTION,
                        WicketAccessControl.CONFIG_SECTION,
                        EdgeAccessControl.NOT_EDGE)
                )
                .mount();
    }

    @Contract("_,_->!null")
    private Object getHistoryStoreData(@Nonnull RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();
        boolean isEdge = PlatformEdition.isEdge();
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        // The array is attached first and filled later; the JSONObject holds the array itself, so
        // stores added afterwards still appear in the output.
        try {
            json.put("stores", jsonArray);
        } catch (JSONException ignore) {
        }
        int totalDropped = 0;
        int totalQuarantined = 0;
        double aggregateThroughput = 0;
        boolean edgeRemoteHistoryEnabled = false;
        boolean enterpriseInstalled = false;
        // Enterprise module presence is checked, and reported, only on edge.
        if (isEdge) {
            enterpriseInstalled = EdgePlugin.ENTERPRISE.modulesAreInstalled(context.getModuleManager());
        }
        // storeCount is this list's size, so it still counts a store whose entry was dropped by a
        // JSONException below.
        List<String> stores = context.getHistoryManager().getStores(null);
        for( String storeName : stores ) {
            try {
                JSONObject storeJson = new JSONObject();
                storeJson.put("storeName", storeName);
                // The first DataSinkInformation we get is for the store itself.
                // Each subsequent one is a DataSink in the store->DataSink chain.
                List<DataSinkInformation> dataSinkInfoList = context.getHistoryManager().getStatusInfo(storeName);
                // A store with no status info is listed only as unavailable, with no quarantined
                // count or throughput.
                if( dataSinkInfoList != null && dataSinkInfoList.size() > 0 ) {
                    int quarantined = 0;
                    // Messages from every sink in the chain are flattened into one list, skipping
                    // sinks with null message lists; the key is added only when at least one
                    // message exists.
                    List<String> msgs = dataSinkInfoList.stream()
                            .filter(sinkInfo -> sinkInfo.getMessages() != null)
                            .flatMap(sinkInfo -> sinkInfo.getMessages().stream())
                            .map(LocalizedString::toString)
                            .collect(Collectors.toList());

                    if( msgs.size() > 0 ) {
                        storeJson.put("messages", msgs);
                    }
                    for( int i=0; i < dataSinkInfoList.size(); i++ ) {
                        DataSinkInformation info = dataSinkInfoList.get(i);
                        DataStoreStatus dsStatus = info.getDataStoreStatus();
                        // dsStatus may be null for sinks that are not stores
                        if( dsStatus != null ) {
                            totalDropped += dsStatus.getDroppedDataCount();
                            quarantined += dsStatus.getQuarantinedDataCount();
                            // E.g. for a store followed by one forwarding sink, dropped and
                            // quarantined counts come from every entry with a DataStoreStatus, but
                            // storeThroughput comes only from entry 0.
                            if( i == 0 ) {
                                // The storage throughput is taken only from the
                                // first DataSinkInformation in the list (the store itself)
                                StatMetric storeMetric = dsStatus.getStorageMetric();
                                if( storeMetric != null ) {
                                    double throughPut = storeMetric.getThroughput();
                                    // A throughput of -1 or lower counts as not available: it is
                                    // neither added to the aggregate nor reported.
                                    if( throughPut > -1.0 ) {
                                        aggregateThroughput += throughPut;
                                        storeJson.put("storeThroughput", throughPut);
                                    }
                                }
                            }
                        }
                        // The edge historian's store with a sink whose description key contains
                        // "Remote" sets remoteHistoryEnabled; this is checked for every sink, and
                        // once loaded the name comes from the cache.
                        if( getEdgeHistorianName(context).equals(storeName) &&
                            info.getDescriptionKey().contains("Remote")) {
                            edgeRemoteHistoryEnabled = true;
                        }
                        // Store availability and forward throughput come from the last sink in the chain.
                        if( i > 0 && i == dataSinkInfoList.size()-1 ) {
                            storeJson.put("isAvailable", info.isAvailable());
                            StatMetric storeMetric = info.getStorageMetric();
                            if( storeMetric != null ) {
                                double throughPut = storeMetric.getThroughput();
                                if (throughPut > -1.0) {
                                    storeJson.put("forwardThroughput", throughPut);
                                }
                            }
                        }
                    }
                    // quarantined sums all entries of this store before it is added to the
                    // gateway-wide total.
                    storeJson.put("quarantined", quarantined);
                    totalQuarantined += quarantined;
                }
                else {
                    storeJson.put("isAvailable", false);
                }
                // A JSONException anywhere above drops only the store being built, and the loop
                // goes on with the next store.
                jsonArray.put(storeJson);
            }
            catch( JSONException ignore) {
            }
        }
        try {
            json.put("storeCount", stores.size());
            json.put("totalDropped", totalDropped);
            json.put("totalQuarantined", totalQuarantined);
            json.put("aggregateThroughput", aggregateThroughput);
            json.put("isEdge", isEdge);
            // Non-edge responses carry isEdge false and leave out the two edge keys.
            if(isEdge) {
                json.put("enterpriseInstalled", enterpriseInstalled);
                json.put("remoteHistoryEnabled", edgeRemoteHistoryEnabled);
            }
        } catch (JSONException ignore) {}
        return json;
    }

    @Contract("_,_,_->!null")
    private JSONObject getStoreDetails(@Nonnull RequestContext request, HttpServletResponse response, @Nonnull String storeName) throws IllegalArgumentException {
        GatewayContext context = request.getGatewayContext();
        JSONObject json = new JSONObject();
        // A null list gives an empty stores array, because the loop condition checks for null on
        // each pass.
        List<DataSinkInformation> dataSinkInfoList = context.getHistoryManager().getStatusInfo(storeName);
        int quarantined = 0;
        try {
            JSONObject storeInfoJson = new JSONObject();
            JSONArray stores = new JSONArray();
            DataSinkInformation dsi = null;
            for( int i=0; dataSinkInfoList != null && i < dataSinkInfoList.size(); i++ ) {
                dsi = dataSinkInfoList.get(i);
                JSONObject dsiJS = new JSONObject();
                // getStringLenient turns the description key into a display name.
                dsiJS.put("name", BundleUtil.get().getStringLenient(dsi.getDescriptionKey()));
                dsiJS.put("available", dsi.isAvailable());
                dsiJS.put("isStore", dsi.isDataStore());
                DataStoreStatus s = dsi.getDataStoreStatus();
                StatMetric storeMetric = dsi.getStorageMetric();
                if( storeMetric != null ) {
                    dsiJS.put("storeThroughput", storeMetric.getThroughput());
                    dsiJS.put("storeThroughputUnit", storeMetric.getTimeUnit().toString());
                }
                // Pending, max, dropped and forward throughput are reported only for entries with
                // a DataStoreStatus, which sinks that are not stores lack.
                if( s != null ) {
                    dsiJS.put("pending", s.getPendingDataCount());
                    dsiJS.put("max", s.getMaxRecords());
                    dsiJS.put("dropped", s.getDroppedDataCount());
                    dsiJS.put("forwardThroughput", s.getForwardMetric().getThroughput());
                    dsiJS.put("forwardThroughputUnit", s.getForwardMetric().getTimeUnit().toString());
                }
                stores.put(dsiJS);
            }
            json.put("stores", stores);
            json.put("name", storeName);
        } catch (JSONException ignore) {
        }

        JSONArray jsonArray = new JSONArray();
        // Each quarantined item becomes an object with id, count, description and reason; the
        // array is attached before it is filled, as in the summary.
        List<QuarantinedDataInfo> quarantinedDataInfoList = context.getHistoryManager().getQuarantinedDataInfo(storeName);
        try {
            json.put("quarantinedItems", jsonArray);
            json.put("quarantined", quarantined);

            for (QuarantinedDataInfo quarantinedDataInfo : quarantinedDataInfoList) {
                JSONObject quarantineInfoJson = new JSONObject();
                quarantineInfoJson.put("id", quarantinedDataInfo.getId());
                quarantineInfoJson.put("count", quarantinedDataInfo.getDataCount());
                quarantineInfoJson.put("description", quarantinedDataInfo.getDescription());
                quarantineInfoJson.put("reason", quarantinedDataInfo.getQuarantineReason());

                jsonArray.put(quarantineInfoJson);
            }
        } catch (JSONException ignore) {
        }
        return json;
    }

    @Contract("_,_,_->!null")
    private JSONObject unquarantine(@Nonnull RequestContext request, HttpServletResponse response, @Nullable String storeName) {
        GatewayContext context = request.getGatewayContext();
        JSONObject json = new JSONObject();
        // The count is the number of quarantine ids collected before the call, so a store with
        // nothing quarantined answers 0.
        int count = unquarantineForStore(context, storeName);
        try {
            json.put("count", count);
        } catch (JSONException ignore) {
        }
        return json;
    }

    /**
     * Returns a single quarantined item to production
     */
    @Contract("_,_,_,_->!null")
    private JSONObject unquarantineId(@Nonnull RequestContext request, HttpServletResponse response, @Nullable String storeName, @Nonnull String id)  {
        GatewayContext context = request.getGatewayContext();
        JSONObject json = new JSONObject();

        // Long.parseLong throws NumberFormatException for a non-numeric id before anything is
        // unquarantined; on success the response is an empty object.
        context.getHistoryManager().unquarantineData(storeName, Collections.singletonList(Long.parseLong(id)));
        return json;
    }

    /**
     * Collects every quarantined id for the store and passes them all in one call, returning that
     * list's size.
     */
    private int unquarantineForStore(@Nonnull GatewayContext context, @Nullable String storeName) {
        List<Long> ids = getQuarantineIdsForStore(context, storeName);
        context.getHistoryManager().unquarantineData(storeName, ids);
        return ids.size();
    }

    /**
     * Same shape as unquarantine, but the ids are deleted, and the count comes from
     * deleteForStore.
     */
    @Contract("_,_,_->!null")
    private JSONObject deleteQuarantine(@Nonnull RequestContext request, HttpServletResponse response, @Nullable String storeName) {
        GatewayContext context = request.getGatewayContext();
        JSONObject json = new JSONObject();
        int count = deleteForStore(context, storeName);
        try {
            json.put("count", count);
        } catch (JSONException ignore) {
        }
        return json;
    }

    @Contract(value = "_,_,_,_->!null", pure = false)
    private JSONObject deleteId(@Nonnull RequestContext request, HttpServletResponse response, @Nullable String storeName, @Nonnull String id) {
        GatewayContext context = request.getGatewayContext();
        JSONObject json = new JSONObject();

        // Same parsing rule as unquarantineId: a non-numeric id throws before anything is deleted.
        context.getHistoryManager().deleteQuarantinedData(storeName, Collections.singletonList(Long.parseLong(id)));

        return json;
    }

    /**
     * Mirrors unquarantineForStore: it lists the ids, then deletes them all in one call.
     */
    private int deleteForStore(@Nonnull GatewayContext context, @Nullable String storeName) {
        List<Long> ids = getQuarantineIdsForStore(context, storeName);
        context.getHistoryManager().deleteQuarantinedData(storeName, ids);
        return ids.size();
    }

    @Contract("_,_->!null")
    private List<Long> getQuarantineIdsForStore(@Nonnull GatewayContext context, @Nullable String storeName) {
        List<QuarantinedDataInfo> quarantineList = context.getHistoryManager().getQuarantinedDataInfo(storeName);
        // The capacity has a floor of 1, but the list starts empty either way, so an empty
        // quarantine gives an empty id list.
        List<Long> ids = new ArrayList<>(Math.max(quarantineList.size(), 1));
        if (!quarantineList.isEmpty()) {
            quarantineList.forEach(quarantinedItem -> ids.add(quarantinedItem.getId()));
        }
        return ids;
    }

    /**
     * Route that exports a single quarantined item as an XML document,
     * returned as the response body.
     */
    private String exportData(RequestContext request, HttpServletResponse response, String storeName, String id) throws Exception {
        StringWriter sw = new StringWriter();
        // The preamble goes in first, so the export writes after it and the returned string is a
        // complete XML document.
        sw.append(XML_PREAMBLE);
        try {
            request.getGatewayContext().getHistoryManager().exportQuarantinedToXML(storeName, Collections.singletonList(Long.parseLong(id)), sw);
        } catch (Exception e) {
            // The new Exception carries the store, the id and the original message text.
            String errMsg = String.format("Error exporting quarantined data to xml for '%s'/'%s: %s",
                    storeName, id, e.getMessage());
            // TODO this needs to be reported back in the UI somehow
            throw new Exception(errMsg);
        }
        return sw.toString();
    }

    /**
     * Route that reads XML Quarantined Data from the multipart/form-data sent by the
     * client and imports to the node.
     */
    private String importData(@Nonnull RequestContext request, HttpServletResponse response, String storeName) throws IOException, ServletException {
        HttpServletRequest r = request.getRequest();
        // Reads the multipart form field named file.
        Part part = r.getPart("file");
        //TODO: This needs to report back in the UI to the client
        try {
            request.getGatewayContext().getHistoryManager().importQuarantinedFromXML(storeName, part.getInputStream());
            // The redirect to the store's history status page happens only after a successful
            // import; on failure the error is logged and an empty body is returned with no
            // redirect.
            response.sendRedirect("/web/status/con.history?store="+storeName);
        } catch (Exception e) {
            LoggerFactory.getLogger(this.getClass()).error("Error importing data from xml", e);
        }
        return "";
    }

    /**
     * Reads the name from the edge system properties whenever the cache is null, and registers the
     * listener the first time, so later record updates overwrite the cached value.
     */
    private String getEdgeHistorianName(GatewayContext context) {
        synchronized(edgeHistorianNameLock) {
            if (edgeHistorianName == null) {
                edgeHistorianName = context.getEdgeSystemProperties().getEdgeHistorianName();
                if (edgePropsListener == null) {
                    edgePropsListener = new RecordListenerAdapter<EdgeSystemPropertiesRecord>() {
                        @Override
                        public void recordUpdated(EdgeSystemPropertiesRecord record) {
                            // Updates replace the cached name directly, so the next call returns
                            // it without reading the properties again.
                            edgeHistorianName = record.getEdgeHistorianName();
                        }
                    };
                    EdgeSystemPropertiesRecord.META.addRecordListener(edgePropsListener);
                }
            }
            return edgeHistorianName;
        }
    }

}
