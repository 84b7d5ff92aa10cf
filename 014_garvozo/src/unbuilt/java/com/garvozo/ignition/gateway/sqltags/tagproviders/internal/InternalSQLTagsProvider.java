/*
 * Sets up a store-based tag provider whose store, executable factory and executor come from
 * overridden factory methods, and adds two behaviours on top of the base class: precaching tag
 * definitions when subscriptions are added, and moving scan classes in and out of leases. The
 * metadata handed to the superclass lists the tag types the provider accepts (DB, OPC, Folder, UDT
 * definitions and UDT instances). evaluateScanClassLeases compares the subscribed scan class names
 * with a remembered set, guarded by that set's own lock, to find the names whose lease must end.
 * Leased-mode scan classes, built by the inner factory, receive their subscribed tags directly,
 * while other scan classes get either an unbounded or a zero lease.
 */
package com.garvozo.ignition.gateway.sqltags.tagproviders.internal;

import com.garvozo.ignition.common.opc.BasicServerNodeId;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.sqltags.TagProviderMetaImpl;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassMode;
import com.garvozo.ignition.common.sqltags.model.types.TagMeta;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.execution.SimpleExecutableFactory;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableFactory;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableScanClass;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableTag;
import com.garvozo.ignition.gateway.sqltags.model.SQLTagsExecutor;
import com.garvozo.ignition.gateway.sqltags.model.TagSubscription;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagStore;
import com.garvozo.ignition.gateway.sqltags.providers.AbstractStoreBasedTagProvider;
import com.garvozo.ignition.gateway.sqltags.providers.ProviderSQLTagExecutor;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.execution.LeasedExecutableScanClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A store-based tag provider for internal tags, with support for
 * leased scan classes.
 */
public class InternalSQLTagsProvider extends AbstractStoreBasedTagProvider  {
    
    /**
     * Scan class names that were subscribed at the last lease evaluation; it is read and replaced
     * only while holding its own monitor.
     */
    private final Set<String> currentlyLeasedSCs = new HashSet<String>();
    /**
     * Identifier handed to each InternalTagStore this provider creates.
     */
    private final Long internalProviderId;
    
	public InternalSQLTagsProvider(GatewayContext context, String name, String dataSource, Long internalProviderId) {
		// The metadata lists the five tag types this provider accepts, and the flag values are
		// passed through unchanged.
		super(context, 
        		new TagProviderMetaImpl(name,"", Arrays.asList(new TagMeta[] {			
				TagType.DB.getDefaultMeta(),
				TagType.OPC.getDefaultMeta(),
				TagType.Folder.getDefaultMeta(),
				TagType.UDT_DEF.getDefaultMeta(),
				TagType.UDT_INST.getDefaultMeta()
    		}))
	    	.setFlags(new int[] {1, 32, 512}), //provider flags
        		dataSource);		
		this.internalProviderId = internalProviderId;
	}	

    protected TagStore createAndConfigureTagStore() {
        // Each call builds a new store bound to this provider's id and name.
        InternalTagStore ret = new InternalTagStore(internalProviderId, getName(), getContext());
        return ret;
    }
	
    protected ExecutableFactory createExecutableFactory() {
        ExecutableFactory factory = null;
        
        // The inner factory is used so that scan classes in Leased mode become
        // LeasedExecutableScanClass instances.
        factory = new InternalProviderExecutableFactory();
        
        return factory;
    }
	
    /**
     * {@inheritDoc}
     */
	@Override
	public List<BrowseElement> browseOPC(String driver, BrowseElement root) throws Exception {
		// A null root, or one without a server, converts to a null node id, which is passed to the
		// OPC manager as is.
		return BrowseElement.toBrowseElements(getContext().getOPCManager().browse(
				this.toServerNodeId(root)));
	}
	
    protected SQLTagsExecutor getExecutor() {
        return new ProviderSQLTagExecutor(getContext(), this);
    }
	
	   /**
     * {@inheritDoc}
     */
    @Override
    protected void manageSubscriptions(Collection<TagSubscription> subs, boolean add) {
        // Precaching happens only when subscriptions are added; removals go straight to the
        // superclass.
        if (add) {
            List<TagPath> paths = new ArrayList<TagPath>(subs.size());           
            List<EntityId> eids = null;
            for (TagSubscription s : subs) {
                paths.add(s.getPath());
            }
            
            // Paths that do not resolve, or a null result, simply leave nothing to precache.
            Set<ExecutableTag> tags = getTagsForPaths(paths, false);

            // precache the tags, they are about to be used!
            if (tags != null) {
                eids = new ArrayList<EntityId>(tags.size());
                for (ExecutableTag t : tags) {
                    EntityId id = t.getEntityId();
                    // Tags without an entity id are skipped, because precacheDefinitions works on
                    // entity ids.
                    if (id != null) {
                        eids.add(id);
                    }
                }
            }
            // The cast relies on createAndConfigureTagStore having produced an InternalTagStore.
            if (eids != null && eids.size() > 0) {
                ((InternalTagStore) getTagStore()).precacheDefinitions(eids);
            }
        }
        
        // The superclass runs after precaching, so the definitions are already cached when it acts
        // on the new subscriptions.
        super.manageSubscriptions(subs, add);
    }

    protected ServerNodeId toServerNodeId(BrowseElement elem) {
		// For example, an element with a server and a null item id maps to a node id with an empty
		// item id.
		if (elem != null && elem.getServer() != null) {
			return new BasicServerNodeId(elem.getServer(),
					(elem.getItemId() == null ? "" : elem.getItemId()));
		}
		return null;
	}
	
	   @Override
		public List<String> getDrivers() {
			return null;
		}
             
     /**
      * Make scan classes leased or not leased based on the current subscriptions.
      * 
      * This ALSO handles passing the relevant subscriptions to leased scan classes.
      *
      * @param subscribedScanClasses the names of the scan classes that currently have subscriptions
      */
     protected void evaluateScanClassLeases(Set<String> subscribedScanClasses) {
         List<String> namesToUnlease = new ArrayList<String>();    	
     	
         synchronized (currentlyLeasedSCs) {
         	// Example: leased {A,B} and subscribed {B,C} give namesToUnlease {A}, and the leased
         	// set becomes {B,C}; equal sets leave namesToUnlease empty.
         	if (!currentlyLeasedSCs.equals(subscribedScanClasses)) {
         		namesToUnlease.addAll(currentlyLeasedSCs);
         		namesToUnlease.removeAll(subscribedScanClasses); //this leaves the classes that need to be disconnected
         		currentlyLeasedSCs.clear();
         		currentlyLeasedSCs.addAll(subscribedScanClasses);
         	}        	
         }    	
     	
         // The lease pass runs for every subscribed name on each call, even when the set is
         // unchanged, so leased scan classes get a fresh tag list; it runs outside the lock.
         List<ExecutableScanClass> toLease = getScanClassesForNames(subscribedScanClasses);
         List<ExecutableScanClass> toUnlease = getScanClassesForNames(namesToUnlease);	
     	
         final long INFINITY = Long.MAX_VALUE;
         for (ExecutableScanClass sc : toLease) {
 			if (sc != null) {
    	    	// Leased-mode scan classes receive the tags currently subscribed under their name,
    	    	// and other scan classes get a Long.MAX_VALUE lease so they keep executing.
    	    	if (sc instanceof LeasedExecutableScanClass) {
    	    		((LeasedExecutableScanClass)sc).setLeasedTags(
    	    				getTagReferenceManager().getSubscribedTags(sc.getName()));
    	    	} else {
    	    		sc.updateLease(INFINITY);
    	    	}
 			}
 		}
     	
         // then, the ones that disappeared
         for (ExecutableScanClass sc : toUnlease) {
 			// Names with no executable scan class come back as null and are skipped.
 			if (sc != null) {
     	    	// Releasing clears the leased tag list for leased-mode scan classes and sets a
     	    	// zero lease for the others.
     	    	if (sc instanceof LeasedExecutableScanClass) {
    	    		((LeasedExecutableScanClass)sc).setLeasedTags(null);
    	    	} else {
    	    		sc.updateLease(0);
    	    	}
 			}
 		}
     }
     
     
     /**
      * A subclass of the SimpleExecutableFactory which is capable of returning
      * leased scan classes along with the regular SimpleExecutableScanClasses.
      */
     protected class InternalProviderExecutableFactory extends SimpleExecutableFactory {

         @Override
         protected ExecutableScanClass instantiateScanClass(String driverName, EntityId id, ScanClass scDef) {
             // The choice of class depends only on the definition's mode; any mode other than
             // Leased falls back to the base factory.
             if (scDef.getMode() == ScanClassMode.Leased) {
                 return new LeasedExecutableScanClass(id, scDef, driverName);
             } else {
                 return super.instantiateScanClass(driverName, id, scDef);
             }
         }
         
     }     
}
