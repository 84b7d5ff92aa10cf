/*
 * Extends the single-driver scan class so that tags of other drivers can share it. Tags whose
 * driver name matches this class's driver run here. The rest are grouped by lower-cased driver
 * name into lazily created BasicScanClassInstance objects held in externalSCIs. Each evaluation
 * pass runs its own tags and then every external instance. updateInstanceInfo copies the run
 * statistics reported for another driver into the matching external instance, which also takes
 * over that instance's staleness.
 */
package com.garvozo.ignition.gateway.sqltags.scanclasses;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableTag;
import com.garvozo.ignition.gateway.sqltags.model.ScanClassInstance;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiDriverExecutableScanClass
    extends SimpleExecutableScanClass {

    public MultiDriverExecutableScanClass(ScanClass scDefinition, String driverName, EntityId id) {
        super(scDefinition, driverName, id);
    }

    /**
     * Keyed by lower-cased driver name, with a null key for a null driver; every access locks the
     * map itself.
     */
    private final Map<String, BasicScanClassInstance> externalSCIs = new HashMap<String, BasicScanClassInstance>();

    /**
     * Returns the instance for this driver, case-insensitively, creating and storing one bound to
     * this scan class on first request.
     */
    public BasicScanClassInstance getExternalInstance(String driver) {
        synchronized(externalSCIs) {
            BasicScanClassInstance ret = externalSCIs.get((driver == null) ? null : driver.toLowerCase());
            if(ret == null) {
                ret = new BasicScanClassInstance(getScanClass(), driver);
                externalSCIs.put((driver == null) ? null : driver.toLowerCase(), ret);
            }
            return ret;
        }
    }

    @Override
    protected void addTags(Collection<ExecutableTag> tags, Flags initFlags) {
        List<ExecutableTag> forThis = new ArrayList<ExecutableTag>();
        Multimap<String,ExecutableTag> multimap = ArrayListMultimap.create();

        for(ExecutableTag tag: tags) {
            String tagDriver = TypeUtilities.toString(tag.getAttribute(TagProp.DriverName).getValue());
            // Tags of this class's own driver get this object as executor and go to the parent's
            // tag handling together.
            if(TypeUtilities.equalsIgnoreCase(getDriverName(), tagDriver)) {
                tag.setExecutor(this);
                forThis.add(tag);
            } else {
                // Tags of other drivers are grouped by lower-cased name; a non-matching tag with a
                // null driver name is not added anywhere.
                if(tagDriver != null) multimap.put(tagDriver.toLowerCase(), tag);
            }
        }
        if(forThis.size() > 0) super.addTags(forThis,initFlags);
        //Tags of other drivers go to the external instance of their driver
        for(String drv: multimap.keySet()) {
            getExternalInstance(drv).internalAddTags(multimap.get(drv));
        }
    }

    @Override
    public void addHistoricalTags(Collection<ExecutableTag> tags) {
        List<ExecutableTag> forThis = new ArrayList<ExecutableTag>();
        // Only tags of this class's own driver are recorded as historical; tags of other drivers
        // are not passed to any external instance.
        for(ExecutableTag tag: tags) {
            String tagDriver = TypeUtilities.toString(tag.getAttribute(TagProp.DriverName).getValue());
            if(TypeUtilities.equalsIgnoreCase(getDriverName(), tagDriver)) {
                forThis.add(tag);
            }
        }
        if(forThis.size() > 0) super.addHistoricalTags(forThis);
    }


    @Override
    public void removeTags(Collection<ExecutableTag> tags) {
        Map<String, List<ExecutableTag>> breakup = new HashMap<String, List<ExecutableTag>>();
        for(ExecutableTag tag: tags) {
            // A tag whose driver name converts to null is kept under the null key.
            String driver = TypeUtilities.toString(tag.getAttribute(TagProp.DriverName).getValue());
            driver = (driver == null) ? null : driver.toLowerCase();
            List<ExecutableTag> list = breakup.get(driver);
            if(list == null) {
                list = new ArrayList<ExecutableTag>();
                breakup.put(driver, list);
            }
            list.add(tag);
        }

        for(Map.Entry<String, List<ExecutableTag>> e : breakup.entrySet()) {
            // A null key never equals the driver name, so tags without a driver go to the external
            // instance stored under null.
            if(getDriverName().equalsIgnoreCase(e.getKey())) {
                super.removeTags(e.getValue());
            } else {
                getExternalInstance(e.getKey()).removeTags(e.getValue());
            }
        }



    }


    @Override
    protected boolean runTagEvaluation() {
        // The own tags are evaluated first, then each external instance under the map lock.
        boolean ret = super.runTagEvaluation();

        synchronized(externalSCIs) {
            for(Map.Entry<String, BasicScanClassInstance> e : externalSCIs.entrySet()) {
                if(getTagErrorLogger().isTraceEnabled()) getTagErrorLogger().trace(String.format("Evaluating external scan class [%s/%s]. Stale: %s", e.getKey(), e.getValue().getScanClass().getName(), e.getValue().isStale()));
                // The external call comes before the OR, so it runs even when ret is already true;
                // the result is true if any part had tags.
                ret = e.getValue().runTagEvaluation() || ret;
            }
        }
        return ret;
    }


    @Override
    public void updateInstanceInfo(ScanClassInstance instance) {
        // Statistics reported for another driver are copied into the local external instance for
        // that driver, creating it if needed.
        BasicScanClassInstance obj = getExternalInstance(instance.getDriverName());
        obj.copyStats(instance);
    }


    @Override
    public Collection<ExecutableTag> getTags() {

        // Builds a new list holding the tags of every external instance followed by this class's
        // own tags.
        List<ExecutableTag> ret = new ArrayList<ExecutableTag>();

        synchronized(externalSCIs) {
            for(Map.Entry<String, BasicScanClassInstance> e : externalSCIs.entrySet()) {
                ret.addAll(e.getValue().getTags());
            }
            ret.addAll(super.getTags());
        }
        return ret;
    }

}
