package com.garvozo.ignition.gateway.sqltags.scanclasses;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.ContextDelegateFunctionFactory;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.legacy.FSQLFunctionFactory;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.BasicInformation;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassMode;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.gateway.expressions.DefaultDBExpressionFunctionProvider;
import com.garvozo.ignition.gateway.expressions.SQLTagReferenceBinder;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalDataList;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opc.CustomSubscriptionManager;
import com.garvozo.ignition.gateway.opc.SubscribableNode;
import com.garvozo.ignition.gateway.sqltags.contexts.DirectTagEvaluationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagEvaluationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagInitializationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagUninitializeContext;
import com.garvozo.ignition.gateway.sqltags.model.BasicScanclassHistorySet;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableScanClass;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableTag;
import com.garvozo.ignition.gateway.sqltags.model.SQLTagsExecutor;
import com.garvozo.ignition.gateway.sqltags.model.ScanClassInstance;
import com.garvozo.ignition.gateway.sqltags.model.ScanclassEvent;
import com.garvozo.ignition.gateway.sqltags.model.ScanclassListener;
import com.garvozo.ignition.gateway.sqltags.model.TagValueListener;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagPropertyValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A representation of a Tag Scan Class that is designed to run in a periodic execution manager. This class provides
 * the basic features and functions of a scan class, such as execution scheduling and tag evaluation. Subclasses
 * may be provided to modify the specific behavior of scan class execution.
 */
public class SimpleExecutableScanClass extends BasicScanClassInstance implements Runnable, ExecutableScanClass {

	protected static final int FLAG_SEND_ALARM_DEREG = 1;

	protected static final int FLAG_IS_TRANSFER = 1 << 1;

	protected static final int FLAG_PREVENT_INIT = 1 << 2;

	/**
	 * This shares bit 2 with FLAG_PREVENT_INIT, so setting one also sets the other:
	 * stopExecution's prevent-init flags keep the shutdown quality in uninitializeTags.
	 */
	protected static final int FLAG_SET_BAD_QUALITY = 1 << 2;

	protected static final int FLAG_RELEASE_ALARMS = 1 << 3;

	/**
	 * The owner of this scan class.
	 */
	private SQLTagsExecutor owner;

	private CustomSubscriptionManager opcSubscriptions;

	protected ScanclassListener scListener;

	private final StatMetric runMetric = new StatMetric();

	private TagPath drivingTagPath;

	private final DrivenTagListener driverListener = new DrivenTagListener();

	private final Flags execFlags;

	private ScanClassTagEvaluationContext tagEvalContext = null;

	private int curUpdateRate;

	private long leaseExpirationMillis;

	private boolean isRunning;

	private boolean currentlyExecuting;

	private FunctionFactory funcFactory;

	private final EntityId id;

	/**
	 * The logger for errors and warnings
	 */
	protected Logger log;

	/**
	 * Create a basic scan class with the given data and driver name.
	 *
	 * @param scDefinition the ScanClass model to be associated with this instance.
	 * @param driverName   the name of the tag driver that this scan class will read tags from, or null if this
	 *                     scan class will not read from a driver.
	 */
	public SimpleExecutableScanClass(ScanClass scDefinition, String driverName, EntityId id) {
		super(scDefinition, driverName);
		execFlags = scDefinition.getExecutionFlags();
		this.id = id;

		log = LogManager.getLogger(getClass());
	}

	/**
	 * Retrieve the owner of this scan class.
	 */
	@Override
	public SQLTagsExecutor getOwner() {
		return owner;
	}

	@Override
	public QualifiedPath getObjectPath() {
		return owner.getObjectPath();
	}

	/**
	 * Set the owner of this scan class. This should be done before any tags are added or before the scanclass runs for the first time.
	 *
	 * @param owner the owner of this scan class object.
	 */
	@Override
	public void setOwner(SQLTagsExecutor owner) {
		this.owner = owner;
		// The subscription mode is fixed here from the current flags; setOwner must be called
		// before tags are added, since processInitContext and processUninitContext use this
		// manager.
		opcSubscriptions = new CustomSubscriptionManager(owner.getGatewayContext(),
				isPolledRead() ? CustomSubscriptionManager.Mode.Polled : CustomSubscriptionManager.Mode.Subscribed);

		// The logger is renamed under the owner's tag error logger once the owner is known,
		// replacing the class-named logger set in the constructor.
		log = LogManager.getLogger(owner.getTagErrorLogger().getName() + ".ScanClass[" + getName() + "]");
	}

	/**
	 * Return a boolean specifying whether this scan class reads tags polled.
	 *
	 * @return true if this scan class reads its OPC tags polled, or false if it uses the OPC Subscription Manager.
	 */
	protected boolean isPolledRead() {
		// Execution flag 2 forces polled reads; scan classes that do not run regularly also poll,
		// since they execute only when triggered.
		return execFlags.hasFlag(2) || !shouldRunRegularly();
	}

	protected boolean isOneShot() {
		return execFlags.hasFlag(1);
	}

	protected boolean isOnChange() {
		return getScanClass().getMode() == ScanClassMode.Driven &&
				getScanClass().getCompareMode() == ScanClassComparison.Any_Change;
	}

	/**
	 * Query whether this scan class should run regularly and automatically - that is, be executed periodically by our
	 * execution manager.
	 *
	 * @return True if this scan class should run automatically, false if it should be executed manually.
	 */
	protected boolean shouldRunRegularly() {
		// Only driven scan classes in on-change or one-shot mode are excluded from periodic
		// scheduling.
		return getScanClass().getMode() != ScanClassMode.Driven || !(isOneShot() || isOnChange());
	}



	@Override
	public EntityId getEntityId() {
		return id;
	}



	@Override
	public FunctionFactory getExpressionFunctionFactory() {
		if (funcFactory == null) {
			funcFactory = new FSQLFunctionFactory(new ContextDelegateFunctionFactory(getGatewayContext()), new DefaultDBExpressionFunctionProvider(getGatewayContext(), getDefaultDatasource()));
		}
		return funcFactory;
	}

	@Override
	public Date getLastEvaluationTime() {
		return getLastExec();
	}

	/**
	 * This provides an optimization on tag evaluation for scan classes - if a tag with a null
	 * source is used in an expression in a tag running under a scan class, and that scan class defines a default
	 * tag source, the value of that property here will be applied.
	 */
	@Override
	public String getDefaultTagSource() {
		return null;
	}

	@Override
	public String getDisplayNameForPath(TagPath path) {
		return owner.getDisplayNameForPath(path);
	}

	/**
	 * Get the status information for this scan class.
	 *
	 * @return a List of BasicInformation objects that can be used to populate a scan class status tab.
	 */
	@Override
	public List<BasicInformation> getStatusInformation() {
		BasicInformation retVal = new BasicInformation(getName());
		updateStatusProperties(retVal.getProperties());
		updateStatMetrics(retVal.getStatMetrics());

		return Arrays.asList(retVal);
	}

	/**
	 * Update the properties to show in a status page for this provider.
	 *
	 * @param properties the List to update with properties.
	 */
	protected void updateStatusProperties(List<NamedValue> properties) {
		properties.add(new NamedValue("Status.SQLTags.ProviderInfo.ScanClass.TagCount", getTags().size()));
		properties.add(new NamedValue("Status.SQLTags.ProviderInfo.ScanClass.HistoryTagCount", getHistoricalTags().size()));
		properties.add(new NamedValue("Status.SQLTags.ProviderInfo.ScanClass.ExecCount", getExecCount()));
		properties.add(new NamedValue("Status.SQLTags.ProviderInfo.ScanClass.LastExec", getLastExec()));
		properties.add(new NamedValue("Status.SQLTags.ProviderInfo.ScanClass.NextExec", getNextExec()));
		properties.add(new NamedValue("Status.SQLTags.ProviderInfo.ScanClass.LastRate", FormatUtil.formatDuration(getCurrentUpdateRate())));
		properties.add(new NamedValue("Status.SQLTags.ProviderInfo.ScanClass.LastDuration", FormatUtil.formatDuration(getLastExecDuration().intValue())));

		if (getScanClass().getMode() == ScanClassMode.Leased) {
			properties.add(new NamedValue("Status.SQLTags.ProviderInfo.ScanClass.LeaseExpiration", new Date(leaseExpirationMillis)));
			properties.add(new NamedValue("Status.SQLTags.ProviderInfo.ScanClass.IsLeased", leaseExpirationMillis < System.currentTimeMillis()));
		}
	}

	/**
	 * Update the StatMetric objects that can be used to visualize activity for this scan class.
	 *
	 * @param statMetrics the Map to update with data objects.
	 */
	protected void updateStatMetrics(Map<String, StatMetric> statMetrics) {
		statMetrics.put("runmetrics", runMetric);
	}

	/**
	 * Get the name of the owner used to register this scan class as its own execution unit.
	 *
	 * @return the owner name for execution registration.
	 */
	protected String getOwnerNameForExecUnit() {
		return "SQLTags Scanclasses [" + owner.getName() + "]";
	}

	/**
	 * Get the name of this scan class for registration as an execution unit.
	 *
	 * @return the name that will be used when registering this scan class with the execution manager.
	 */
	protected String getNameForExecUnit() {
		return getScanClass().getName();
	}

	protected ScanClassTagEvaluationContext createTagEvalContext() {
		return new ScanClassTagEvaluationContext();
	}

	/**
	 * Retrieve the TagEvaluationContext for use with this scan class.
	 *
	 * @return the TagEvaluationContext for this scan class.
	 */
	protected ScanClassTagEvaluationContext getTagEvalContext() {
		return tagEvalContext;
	}

	/**
	 * This is the context in which tag values are evaluated. This will be the evaluation context used by the
	 * {@link #run()} method.
	 *
	 * @return the context in which to evaluate Tag values.
	 */
	@Override
	public TagEvaluationContext getEvaluationContext() {
		return tagEvalContext;
	}

	/**
	 * Scan classes always execute asynchronously.
	 *
	 * @return always true in this class.
	 */
	@Override
	public boolean isAsyncExec() {
		return true;
	}

	/**
	 * Get the logger to be used for tag errors.
	 *
	 * @return the logger for tag-related errors.
	 */
	@Override
	public Logger getTagErrorLogger() {
		return owner.getTagErrorLogger();
	}

	/**
	 * Retrieve the gateway context associated with this provider.
	 *
	 * @return the gateway context assigned to this provider.
	 */
	@Override
	public GatewayContext getGatewayContext() {
		return owner.getGatewayContext();
	}

	/**
	 * Return the tag manager that will be used to perform tag actions.
	 *
	 * @return the tag manager of the owner.
	 */
	@Override
	public TagManagerBase getTagManager() {
		return owner.getTagManager();
	}

	@Override
	public ScriptManager getScriptManager() {
		return owner.getScriptManager();
	}

	@Override
	public String getDefaultDatasource() {
		return owner.getDefaultDatasource();
	}

	/**
	 * Set the ScanclassListener for this object. The listener will be notified of various status
	 * changes relating to this scan class.
	 *
	 * @param listener the listener to assign to this scan class.
	 */
	@Override
	public void setScanclassListener(ScanclassListener listener) {
		scListener = listener;
	}

	/**
	 * Add the specified tags to this scan class and start OPC subscriptions for the new tags
	 * if this scan class is currently running.
	 *
	 * @param tags the tags to be added to this scan class.
	 */
	@Override
	public void addTags(Collection<ExecutableTag> tags) {
		addTags(tags, new Flags());
	}

	/**
	 * Add the tags specified to this scan class.
	 *
	 * @param tags       the tags to associate with this scan class.
	 * @param initFlags  flags to assign to the tags as they are initialized.
	 */
	protected void addTags(Collection<ExecutableTag> tags, Flags initFlags) {
		for (ExecutableTag tag : tags) {
			tag.setExecutor(this);
		}

		internalAddTags(tags);
		// Tags added while stopped are not initialized here; startExecution initializes all tags
		// later.
		if (!initFlags.hasFlag(FLAG_PREVENT_INIT) && isRunning) {
			initializeTags(tags, initFlags);
		}

		internalAddTags(tags);

		if (getOwner().getTagErrorLogger().isDebugEnabled()) {
			getOwner().getTagErrorLogger().debug(String.format("Added %d tags to scan class %s. Scan class now has %d tags", tags.size(), getName(), getTags().size()));
		}
	}

	/**
	 * Remove the tags specified from this scan class and update OPC subscriptions for the scan class
	 * if this scan class is currently running.
	 *
	 * @param tags the tags to be removed from this scan class.
	 * @param sendAlarmDereg true if alarm deregistration messages should be sent with the tag unregistration, false otherwise.
	 */
	@Override
	public void removeTags(Collection<ExecutableTag> tags, boolean sendAlarmDereg) {
		// Alarms are always released on removal; only sending deregistration messages is optional.
		removeTags(tags, new Flags().setFlag(FLAG_SEND_ALARM_DEREG, sendAlarmDereg).setFlag(FLAG_RELEASE_ALARMS, true));
	}

	/**
	 * Remove tags specified from this scan class.
	 *
	 * @param tags        the tags to be removed.
	 * @param unInitFlags flags to assign to the tags as they are uninitialized.
	 */
	protected void removeTags(final Collection<ExecutableTag> tags, Flags unInitFlags) {
		if (tags == null || tags.size() == 0) {
			return;
		}

		uninitializeTags(tags, unInitFlags);
		removeTags(tags);

		if (getOwner().getTagErrorLogger().isDebugEnabled()) {
			getOwner().getTagErrorLogger().debug(String.format("Removed %d tags from scan class %s. Scan class now has %d tags", tags.size(), getName(), getTags().size()));
		}
	}

	/**
	 * Initialize all tags in a group.
	 *
	 * @param tags  the tags to add to this scan class, and to potentially initialize.
	 * @param flags flags controlling the initialization.
	 */
	protected void initializeTags(Collection<ExecutableTag> tags, Flags flags) {
		if (tags == null || tags.size() == 0) {
			return;
		}

		TagInitializationContext context = new TagInitializationContext();

		context.setIsTransfer(flags.hasFlag(FLAG_IS_TRANSFER));

		for (ExecutableTag t : tags) {
			try {
				t.setExecutor(this);
				t.initialize(context);
			} catch (Exception e) {
				getTagErrorLogger().error(String.format("Error initializing tag '%s'. The tag may not execute correctly.", t.getTagPath()), e);
			}
		}

		processInitContext(context);
	}

	/**
	 * Uninitialize all tags in a group.
	 *
	 * @param tags  the tags to run uninitialization on.
	 * @param flags flags controlling the uninitialization.
	 */
	protected void uninitializeTags(final Collection<ExecutableTag> tags, Flags flags) {
		TagUninitializeContext context = new TagUninitializeContext();
		context.setIsTransfer(flags.hasFlag(FLAG_IS_TRANSFER));
		// Without this flag the shutdown quality is cleared, so uninitialized tags are not given a
		// shutdown quality.
		if (!flags.hasFlag(FLAG_SET_BAD_QUALITY)) {
			context.setShutdownQuality(null);
		}

		for (ExecutableTag t : tags) {
			t.unInitialize(context);
		}

		//Clear out alarm deregistration messages unless they should be sent.
		if (!flags.hasFlag(FLAG_SEND_ALARM_DEREG)) {
			context.getAlertDeregistrationMessages().clear();

		}

		processUninitContext(context);
	}

	/**
	 * Notify the listener that the rate at which this scan class executes has changed.
	 */
	protected void notifyRateChange() {
		ScanclassEvent e = new ScanclassEvent(this);

		if (scListener != null) {
			log.trace("Notifying rate change.");
			scListener.scanclassRateChanged(e);
		}
	}

	/**
	 * Notify the listener that the internal statistics have been updated.
	 */
	protected void notifyStatistics() {
		ScanclassEvent e = new ScanclassEvent(this);

		if (scListener != null) {
			scListener.scanclassStatisticsChanged(e);
		}
	}

	/**
	 * Get the name to use for an OPC Subscription.
	 *
	 * @return the name to use for an OPC Subscription.
	 */
	@Override
	public String getOpcSubscriptionName() {
		return String.format("Scanclass '%s[%s]'", getName(), getDriverName());
	}

	/**
	 * Get the name of this executable scan class.
	 */
	@Override
	public String getName() {
		return getScanClass() == null ? "" : getScanClass().getName();
	}

	/**
	 * Set the scan class that is associated with this object. This should be called whenever the scan class data has
	 * been modified.
	 */
	@Override
	public void setScanClass(ScanClass scanClass) {
		super.setScanClass(scanClass);

		//It would be preferred if we just minimized the changes we need to make here.
		//This won't catch everything though - what if the scan class adds tags? Which would
		//require a subscription change...
		if (isRunning) {
			// While stopped, the driving tag and rate are applied by the next startExecution.
			updateDrivingTag();
			setCurrentUpdateRate(getDesiredUpdateRate());
		}
	}

	protected void updateDrivingTag() {
		if (getScanClass().getMode() != ScanClassMode.Driven) {
			setDrivingTagPath(null);
			return;
		}

		TagPath tagPath;
		try {
			tagPath = TagPathParser.parse(getOwner().getName(), getScanClass().getDrivingTagPath());
		} catch (IOException e) {
			getTagErrorLogger().error("Invalid tag path ['" + getScanClass().getDrivingTagPath() + "'] for driving tag.");
			return;
		}

		setDrivingTagPath(tagPath);
	}

	protected void setDrivingTagPath(TagPath path) {

		// Unsubscribe errors are swallowed, so replacing the path always continues.
		if (drivingTagPath != null) {
			try {
				getTagManager().unsubscribe(drivingTagPath, driverListener);
			} catch (Exception e) {
			}
		}

		drivingTagPath = path;

		// No subscription is made without a gateway context.
		if ((drivingTagPath != null) && (getGatewayContext() != null)) {
			try {
				getTagManager().subscribe(drivingTagPath, driverListener);
			} catch (Exception e) {
				getTagErrorLogger().error("Error subscribing to driving tag in scan class.", e);
			}
		}
	}

	/**
	 * Set the current effective update rate for the executor.
	 */
	protected void setCurrentUpdateRate(int ms) {
		if (log.isTraceEnabled()) {
			log.trace(String.format("Setting the current rate to %d. Existing rate is %d. If equal, no changes will be made", ms, curUpdateRate));
		}
		// Negative rates are clamped to 0; a rate of 0 means driven on-change or one-shot, where
		// no periodic schedule applies.
		if (ms < 0) {
			ms = 0;
		}

		// The compare-and-set is synchronized because the rate can change from the scan thread,
		// from lease updates and from driving-tag events.
		synchronized (this) {
			if (curUpdateRate == ms) {
				return;
			} else {
				curUpdateRate = ms;
			}
		}
		reportDebug(String.format("Execution rate changed to %d ms", ms));

		if (isRunning) {
			if (!isPolledRead()) {
				getGatewayContext().getOPCManager().setSubscriptionRate(getOpcSubscriptionName(), ms);
			}

			if (shouldRunRegularly()) {
				// Registering again under the same owner and name is how a new rate is applied to
				// the periodic task.
				getGatewayContext().getExecutionManager().registerAtFixedRate(getOwnerNameForExecUnit(),
						getNameForExecUnit(), this, ms, TimeUnit.MILLISECONDS);
			}
		}

		///Set some status info.
		setLastExecRate(curUpdateRate);
		updateNextExec();

		notifyRateChange();
	}

	/**
	 * Get the nominal update rate of this scan class.
	 *
	 * @return the nominal update rate of this scan class.
	 */
	protected int getCurrentUpdateRate() {
		return curUpdateRate;
	}

	protected void updateNextExec() {
		// With a rate of 0 (triggered modes) the next execution time is left unchanged.
		if (getCurrentUpdateRate() > 0) {
			setNextExec(new Date(System.currentTimeMillis() + getCurrentUpdateRate()));
		}
	}

	/**
	 * Retrieve the currently desired update rate. The result of this operation depends on the scan class configuration,
	 * but should only be run on the execution thread as the results may be acted on immediately.
	 *
	 * @return the desired update rate for this scan class.
	 */
	protected int getDesiredUpdateRate() {
		ScanClassMode mode = getScanClass().getMode();

		// Leased mode runs at the low rate once the lease has expired (expiration earlier than
		// now) and at the high rate while it is active.
		if ((mode == ScanClassMode.Direct) ||
				((mode == ScanClassMode.Leased) && (leaseExpirationMillis < System.currentTimeMillis()))) {
			return getScanClass().getLoRate();
		}

		if (mode == ScanClassMode.Driven) {
			// Triggered driven modes return 0, so they never run on a timer and execute only
			// through executeOnce.
			if (isOnChange() || isOneShot()) {
				return 0;
			}
			else if (isDrivingTagConditionHigh()) {
				return getScanClass().getHiRate();
			}

			return getScanClass().getLoRate();
		}

		return getScanClass().getHiRate();
	}

	protected boolean isDrivingTagConditionHigh() {
		Double compVal = getScanClass().getCompareValue();
		TagValue tagValue = driverListener.getValue();
		DataType tagType = driverListener.getType();

		if (drivingTagPath == null || compVal == null) {
			return false;
		}

		if (tagValue == null || !tagValue.getQuality().isGood()) {
			return false;
		}

		Object coreVal = tagValue.getValue();
		// Types outside the handled classes leave cmp at 0, so they count as equal: Equal and the
		// "or equal" modes are true and strict comparisons are false.
		Integer cmp = 0;

		if (coreVal != null) {
			switch (tagType.getTypeClass()) {
				case Integer:
				case Float:
					cmp = Double.compare((Double) TypeUtilities.coerce(coreVal, Double.class), compVal);
					break;
				case String:
					// String tags are compared as text against the Double's string form, for
					// example "5" versus "5.0", which are not equal.
					cmp = coreVal.toString().compareTo(compVal.toString());
					break;
				case DateTime:
					// DateTime values are compared as epoch milliseconds against the compare
					// value.
					cmp = Double.compare((Double) TypeUtilities.coerce(((Date) coreVal).getTime(), Double.class), compVal);
					break;
				default:
					break;
			}

			switch (getScanClass().getCompareMode()) {
				case Less_Than:
					return cmp < 0;
				case Less_Than_or_Eq:
					return cmp <= 0;
				case Greater_Than:
					return cmp > 0;
				case Greater_Than_or_Eq:
					return cmp >= 0;
				case Equal:
					return cmp == 0;
				case Not_Equal:
					return cmp != 0;
			}
		}

		return false;
	}

	/**
	 * Update the expiration time of the lease for this scan class. If the application of this lease changes the
	 * execution rate, the new execution rate will be in effect immediately.
	 *
	 * @param expirationMillis the millisecond time at which this lease expires.
	 */
	@Override
	public void updateLease(long expirationMillis) {
		// Only later expirations are applied, so leases that arrive out of order cannot shorten an
		// active lease.
		if (expirationMillis > this.leaseExpirationMillis) {
			leaseExpirationMillis = expirationMillis;
			if (log.isDebugEnabled()) {
				log.debug(String.format("Extending lease til %s (%s)", new Date(expirationMillis), expirationMillis));
			}

			// Outside Leased mode the expiration is still stored, so it applies if the mode
			// changes to Leased later.
			if (getScanClass().getMode() == ScanClassMode.Leased) {
				setCurrentUpdateRate(getDesiredUpdateRate());
			}
		} else {
			if (log.isDebugEnabled()) {
				log.warn(String.format("Received a lease expiration that was older than the previous, will not apply - %s (%s)", new Date(expirationMillis), expirationMillis));
			}
		}
	}

	/**
	 * Start execution for this scan class. This subscribes to the driving tag, if applicable, and registers
	 * with the shared GatewayContext ExecutionManager for regular execution.
	 */
	@Override
	public void startExecution() {
		try {
			assert owner != null : "Owner not set";
			// A new evaluation context is created on each start, so values left uncollected from
			// an earlier run are discarded.
			tagEvalContext = createTagEvalContext();
			// isRunning is set before the rate is applied, because setCurrentUpdateRate registers
			// with the execution manager only while running.
			isRunning = true;

			reportDebug("Scan class '" + getName() + "' starting.");
			updateDrivingTag();
			setCurrentUpdateRate(getDesiredUpdateRate());

			if (!isPolledRead()) {
				getGatewayContext().getOPCManager().setSubscriptionRate(getOpcSubscriptionName(), getCurrentUpdateRate());
			}

			// Initialization comes last, after the subscription rate is set, so new OPC
			// subscriptions start at the current rate.
			initializeTags(getTags(), new Flags());

		} catch (Exception e) {
			getTagErrorLogger().error("Error starting execution.", e);
		}
	}

	/**
	 * Stop execution for this scan class. This cancels any opc subscriptions, removes driving tag subscriptions
	 * and deregisters from the execution manager. Subscriptions and scan tasks must be reinitialized before executing
	 * again.
	 */
	@Override
	public void stopExecution() {
		stopExecution(true);
	}

	/**
	 * @param stopOPCSub whether to request cancellation of our OPC subscription.
	 */
	protected void stopExecution(boolean stopOPCSub) {
		reportDebug("Scan class '" + getName() + "' stopping.");

		setDrivingTagPath(null);

		if (shouldRunRegularly()) {
			try {
				getGatewayContext().getExecutionManager().unRegister(getOwnerNameForExecUnit(), getNameForExecUnit());
			} catch (Exception e) {
				getTagErrorLogger().error("Error stopping execution.", e);
			}
		}

		//If we are transferring tags, we want to leave the subscription intact.
		if (stopOPCSub) {
			Flags f = new Flags();
			// The prevent-init bit is also FLAG_SET_BAD_QUALITY, so stopping leaves the tags with
			// the shutdown quality.
			f.setFlag(FLAG_PREVENT_INIT, true);
			uninitializeTags(getTags(), f);

			if (!isPolledRead()) {
				try {
					getGatewayContext().getOPCManager().cancelSubscription(getOpcSubscriptionName());
				} catch (Exception e) {
					getTagErrorLogger().error("Error canceling subscription.", e);
				}
			}
		}

		// The rate is reset without notification, so the next start always sees a change and
		// registers again.
		isRunning = false;
		curUpdateRate = 0;
	}

	/**
	 * Run tag evaluation for all tags, including history evaluation.
	 */
	@Override
	protected boolean runTagEvaluation() {
		boolean didSomething = super.runTagEvaluation();

		//Evaluate history for the tags due in this execution.
		Set<ExecutableTag> histToExec = getCurrentHistTagSet();
		if (histToExec != null && histToExec.size() > 0) {
			//Submit Historical requests for the tags.
			for (ExecutableTag tag : histToExec) {
				tag.evaluateHistory(getEvaluationContext());
			}
			didSomething = true;
		}

		return didSomething;
	}

	protected void processTagContext(TagContext context) {
	}

	protected void processUninitContext(TagUninitializeContext context) {
		processTagContext(context);
		List<SubscribableNode> unSubList = context.getUnsubscribeList();
		if (unSubList != null && unSubList.size() > 0) {
			opcSubscriptions.unsubscribe(unSubList);
		}
	}

	protected void processInitContext(TagInitializationContext context) {
		processTagContext(context);
		if (context.getSubscribeList().size() > 0) {
			opcSubscriptions.subscribe(context.getSubscribeList());
		}
	}

	/**
	 * Transfer tag execution to the specified ExecutableScanClass.
	 * - If Polled or Subscribed runs match up and their names are the same, the OPC subscription should be left
	 *   intact.
	 *
	 * @param target the ExecutableScanClass that will be responsible for running tags that would have run on this
	 *               scan class.
	 */
	@Override
	public void transferExecution(ExecutableScanClass target) {
		// Execution flag 2 is the same flag isPolledRead checks for polled reads.
		boolean targetPolled = target.getScanClass().getExecutionFlags().hasFlag(2);

		// The OPC subscription is kept only when the subscription names match, the target is this
		// type, and both are subscribed; in every other case it is cancelled and the tags are
		// re-initialized on the target.
		boolean stopOPC = !TypeUtilities.equals(getOpcSubscriptionName(), target.getOpcSubscriptionName()) ||
				!(target instanceof SimpleExecutableScanClass) ||
				targetPolled || isPolledRead() != targetPolled;


		// The owner is set before the target starts, because startExecution asserts it and
		// setOwner builds the subscription manager.
		target.setOwner(getOwner());
		if (isRunning) {
			//Stop execution, cancelling the OPC subscription only if it will not be reused.
			stopExecution(stopOPC);

			//start the target execution...
			target.startExecution();
		}

		//Tag initialization is skipped when the existing OPC subscription is kept.
		if (target instanceof SimpleExecutableScanClass) {
			((SimpleExecutableScanClass) target).addTags(getTags(),
					new Flags().setFlag(FLAG_PREVENT_INIT, !stopOPC));
		} else {
			target.addTags(getTags());
		}

		//Carry over the historical tags so they are not lost.
		target.addHistoricalTags(getHistoricalTags());

		// The target only accepts a lease newer than its own, so a target with a later lease keeps
		// it.
		target.updateLease(leaseExpirationMillis);

		target.setScanclassListener(scListener);
		// The listener moves to the target, and this instance sends no more notifications.
		scListener = null;
	}

	/**
	 * Execute one scan of this scan class: prepare the evaluation context, execute the OPC subscription, evaluate
	 * the tags, process the resulting value changes and history, and update the execution statistics and rate.
	 */
	@Override
	public void run() { /* start a timer to estimate how long we take to execute.*/
		/* Note that we don't count nanos here, because we don't actually */
		/* have control over when this gets run.*/
		long start = System.currentTimeMillis();

		try {
			// currentlyExecuting is read under the same monitor by DrivenTagListener to skip
			// triggers that arrive during a scan.
			synchronized (this) {
				currentlyExecuting = true;
			}

			//make sure to prep here. Otherwise the context will be in the
			//middle of another execution and overwrite values that haven't been stored yet.
			ScanClassTagEvaluationContext evalContext = getTagEvalContext();
			evalContext.prepareExecution();

			reportDebug("Scan class '" + getName() + "' executing.");

			setLastExec(new Date());
			setLastExecRate(getCurrentUpdateRate());

			opcSubscriptions.execute();

			//Evaluate the tags and process the collected values if anything was evaluated.
			if (runTagEvaluation()) {
				evalContext.processAndReset();
			}

			setExecCount(getExecCount() + 1);
			setLastExecDuration((int) (System.currentTimeMillis() - start));

			updateNextExec();
			notifyStatistics();
			// The rate is recalculated after every scan, so a lease that has expired or a change
			// in the driving condition takes effect without an outside call.
			setCurrentUpdateRate(getDesiredUpdateRate());
		} catch (Exception e) {
			getTagErrorLogger().error("Unexpected error executing scan class.", e);
		} finally {
			synchronized (this) {
				currentlyExecuting = false;
			}
		}

		// Metrics are updated outside the try block, so failed scans are recorded too.
		runMetric.update(start);
	}

	/**
	 * Store a map of contained Tag values to the appropriate historical data providers.
	 *
	 * @param histValues a map of Data Provider names to HistoricalData objects which should be stored.
	 */
	protected void processHistory(Map<String, ? extends HistoricalData> histValues) {
		if (histValues == null || histValues.size() == 0) {
			return;
		}

		for (Map.Entry<String, ? extends HistoricalData> e : histValues.entrySet()) {
			try {
				if (getTagErrorLogger().isTraceEnabled()) {
					getTagErrorLogger().trace(String.format("Scan class '%s' storing history to provider '%s'. Value: %s", getName(), e.getKey(), e.getValue().toString()));
				}
				getGatewayContext().getHistoryManager().storeHistory(e.getKey(), e.getValue());
			} catch (IllegalArgumentException iae) {
				if (getTagErrorLogger().isDebugEnabled()) {
					getTagErrorLogger().debug("Could not store tag history. " + iae.getMessage());
				}
			} catch (Exception ex) {
				// A storage failure is logged to the data's own logger when it names one;
				// IllegalArgumentException is logged only at debug level.
				if (!StringUtils.isBlank(e.getValue().getLoggerName())) {
					Logger histLogger = LogManager.getLogger(e.getValue().getLoggerName());
					histLogger.error("Error storing tag history.", ex);
				} else {
					getTagErrorLogger().error("Error storing tag history.", ex);
				}
			}
		}
	}

	protected void reportDebug(String msg) {
		log.debug(msg);
	}

	@Override
	public void updateInstanceInfo(ScanClassInstance instance) {
	}

	@Override
	public ExpressionParseContext createExpressionParseContext(TagPath owningTag) {
		SQLTagReferenceBinder ret = new SQLTagReferenceBinder(getTagManager(), owningTag, null, owningTag.getSource(), getExpressionFunctionFactory());
		// Bad paths are allowed, so an expression that refers to a missing tag still parses.
		ret.setAllowBadPaths(true);
		return ret;
	}

	/**
	 * TagValueListener and TagEvaluationContext used by scan classes. This class allows the scan class to store both
	 * tag history items and value changes, then process them simultaneously.
	 */
	protected class ScanClassTagEvaluationContext extends DirectTagEvaluationContext implements TagValueListener {

		protected Map<String, HistoricalDataList> historicalValues = new HashMap<String, HistoricalDataList>();

		protected List<TagPropertyValue> valueChanges = new ArrayList<TagPropertyValue>();

		@Override
		protected GatewayContext getContext() {
			return SimpleExecutableScanClass.this.getGatewayContext();
		}

		@Override
		protected Logger getTagLogger() {
			return SimpleExecutableScanClass.this.getTagErrorLogger();
		}

		@Override
		protected TagValueListener getTagValueListener() {
			return this;
		}

		/**
		 * Collect the tag value changes that occurred during this evaluation.
		 *
		 * @param values a list of changed values.
		 */
		@Override
		public void tagValuesChanged(List<TagPropertyValue> values) {
			if (values == null || values.size() <= 0) {
				return;
			}

			synchronized (this) {
				valueChanges.addAll(values);
			}
		}

		/**
		 * Prepare this context for a round of evaluation by marking the execution for each history provider.
		 * This method should be called before the tag evaluation process begins.
		 */
		public void prepareExecution() {
			Set<String> provs = SimpleExecutableScanClass.this.getHistoryProviderSet();

			if (provs != null) {
				for (String s : provs) {
					storeHistoricalScanClassExec(s);
				}
			}
		}

		protected int getRateForHistory() {
			// Only Direct mode reports its rate to history; leased and driven rates vary, so 0 is
			// passed.
			if(SimpleExecutableScanClass.this.getScanClass().getMode() == ScanClassMode.Direct){
				return SimpleExecutableScanClass.this.getCurrentUpdateRate();
			}

			return 0;
		}

		protected HistoricalDataList createHistoricalDataList() {
			return new BasicScanclassHistorySet(SimpleExecutableScanClass.this.getName(), getRateForHistory());
		}

		/**
		 * Mark the current scanclass execution as a valid historical point for the provider specified. This will create
		 * an entry in the history table (with a null value) indicating this scan class ran at this time.
		 *
		 * @param provider the historical provider to store historical scanclass executions on.
		 */
		public void storeHistoricalScanClassExec(String provider) {
			storeHistoricalValue(provider, null);
		}

		@Override
		public void storeHistoricalValue(String historicalProvider, HistoricalTagValue value) {

			synchronized (this) {
				// Provider keys are lower-cased, so provider names differing only in case share a
				// single list.
				HistoricalDataList list = historicalValues.get(historicalProvider.toLowerCase());
				if (list == null) {
					list = createHistoricalDataList();
					historicalValues.put(historicalProvider.toLowerCase(), list);
				}

				// A null value creates the provider's list (the execution marker) without adding
				// an entry; duplicate values are not added twice.
				if (value != null && !list.contains(value)) {
					list.add(value);
				}
			}
		}

		public void processAndReset() {

			Map<String, HistoricalDataList> histStore = null;
			List<TagPropertyValue> valStore = null;

			// The collections are swapped under the lock and dispatched after it is released, so
			// listener and history calls never hold the lock and new values go into fresh
			// collections.
			synchronized (this) {
				if (historicalValues.size() > 0) {
					histStore = historicalValues;
					historicalValues = new HashMap<String, HistoricalDataList>();
				}

				if (valueChanges.size() > 0) {
					valStore = valueChanges;
					valueChanges = new ArrayList<TagPropertyValue>();
				}
			}

			if (valStore != null && SimpleExecutableScanClass.this.scListener != null) {
				SimpleExecutableScanClass.this.scListener.tagValuesChanged(valStore);
			}

			if (histStore != null) {
				SimpleExecutableScanClass.this.processHistory(histStore);
			}
		}
	}

	/**
	 * Tag change listener that watches for changes in the driving tag. It triggers executions or updates rates
	 * appropriately.
	 */
	protected class DrivenTagListener implements TagChangeListener {

		/**
		 * Starts stale, so the condition counts as not high until the first good driving value
		 * arrives.
		 */
		private TagValue lastValue = new BasicTagValue(null, DataQuality.STALE);

		private DataType drivingTagType = DataType.String;

		private boolean wasTriggered = false;

		public TagValue getValue() {
			return lastValue;
		}

		public DataType getType() {
			return drivingTagType;
		}

		@Override
		public synchronized void tagChanged(TagChangeEvent e) {
			// Events for any other path are ignored, so a listener left subscribed to an old path
			// after setDrivingTagPath swaps paths does not act on it.
			if (TypeUtilities.equals(drivingTagPath, e.getTagPath())) {
				boolean triggerExecution = false;
				TagValue prevValue = lastValue;
				lastValue = e.getTag().getValue();
				drivingTagType = e.getTag().getDataType();

				// A bad-quality value is stored anyway, so isDrivingTagConditionHigh returns false
				// until a good value arrives and the scan class falls back to the low rate.
				if (!lastValue.getQuality().isGood()) {
					if (DataQuality.NOT_FOUND.is(lastValue.getQuality())) {
						getTagErrorLogger().warn(String.format("Driving tag '%s' for scan class '%s' may not be available.", drivingTagPath, getName()));
					}

					if (getTagErrorLogger().isDebugEnabled()) {
						getTagErrorLogger().debug(String.format("Scan class '%s' driving tag value has bad quality [%s]", getName(), lastValue.getQuality()));
					}
				} else if (isOnChange()) {
					// Any value change at good quality triggers a run; a change in quality alone
					// does not, because the comparison is made only after the bad-quality branch.
					if (!lastValue.equals(prevValue, false)) {
						triggerExecution = true;
					}
				} else if (isOneShot()) {
					boolean triggered = isDrivingTagConditionHigh();
					// One-shot fires only on the rising edge: a condition that stays high across
					// several changes triggers a single execution, and it must go low before it
					// can fire again.
					triggerExecution = triggered && !wasTriggered;
					wasTriggered = triggered;
				} else {
					// Plain driven mode (not on-change, not one-shot) only re-evaluates the rate,
					// switching between the high and low rate as the condition flips.
					setCurrentUpdateRate(getDesiredUpdateRate());
				}

				if (triggerExecution) {
					boolean cancel = false;
					// A trigger that arrives while run() is in progress is dropped rather than
					// queued, so a change during a scan does not cause a second back-to-back
					// execution.
					synchronized (SimpleExecutableScanClass.this){
						cancel = currentlyExecuting;
					}

					if(!cancel) {
						if (getTagErrorLogger().isDebugEnabled()) {
							getTagErrorLogger().debug(String.format("Triggering execution for scan class '%s' according to driven mode settings.", getName()));
						}
						getGatewayContext().getExecutionManager().executeOnce(SimpleExecutableScanClass.this);
					}  else {
						if (getTagErrorLogger().isDebugEnabled()) {
							getTagErrorLogger().debug(String.format("Scan class '%s' should be triggered according to driven mode settings, " +
									"but execution has been canceled as it is already in the process of evaluating.", getName()));
						}
					}
				}
			}
		}

		@Override
		public TagProp getTagProperty() {
			return TagProp.Value;
		}
	}
}
