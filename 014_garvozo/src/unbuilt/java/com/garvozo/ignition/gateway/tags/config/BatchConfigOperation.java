/*
 * Collects tag configuration saves and deletions as they arrive and applies them to the provider's
 * storage manager in one pass. modified and delete append to a single ordered action list under
 * the object's monitor, then request execution. execute snapshots and clears the pending state,
 * collapses the snapshot so each node keeps only its last action, and then sends all deletions
 * before all saves.
 */
package com.garvozo.ignition.gateway.tags.config;

import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.config.storage.DeletionDescriptor;
import com.garvozo.ignition.gateway.tags.evaluation.AbstractBatchOperation;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Batches deletes and modifications against the config storage.
 * <p>
 * <BR/>Batched saves and deletes are put into a single collection (actions).
 * When the batch executes, a deletion removes any pending save of the same
 * node, and a save removes any pending deletion of the same node.
 */
public class BatchConfigOperation extends AbstractBatchOperation {

	public static final String ID = "cfg";
	private static final LoggerEx logger = TagLoggers.STORAGE_BATCH;


	/**
	 * Holds TagConfigDefinition and DeletionDescriptor objects in arrival order; that order
	 * decides which action wins for a node.
	 */
	private final List<Object> actions = new ArrayList<>();
	/**
	 * These counts only feed the debug line in execute; clear resets both.
	 */
	private    int modificationCount = 0;
	private    int deleteCount       = 0;


	public BatchConfigOperation() {
		super();
	}


	public void modified(TagConfigDefinition node) {
		synchronized (this) {
			actions.add( node );
			modificationCount++;
		}
		logger.tracef( "Modified: %s", node );
		// Logging and requestExecution run outside the lock, so the monitor is held only for the
		// list update.
		requestExecution();
	}


	public void delete(DeletionDescriptor target) {
		synchronized (this) {
			actions.add( target );
			deleteCount++;
		}
		logger.tracef( "Delete: %s", target );
		requestExecution();
	}


	@Override
	public boolean shouldSchedule() {
		synchronized (this) {
			return !actions.isEmpty();
		}
	}



	public void clear() {
		synchronized (this) {
			actions.clear();
			modificationCount = 0;
			deleteCount = 0;
		}

		logger.debug( "Batch operation cleared." );
	}



	@Override
	public void execute(ProviderContext context) {

		logger.debugf( "Executing batch config operation. Modifications=%d, deletions=%d",
					   modificationCount, deleteCount );

		List<Object> localActions;
		synchronized (this) {
			if( actions.isEmpty() ){
				return;
			}

			localActions = new ArrayList<>( actions );
			// clear re-enters this monitor, which Java allows. The snapshot and reset happen under
			// one lock hold, so actions added from here on belong to the next run.
			clear();
		}

		Map<NodeId, DeletionDescriptor> deleteQueue = new LinkedHashMap<>();
		Map<NodeId, TagConfigDefinition> saveQueue = new LinkedHashMap<>();

		// The last action per node wins. Example: save A, delete A, save A leaves A only in
		// saveQueue; delete B, save B, delete B leaves B only in deleteQueue. Because a remove
		// followed by a put re-inserts the key, a node moves to the end of its queue's order.
		for( Object action: localActions ) {
			if (action instanceof DeletionDescriptor) {
				DeletionDescriptor delete = (DeletionDescriptor) action;

				// remove from saveQueue!
				saveQueue.remove( delete.getId() );
                deleteQueue.put(delete.getId(), delete);
			}
			else if (action instanceof TagConfigDefinition) {
                TagConfigDefinition config = (TagConfigDefinition) action;
                deleteQueue.remove( config.getId() );
				saveQueue.put( config.getId(), config );
			}
		}


		Collection<DeletionDescriptor> deletes = deleteQueue.values();
		if( !deletes.isEmpty() ){

            // Deletions go first, then saves. A failure in either is logged, and the snapshot is
            // not put back into actions.
            delete( context,new ArrayList<>(deletes ));
		}

		Collection<TagConfigDefinition> saves = saveQueue.values();
		if( !saves.isEmpty() ){
			save( context, new ArrayList<>(saves) );
		}
	}


	/**
	 * Passes the deletion descriptors to the provider's storage manager.
	 */
	private void delete(ProviderContext context, List<DeletionDescriptor> descriptors) {

		// The context must be a GatewayProviderContext. Any other type throws ClassCastException
		// inside this try, and it is logged like a storage error.
		try {
			((GatewayProviderContext) context).getStorageManager().delete( descriptors );
		}
		catch (Exception e) {
			logger.error( "Error saving deleted tags", e );
		}
	}

	private void save( ProviderContext context, List<TagConfigDefinition> configs){
        try {
            ((GatewayProviderContext) context).getStorageManager().save(configs);
        }
        catch (Exception e) {
            logger.error( "Error saving node configuration", e );
        }
    }

}
