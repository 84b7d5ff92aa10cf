package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.sqltags.model.BasicInformation;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;

import java.util.Collection;
import java.util.List;

/**
 * <p>
 * A comprehensive scan class evaluator, for full support in TagExecutors.
 * An internal model of scan classes for the higher level
 * {@link com.garvozo.ignition.common.sqltags.model.ScanClass} records.
 */
public interface ExecutableScanClass extends TagExecutor, ScanClassInstance {
    /**
     * Name of the scan class this instance executes.
     */
    public String getName();
    /**
     * The scanclass execution record (entity id) associated with this gateway
     * instance.
     * @return the entity id of the scanclass execution record
     */
    public EntityId getEntityId();

    /**
     * <p>BasicInformation holders for the current filter.</p>
     * 
     * @return the status information of the scanclass
     */
    public List<BasicInformation> getStatusInformation();
    /**
     * Name of the OPC subscription used by this scan class.
     */
    public String getOpcSubscriptionName();

    /**
     * This method is used to transfer assigned tags and executors over to this
     * scanclass exec instance.
     * 
     */
    public void transferExecution(ExecutableScanClass other);
    
    /**
     * The executor that owns this scan class and supplies its gateway context.
     */
    public SQLTagsExecutor getOwner();
    public void setOwner(SQLTagsExecutor owner);
    
    /**
     * Listener that receives this scan class's events.
     */
    public void setScanclassListener(ScanclassListener listener);
    
    /**
     * Gets the read tags associated with this scanclass.
     * @return the read tags associated with the SC
     */
    public Collection<ExecutableTag> getTags();
    /**
     * A ScanClass for history stores historical tags separately.
     * @return Historical tags to make a ScanclassHistorySet of
     */
    public Collection<ExecutableTag> getHistoricalTags();
    
    /**
     * Add some tags on the SC for an update.
     * 
     * @param tags the tags to add to the scanclass
     */
    public void addTags(Collection<ExecutableTag> tags);

    /**
     * Remove some tags on the SC for an update.
     *  
     * @param tags the tags to remove
     * @param shutdown if the executor is shutting down
     */
    public void removeTags(Collection<ExecutableTag> tags, boolean shutdown);
    
    /**
     * Add some ExecutableTag instances to this SC associated with this ScanClass.
     * 
     * @param tags the tags to add
     */
    public void addHistoricalTags(Collection<ExecutableTag> tags);
    
    /**
     * Remove some ExecutableTag instances from the SC.
     * 
     * @param tags the tags to remove
     */
    public void removeHistoricalTags(Collection<ExecutableTag> tags);
    
    /**
     * Starts execution of the ExecutableScanClass instance.
     * 
     */
    public void startExecution();
    /**
     * Stops execution of the ScanClass instance.
     * 
     */
    public void stopExecution();
    
    /**
     * Moves the lease expiration to the given time, in milliseconds.
     */
    public void updateLease(long newExpirationTime);
    /**
     * The configuration record this executable instance was created from.
     */
    public ScanClass getScanClass();
    
    /**
     * Copies the instance state from another instance of the same scan class.
     */
    public void updateInstanceInfo(ScanClassInstance other);
}
