/*
 * Splits a scan class's tags by whether they currently have a tag change listener (leased) and
 * runs each group in its own Direct-mode sub scanclass: leased tags at the definition's hi rate,
 * unleased tags at its lo rate. Two identity-based sets record the membership, and configLock
 * guards them together with every add or remove forwarded to the sub scanclasses. setLeasedTags
 * moves tags between the groups, and between the sub scanclasses, when the lease list changes.
 * setOwner must run before tags are added, because logging and most accessors go through the
 * owner. Historical tags, listeners, start/stop, status and diagnostics are forwarded to whichever
 * sub scanclasses exist.
 */
package com.garvozo.ignition.gateway.sqltags.tagproviders.internal.execution;

import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.sqltags.model.BasicInformation;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassMode;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.scanclasses.ScanClassDefinition;
import com.garvozo.ignition.common.sqltags.scripts.TagScriptManager;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagEvaluationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagUninitializeContext;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableScanClass;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableTag;
import com.garvozo.ignition.gateway.sqltags.model.GatewayTag;
import com.garvozo.ignition.gateway.sqltags.model.SQLTagsExecutor;
import com.garvozo.ignition.gateway.sqltags.model.ScanClassInstance;
import com.garvozo.ignition.gateway.sqltags.model.ScanclassListener;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.scanclasses.SimpleExecutableScanClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A scan class that splits its tags into two groups: Leased and Unleased. Leased tags execute in a 'fast'
 * sub scanclass running at the definition's hi rate, unleased tags in a 'slow' sub scanclass running at its lo rate.
 * A sub scanclass is only created when its rate is not zero.
 */
public class LeasedExecutableScanClass implements ExecutableScanClass {

    /**
     * Set only through setOwner, which also passes it on to both sub scanclasses; until then every
     * owner-delegating accessor, and addTags through its logging, would throw on null.
     */
    private SQLTagsExecutor owner;
    /**
     * Guards both tag sets and the order of paired remove/add calls on the sub scanclasses, so a
     * tag is never half-moved while another thread changes membership.
     */
    private final Object configLock = new Object();
    /**
     * Null when the definition's lo rate is 0; every use checks for null first.
     */
    private LeasedSC slowSC = null;
    private LeasedSC fastSC = null;

    /**
     * Not final because setLeasedTags swaps in a freshly built set instead of editing this one, so
     * its leftover contents become the tags to unlease.
     */
    private IdentityTagSet leasedTags = new IdentityTagSet();
    private final IdentityTagSet unleasedTags = new IdentityTagSet();

    // The scanclass that is the source of this object
    private final ScanClass def;
    /**
     * Flipped by startExecution/stopExecution; setLeasedTags ignores lease updates while this is
     * false.
     */
    boolean isRunning = false;
    private final EntityId id;

    /**
     * Each sub definition is a copy of the source definition in Direct mode with only its lo rate
     * set. For example, lo 10000 and hi 1000 give a slow unit at 10000 and a fast unit at 1000,
     * while hi 0 gives no fast unit, so leased tags are tracked but not executed here.
     */
    public LeasedExecutableScanClass(EntityId id, ScanClass scDefinition, String driverName) {
        this.def = scDefinition;
        this.id = id;

        // Create the direct-slow and direct-fast scan classes.
        if (scDefinition.getLoRate() != 0) {
            ScanClassDefinition slowDef = new ScanClassDefinition(scDefinition);
            slowDef.setMode(ScanClassMode.Direct);
            slowDef.setLoRate(scDefinition.getLoRate());
            slowSC = new LeasedSC(slowDef, driverName, false);
        }
        if (scDefinition.getHiRate() != 0) {
            ScanClassDefinition fastDef = new ScanClassDefinition(scDefinition);
            fastDef.setMode(ScanClassMode.Direct);
            // A Direct-mode copy runs at its lo rate, so the hi rate is written into that slot.
            fastDef.setLoRate(scDefinition.getHiRate());
            fastSC = new LeasedSC(fastDef, driverName, true);
        }
    }

    public ScriptManager getScriptManager() {
        return owner.getScriptManager(); 
    }
    
    public TagScriptManager getTagScriptManager() {
        return owner.getTagScriptManager(); 
    }

    
    public EntityId getEntityId() {
        return id; 
    }
    
    protected Logger getLogger() {
        return owner.getTagErrorLogger();
    }

    public SQLTagsExecutor getOwner() {
        return owner;
    }

    public QualifiedPath getObjectPath() {
        return owner.getObjectPath();
    }
    
    /**
     * Propagates the owner to the sub scanclasses as well, since they resolve their own context
     * through it.
     */
    public void setOwner(SQLTagsExecutor owner) {
        this.owner = owner;
        if (slowSC != null) {
            slowSC.setOwner(owner);
        }
        if (fastSC != null) {
            fastSC.setOwner(owner);
        }
    }

    public GatewayContext getGatewayContext() {
        return owner.getGatewayContext();
    }

    public Logger getTagErrorLogger() {
        return owner.getTagErrorLogger();
    }

    public TagManagerBase getTagManager() {
        return owner.getTagManager();
    }

    public String getDefaultDatasource() {
        return owner.getDefaultDatasource();
    }

    /**
     * Returns a new list, leased tags first, so callers can iterate it while membership changes.
     */
    public Collection<ExecutableTag> getTags() {
        List<ExecutableTag> ret = new ArrayList<ExecutableTag>();
        if (leasedTags.size() > 0) {
            ret.addAll(leasedTags);
        }
        if (unleasedTags.size() > 0) {
            ret.addAll(unleasedTags);
        }
        return ret;
    }

    /**
     * Tags are classified before any state changes, then each group goes into its set and, if its
     * sub scanclass exists, into that unit. With a zero rate the tags are still recorded in the
     * set, so getTags and setLeasedTags can see them.
     */
    public void addTags(Collection<ExecutableTag> tags) {
        List<ExecutableTag> leased = new ArrayList<ExecutableTag>();
        List<ExecutableTag> unleased = new ArrayList<ExecutableTag>();

        synchronized (configLock) {
            for (ExecutableTag t : tags) {
                if (isLeased(t)) {
                    leased.add(t);
                } else {
                    unleased.add(t);
                }
            }
            if (leased.size() > 0) {
                leasedTags.addAll(leased);
                if (fastSC != null) {
                    fastSC.addTags(leased);
                }
            }
            if (unleased.size() > 0) {
                unleasedTags.addAll(unleased);
                if (slowSC != null) {
                    slowSC.addTags(unleased);
                }
            }
        }
        // Logged after the lock is released; this needs the owner to be set.
        getLogger().debug(String.format("Added %d tags to leased, %d to unleased", leased.size(), unleased.size()));
    }

    /**
     * A tag is looked up by identity in the leased set first, then the unleased set, and tags
     * found in neither are ignored. Only the tags actually found are forwarded, each to the sub
     * scanclass matching the group it was in.
     */
    public void removeTags(Collection<ExecutableTag> tags, boolean deleted) {
        List<ExecutableTag> leased = new ArrayList<ExecutableTag>();
        List<ExecutableTag> unleased = new ArrayList<ExecutableTag>();
        synchronized (configLock) {
            for (ExecutableTag t : tags) {
                if (leasedTags.remove(t)) {
                    leased.add(t);
                } else if (unleasedTags.remove(t)) {
                    unleased.add(t);
                }
            }
            if (leased.size() > 0 && fastSC != null) {
                fastSC.removeTags(leased, deleted);
            }
            if (unleased.size() > 0 && slowSC != null) {
                slowSC.removeTags(unleased, deleted);
            }
        }
    }

    /**
     * Prefers the fast unit when it exists, so the historical tags live in exactly one of the two
     * sub scanclasses.
     */
    protected ExecutableScanClass getHistoricalScanclass() {
        return fastSC == null ? slowSC : fastSC;
    }

    public Collection<ExecutableTag> getHistoricalTags() {
        return getHistoricalScanclass().getHistoricalTags();
    }

    public void addHistoricalTags(Collection<ExecutableTag> tags) {
        getHistoricalScanclass().addHistoricalTags(tags);
    }

    public void removeHistoricalTags(Collection<ExecutableTag> tags) {
        getHistoricalScanclass().removeHistoricalTags(tags);
    }

    /**
     * Overridable hook consulted only when no slow unit exists to take unleased tags.
     */
    protected boolean shouldSetUnleasedToBadQuality() {
        return slowSC == null;
    }

    /**
     * Rebuilds the leased set from the given list and moves only the differences. Example: leased
     * {A,B} and a new list {B,C}. B is found and removed from the old set, C is not found so
     * toLease=[C], and the old set is left holding {A}, which becomes toUnlease. Then A leaves
     * fastSC for slowSC and C leaves slowSC for fastSC. A null or empty list unleases every tag.
     */
    public void setLeasedTags(List<? extends GatewayTag> tags) {
        Collection<ExecutableTag> toUnlease = null;
        List<ExecutableTag> toLease = null;
        IdentityTagSet newLeased = new IdentityTagSet();
        synchronized (configLock) {
            // Lease changes before start, or without an owner, are dropped, not queued.
            if (!isRunning || getOwner() == null) {
                return;
            }

            if (tags == null || tags.size() == 0) {
                toUnlease = leasedTags;
            } else {
                // Break out the leased and unleased tags into separate lists to be passed to the scan classes.
                synchronized (tags) {
                    toLease = new ArrayList<ExecutableTag>();
                    for (GatewayTag t : tags) {
                        if (t.getType() == TagType.Folder) {
                            // Skip folders.
                            continue;
                        }
                        ExecutableTag e = (ExecutableTag)t;
                        newLeased.add(e);
                        // Removing from the old set while building the new one leaves exactly the
                        // dropped leases behind in leasedTags.
                        if (!leasedTags.remove(e)) {
                            // The tag was not leased before, so it needs to be moved to the fast scan class.
                            toLease.add(e);
                        }
                    }
                    toUnlease = leasedTags;
                }
            }
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Leasing %d and unleasing %d tags.",
                        toLease == null ? 0 : toLease.size(),
                        toUnlease == null ? 0 : toUnlease.size()));
            }
            if (toUnlease != null && toUnlease.size() > 0) {
                // The unleased set is updated before the sub scanclasses, so membership counts
                // match the target state even if a forwarded call fails.
                unleasedTags.addAll(toUnlease);
            }
            if (toLease != null && toLease.size() > 0) {
                unleasedTags.removeAll(toLease);
            }

            leasedTags = newLeased;

            // The transfer flag is true only when both units exist, meaning a tag leaving one unit
            // is always picked up by the other.
            final boolean transfer = fastSC != null && slowSC != null;
            // toUnlease holds the previously leased tags that are no longer leased; they move to slowSC.
            if (toUnlease != null && toUnlease.size() > 0) {
                if (fastSC != null) {
                    fastSC.removeTags(toUnlease, false, transfer);
                }
                if (slowSC != null) {
                    slowSC.addTags(toUnlease, transfer);
                } else if (shouldSetUnleasedToBadQuality()) {
                    TagUninitializeContext ctx = new TagUninitializeContext(DataQuality.OPC_WAITING);
                    for (ExecutableTag t : toUnlease) {
                        t.unInitialize(ctx);
                    }
                }
            }

            // toLease holds the newly leased tags; they move from slowSC to fastSC.
            if (toLease != null && toLease.size() > 0) {
                if (slowSC != null) {
                    slowSC.removeTags(toLease, false, transfer);
                }
                if (fastSC != null) {
                    fastSC.addTags(toLease, transfer);
                }
            }
        }
    }

    /**
     * Sub scanclasses are started before isRunning is set, so setLeasedTags only begins moving
     * tags once both units are running.
     */
    public void startExecution() {
        if (slowSC != null) {
            slowSC.startExecution();
        }
        if (fastSC != null) {
            fastSC.startExecution();
        }
        isRunning = true;
    }

    public void stopExecution() {
        if (slowSC != null) {
            slowSC.stopExecution();
        }
        if (fastSC != null) {
            fastSC.stopExecution();
        }
        isRunning = false;
    }

    /**
     * Lease is inferred from the presence of a tag change listener; addTags uses it to place each
     * tag.
     */
    protected boolean isLeased(ExecutableTag tag) {
        return tag.getTagChangeListener() != null;
    }

    public void setScanclassListener(ScanclassListener listener) {
        if (slowSC != null) {
            slowSC.setScanclassListener(listener);
        }
        if (fastSC != null) {
            fastSC.setScanclassListener(listener);
        }
    }

    public ScanClass getScanClass() {
        return def;
    }

    public String getName() {
        return def.getName();
    }

    /**
     * Takes a snapshot of all tags, strips each sub scanclass of its group and stops it, then
     * starts the target (if this was running) before handing it the tags, the historical tags and
     * the listener. The owner goes first, so the target's logging and context work during addTags.
     */
    public void transferExecution(ExecutableScanClass target) {
        target.setOwner(getOwner());
        Collection<ExecutableTag> tags;
        synchronized (configLock) {
            tags = getTags();
            if (slowSC != null) {
                slowSC.removeTags(unleasedTags, false);
                slowSC.stopExecution();
            }
            if (fastSC != null) {
                fastSC.removeTags(leasedTags, false);
                fastSC.stopExecution();
            }
        }
        if (isRunning) {
            target.startExecution();
        }
        target.addTags(tags);
        target.addHistoricalTags(getHistoricalTags());

        // Both units share one listener through setScanclassListener, so reading it from either
        // one is enough.
        ScanclassListener listener = slowSC == null ? fastSC.getSCListener() : slowSC.getSCListener();
        if (listener != null) {
            target.setScanclassListener(listener);
        }
    }

    /**
     * Stale if either sub scanclass reports stale.
     */
    public boolean isStale() {
        return (slowSC != null && slowSC.isStale() || fastSC != null && fastSC.isStale());
    }

    /**
     * The first entry is this scan class's own leased/unleased counts, followed by the entries of
     * each existing sub scanclass.
     */
    public List<BasicInformation> getStatusInformation() {
        List<BasicInformation> ret = new ArrayList<BasicInformation>();

        BasicInformation mine = new BasicInformation(getName());
        mine.getProperties().add(
                new NamedValue("Status.SQLTags.ProviderInfo.LeasedScanClass.LeasedTags", leasedTags.size()));
        mine.getProperties().add(
                new NamedValue("Status.SQLTags.ProviderInfo.LeasedScanClass.UnleasedTags", unleasedTags.size()));
        ret.add(mine);

        if (slowSC != null) {
            ret.addAll(slowSC.getStatusInformation());
        }
        if (fastSC != null) {
            ret.addAll(fastSC.getStatusInformation());
        }

        return ret;
    }

    /**
     * The sub scanclasses write into a sub-sample named after this scan class, so their figures
     * nest beneath its counts.
     */
    public void sampleDiagnostics(DiagnosticsSample sample) {
        DiagnosticsSample ours = sample.getSubSample("Leased Scan Class [" + getName() + "]");
        ours.addInfo("Leased Tags", leasedTags.size());
        ours.addInfo("Unleased Tags", unleasedTags.size());

        if (slowSC != null) {
            slowSC.sampleDiagnostics(ours);
        }
        if (fastSC != null) {
            fastSC.sampleDiagnostics(ours);
        }
    }

    /**
     * The per-execution statistics and context accessors below return fixed zero or null values at
     * this level; real per-rate figures come out through the sub scanclasses' status and
     * diagnostics.
     */
    public boolean isAsyncExec() {
        return true;
    }

    public TagEvaluationContext getEvaluationContext() {
        return null;
    }

    public FunctionFactory getExpressionFunctionFactory() {
        return null;
    }

    public ExpressionParseContext createExpressionParseContext(TagPath parentPath) {
        return null;
    }

    public String getDisplayNameForPath(TagPath path) {
        return null;
    }

    public String getDefaultTagSource() {
        return null;
    }

	public Integer getAvgExecDuration() {
		return 0;
	}

	public String getDriverName() {
		return null;
	}

	public Integer getExecCount() {
		return 0;
	}

	public Date getLastExec() {
		return null;
	}

	public Integer getLastExecDBReads() {
		return 0;
	}

	public Integer getLastExecDBWrites() {
		return 0;
	}

	public Integer getLastExecDelay() {
		return 0;
	}

	public Integer getLastExecDuration() {
		return 0;
	}

	public Integer getLastExecOPCReads() {
		return 0;
	}

	public Integer getLastExecOPCWrites() {
		return 0;
	}

	public Integer getLastExecRate() {
		return 0;
	}

	public Date getLastEvaluationTime() {
		return null;
	}

	public Date getNextExec() {
		return null;
	}

	/**
	 * Lease expiry is not used; leasing here is driven only by setLeasedTags.
	 */
	public void updateLease(long expirationMillis) {
		
	}

	public void updateInstanceInfo(ScanClassInstance instance) {
		
	}

	public void copyStats(ScanClassInstance sci) {}

	public String getOpcSubscriptionName() {
		return null;
	}

	///////////////////////////////////////////////////////////////////////////////
    //             i n n e r   c l a s s    L e a s e d S C
    ///////////////////////////////////////////////////////////////////////////////
    /** A sub scanclass whose tag add/remove calls accept a transfer flag. **/
    protected class LeasedSC extends SimpleExecutableScanClass {

        private final boolean fast;

        /**
         * Shares the outer scan class's entity id, so both units report under the same entity.
         */
        public LeasedSC(ScanClass scDefinition, String driverName, boolean isFast) {
            super(scDefinition, driverName, LeasedExecutableScanClass.this.id);
            this.fast = isFast;
        }

        /**
         * Maps the two booleans onto the parent's Flags-based removeTags: deleted sets two bits
         * and transfer sets one.
         */
        public void removeTags(Collection<ExecutableTag> tags, boolean deleted, boolean transfer) {
            removeTags(tags, new Flags().setFlag(2, transfer).setFlag(1, deleted).setFlag(8, deleted));
        }

        public void addTags(Collection<ExecutableTag> tags, boolean transfer) {
            addTags(tags, new Flags().setFlag(2, transfer));
        }

        /**
         * Exposes the inherited listener so transferExecution can hand it to a replacement scan
         * class.
         */
        public ScanclassListener getSCListener() {
            return scListener;
        }

        /**
         * Adds a -fast or -slow suffix so the two units, built from the same definition, get
         * distinct subscription names, for example "X-fast" and "X-slow".
         */
        public String getOpcSubscriptionName() {
            return super.getOpcSubscriptionName() + (fast ? "-fast" : "-slow");
        }

        /**
         * The same suffix keeps the execution unit names of the two units distinct.
         */
        @Override
        protected String getNameForExecUnit() {
            return super.getNameForExecUnit() + (fast ? "-fast" : "-slow");
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    //             i n n e r   c l a s s    I d e n t i t y T a g S e t 
    ///////////////////////////////////////////////////////////////////////////////
    /** A tag set that compares tags by identity rather than by equals.
     */
    protected class IdentityTagSet implements Collection<ExecutableTag> {

        /**
         * Each key maps to itself, so for a non-null tag a non-null result from remove means it
         * was present.
         */
        private final IdentityHashMap<ExecutableTag, Object> map = new IdentityHashMap<ExecutableTag, Object>();

        /**
         * Always returns true, even when the tag is already present; a duplicate is stored only
         * once.
         */
        public boolean add(ExecutableTag e) {
            map.put(e, e);
            return true;
        }

        public boolean addAll(Collection<? extends ExecutableTag> c) {
            for (ExecutableTag t : c) {
                this.add(t);
            }
            return true;
        }

        public void clear() {
            map.clear();
        }

        public boolean contains(Object o) {
            return map.containsKey(o);
        }

        public boolean containsAll(Collection<?> c) {
            for (Object o : c) {
                if (!map.containsKey(o)) {
                    return false;
                }
            }
            return true;
        }

        public boolean isEmpty() {
            return map.isEmpty();
        }

        /**
         * Iterates the live key view, so iterating while another thread changes the set needs
         * configLock.
         */
        public Iterator<ExecutableTag> iterator() {
            return map.keySet().iterator();
        }

        public boolean remove(Object o) {
            return map.remove(o) != null;
        }

        /**
         * Returns true if at least one element was present and removed; absent elements are
         * skipped.
         */
        public boolean removeAll(Collection<?> c) {
            boolean ret = false;
            for (Object o : c) {
                if (remove(o)) {
                    ret = true;
                }
            }
            return ret;
        }

        public boolean retainAll(Collection<?> c) {
            return false;
        }

        public int size() {
            return map.size();
        }

        public Object[] toArray() {
            return map.keySet().toArray();
        }

        /**
         * Follows the standard Collection contract: the given array is filled when it is large
         * enough, otherwise a new one of its type is returned.
         */
        public <T> T[] toArray(T[] a) {
            return map.keySet().toArray(a);
        }

        @Override
        public String toString() {
            return Arrays.toString(toArray());
        }
    }

}
