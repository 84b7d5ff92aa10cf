/*
 * A tag provider whose tag store is a DBTagStore built on a named datasource. Tags run as
 * ExternalTag or DisabledTag objects made by ExternalFactory, and scan classes are
 * MultiDriverExecutableScanClass instances. When it creates the store, the provider registers
 * itself as both the value listener and the external scan class listener, so values reach it
 * through notifyValueUpdates and scan class data through scanclassInformationUpdated. Writes are
 * batched into TagWriteTask objects handed to the store, and OPC browsing and the driver list are
 * read from the store's driver information.
 */
package com.garvozo.ignition.gateway.sqltags.providers.datasource;

import com.garvozo.ignition.common.model.values.CommonQualities;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.TagProviderMetaImpl;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagQualities;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.execution.SimpleExecutableFactory;
import com.garvozo.ignition.gateway.sqltags.execution.tags.AbstractGatewayTag;
import com.garvozo.ignition.gateway.sqltags.execution.tags.DisabledTag;
import com.garvozo.ignition.gateway.sqltags.execution.tags.ExternalTag;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.BasicAsyncWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.DriverInformation;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableFactory;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableScanClass;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableTag;
import com.garvozo.ignition.gateway.sqltags.model.SQLTagsExecutor;
import com.garvozo.ignition.gateway.sqltags.model.ScanclassEvent;
import com.garvozo.ignition.gateway.sqltags.model.WriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagStore;
import com.garvozo.ignition.gateway.sqltags.providers.AbstractStoreBasedTagProvider;
import com.garvozo.ignition.gateway.sqltags.providers.ProviderSQLTagExecutor;
import com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore.DBTagStore;
import com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore.DBTagValue;
import com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore.DBValueUpdateListener;
import com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore.ExternalScanclassUpdateListener;
import com.garvozo.ignition.gateway.sqltags.providers.netbrowse.NetworkOPCBrowser;
import com.garvozo.ignition.gateway.sqltags.scanclasses.MultiDriverExecutableScanClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatasourceTagProvider extends AbstractStoreBasedTagProvider implements DBValueUpdateListener, ExternalScanclassUpdateListener {
    /**
     * The default poll rate is used when the constructor is given 50 or less; the overlap default
     * is always replaced by the constructor.
     */
    int pollRate = 250;
    int pollOverlap = 1000;

    public DatasourceTagProvider(GatewayContext context, String name, String dataSource, int pollRate, int pollOverlap) {

        super(context, new TagProviderMetaImpl(name, "", Arrays.asList(TagType.DB.getDefaultMeta(), TagType.OPC.getDefaultMeta(), TagType.Folder.getDefaultMeta()))
                .setFlags(new int[]{2, 1, 16}), dataSource);

        // Poll rates of 50ms or less are ignored in favor of the default
        if(pollRate > 50)
            this.pollRate = pollRate;

        // The overlap is stored as given, with no range check, so zero or negative values pass
        // through to the store.
        this.pollOverlap = pollOverlap;
    }

    /**
     * Returns the effective rate, so a provider built with 40 reports 250.
     */
    protected int getPollRate() {
        return pollRate;
    }

    protected int getPollOverlap(){
        return pollOverlap;
    }

    @Override
    protected SQLTagsExecutor getExecutor() {
        return new ProviderSQLTagExecutor(getContext(), this);
    }

    @Override
    protected TagStore createAndConfigureTagStore() {
        // The store receives this provider's name twice, the datasource name and the effective
        // poll settings.
        DBTagStore ret = new DBTagStore(getContext(), getName(), getDatasourceName(), pollRate, pollOverlap, false, getName());
        // Registering this provider as both listeners is what lets the store report values and
        // scan class information back to it.
        ret.setValueListener(this);
        ret.setExternalScanclassListener(this);
        return ret;
    }

    @Override
    protected ExecutableFactory createExecutableFactory() {
        return new ExternalFactory();
    }

    /**
     * Scan class rate and statistics events are deliberately ignored.
     */
    @Override
    public void scanclassRateChanged(ScanclassEvent e) {
    }

    @Override
    public void scanclassStatisticsChanged(ScanclassEvent e) {
    }

    @Override
    protected void evaluateScanClassLeases(Set<String> subscribedScanClasses) {

        // Subscribed scan class names are turned into entity ids; names with no scan class give
        // null entries, which are skipped before the ids go to the store.
        List<ExecutableScanClass> exSCs = getScanClassesForNames(subscribedScanClasses);
        List<EntityId> ids = new ArrayList<EntityId>(exSCs.size());
        for(ExecutableScanClass sc : exSCs){
            if(sc != null) ids.add(sc.getEntityId());
        }

        ((DBTagStore)getTagStore()).updateLeasedScanclassSet(ids);
    }

    @Override
    public void scanclassInformationUpdated(List<ScanClassInformation> scanClasses) {
        for (ScanClassInformation sci : scanClasses) {
            // Information for an id with no matching scan class is skipped.
            ExecutableScanClass esc = getScanClass(sci.getId());
            if (esc != null) esc.updateInstanceInfo(sci.getInfo());
        }
    }

    @Override
    protected List<Quality> internalWriteValue(List<WriteRequest<TagPath>> requests) {

        List<Quality> results = new ArrayList<Quality>();
        List<AsyncWriteRequest<TagPath>> interRes = new ArrayList<AsyncWriteRequest<TagPath>>();
        List<DBTagStore.TagWriteTask> tasks = new ArrayList<DBTagStore.TagWriteTask>();
        for (int i = 0; i < requests.size(); i++) {
            WriteRequest<TagPath> req = requests.get(i);

            ExecutableTag tag = (ExecutableTag) getTag(req.getTarget());

            BasicAsyncWriteRequest<TagPath> res = new BasicAsyncWriteRequest<TagPath>();

            // Each result starts as TIMEOUT and stays so unless the store sets a different result
            // on the request during the write call below.
            res.setResult(CommonQualities.TIMEOUT);
            res.setTarget(req.getTarget());

            interRes.add(res);

            if(tag == null){

                // An unknown path is answered at once with NOT_FOUND and never sent to the store.
                res.setResult(TagQualities.NOT_FOUND);
            }else{

                res.setValue(req.getValue());
                // The task carries the tag's entity id, the request object that holds its result,
                // and the Java class of the tag's data type.
                tasks.add(new DBTagStore.TagWriteTask(tag.getEntityId(), res, tag.getDataType().getTypeClass()));
            }

        }

        // The store is contacted only when at least one target tag was found.
        if (tasks.size() > 0) {
            ((DBTagStore) getTagStore()).writeAgainstExternalProvider(tasks);
        }

        for (int i = 0; i < interRes.size(); i++) {

            // Results are read after the store call and kept in request order; for three requests
            // whose second path is unknown, the second result is NOT_FOUND.
            results.add(interRes.get(i).getResult());
        }

        return results;
    }

    @Override
    public List<BrowseElement> browseOPC(String driver, BrowseElement root) throws Exception {
        // The driver name is lower-cased before lookup, so "PLC1" finds the entry keyed "plc1"; a
        // null driver skips the lookup altogether.
        DriverInformation d = driver == null ? null : (DriverInformation) ((DBTagStore) getTagStore()).readDriverInformation().get(driver.toLowerCase());
        if (d == null) {
            // A null driver gives "Driver not specified", and an unknown name gives a message
            // naming that driver.
            throw new IllegalArgumentException(driver == null ? "Driver not specified" : String.format("Driver '%s' does not exist.", driver));
        }

        // The browse goes over the network to the driver's address and port, taken from its
        // DriverInformation.
        return NetworkOPCBrowser.getInstance().browse(d.getIpAddr(), d.getPort(), root);
    }

    @Override
    public List<String> getDrivers() {
        Map<String, DriverInformation> drivers = ((DBTagStore) getTagStore()).readDriverInformation();
        List<String> ret = new ArrayList<String>();

        for (DriverInformation d : drivers.values()) {
            // Names come from each DriverInformation object rather than from the map keys.
            ret.add(d.getName());
        }

        return ret;
    }

    protected class ExternalFactory extends SimpleExecutableFactory {

        @Override
        protected AbstractGatewayTag instantiateCoreTag(Tag tagDef) {

            // Disabled definitions become DisabledTag; enabled ones become ExternalTag of the
            // tag's type, whose values are supplied by the store.
            if(!tagDef.isEnabled()) return new DisabledTag();

            return new ExternalTag(tagDef.getType());
        }

        @Override
        protected ExecutableScanClass instantiateScanClass(String driverName, EntityId id, ScanClass scDef) {
            // The driver name is not used; every scan class is created with an empty driver
            // string.
            return new MultiDriverExecutableScanClass(scDef, "", id);
        }
    }

    @Override
    public void notifyValueUpdates(List<DBTagValue> values) {
        for (DBTagValue v : values) {
            // Updates for paths with no tag are dropped, and each value is converted to the Java
            // class of the tag's data type.
            ExecutableTag t = getTag(v.getTarget());
            if (t != null) {
                t.updateCurrentValue(v.getTagValue(t.getDataType().getTypeClass()));
            }
        }
    }
}
