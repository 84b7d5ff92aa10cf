/*
 * Supplies the value of the tag() expression function, either by subscribing to a tag and taking
 * pushed change events or by reading the tag with a blocking wait on an asynchronous read. Every
 * mutable field is guarded by the instance monitor. A transaction counter lets reads and change
 * events invalidate each other, so late results for an old path or an old read are dropped.
 * execute does nothing but return the cached value until connect has supplied a context and
 * startup has run. shutdown removes any subscription.
 */
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class TagFunction extends AbstractFunction implements TagChangeListener {
	private static final LoggerEx log = LoggerEx.newBuilder().build("expressions.functions.TagFunction");

	/**
	 * Returned by getType, Object by default, and changed only through setType.
	 */
	private Class<?> type = Object.class;

	/**
	 * Shared template for the unresolved-reference value; derive() gives each use its own copy.
	 */
	private static final QualifiedValue NULL_TAG = QualifiedValue.REFERENCE_NOT_FOUND.derive();
	/**
	 * Value returned before any read or change event has arrived, marked with an uncertain
	 * initial-value quality.
	 */
	private static final QualifiedValue INITIAL_VALUE =
			new BasicQualifiedValue(-1, QualityCode.Uncertain_InitialValue);
	private QualifiedValue qValue = INITIAL_VALUE;
	/**
	 * Hand-off slot between handleRead on the async thread and executeRead waiting on the monitor;
	 * null means the read is still pending.
	 */
	private final AtomicReference<QualifiedValue> execVal = new AtomicReference<>();

	/**
	 * Incremented by each read and each accepted change event, so a read result counts only if its
	 * id is still the latest.
	 */
	private final AtomicLong txIdGen = new AtomicLong(0);
	private CommonContext context;
	private InteractionListener updateListener;
	private TagPath tagPath;

	/**
	 * Raw path text from the last successful parse. A null value forces the next execute to parse
	 * again even when the text is the same.
	 */
	private String lastKnownPath = null;
	private EvaluationMode readMode = EvaluationMode.Subscribed;
	private boolean started = false;
	/**
	 * Volatile because getSecurityContext reads it without the monitor, while execute replaces it
	 * on every run.
	 */
	private volatile SecurityContext securityContext = SecurityContext.systemContext();

	public TagFunction() {
	}

	public TagFunction(boolean useReads) {
		// true selects Read and false selects Subscribed_ReadInitial, not plain Subscribed.
		this(useReads ? EvaluationMode.Read : EvaluationMode.Subscribed_ReadInitial);
	}

	public TagFunction(EvaluationMode mode) {
		readMode = mode;
	}

	/**
	 * Must run while holding this object's monitor, because wait releases it and lets the
	 * synchronized handleRead store the result.
	 */
	protected void executeRead() throws ExpressionException {
		// Clearing the slot first keeps a result from an earlier read from ending the wait at
		// once.
		execVal.set(null);

		long start = System.currentTimeMillis();
		final TagPath readPath = tagPath;
		final long txId = txIdGen.incrementAndGet();
		context.getTagManager().readAsync(Collections.singletonList(readPath), securityContext).whenCompleteAsync((v, t) -> handleRead(v, t, txId));

		try {
			int waitCnt = 0;
			// Timeout the read to not block forever.
			while (execVal.get() == null && txId == txIdGen.get()) {
				wait(1000);
				if(++waitCnt > 30){
					throw new ExpressionException("Timeout waiting for read to complete.");
				}
			}
		} catch (InterruptedException ie) {
			throw new ExpressionException("Error waiting for read value.", ie);
		}
		// Example: a change event arrives during the wait and bumps the id, so this read's result
		// is only logged and qValue keeps the event's value.
		if (readPath.equals(tagPath) && txId == txIdGen.get()) {
			log.tracef("[%s] Tag read completed in %s. Value: %s", System.identityHashCode(this), FormatUtil.formatDurationSince(start), execVal.get());
			updateValueSynched(execVal.get());
		} else {
			// Obsolete
			log.debugf("[%s] Ignoring value '%s' for previous tag path ('%s') or transaction. Current path: %s", System.identityHashCode(this), execVal.get(), readPath, tagPath);
		}
	}

	protected void updatePath(TagPath path) throws Exception {
		log.debugf("[%s] path updated, new path=\"%s\", readMode=\"%s\"", System.identityHashCode(this), path, readMode);
		// A relative path is resolved against the parent of the expression's own tag path. If
		// there is no such tag path and the source is not blank, this throws. If the source is
		// blank, the path is kept as it is.
		if (TagPathParser.isRelativePath(path)) {

			TagPath relativeRoot = null;

			if (updateListener instanceof ExpressionUpdateListener) {
				relativeRoot = ((ExpressionUpdateListener) updateListener).getExpressionTagPath();
			}

			if (relativeRoot != null) {
				path = TagPathParser.derelativize(path, relativeRoot.getParentPath());
			} else if (!StringUtils.isBlank(path.getSource())) {
				throw new ExpressionException(String.format("Invalid relative tag path '%s'. No enclosing tag could be found.", path));
			}
		}

		TagPath oldTagPath = tagPath;
		tagPath = path;
		// Reading once before subscribing gives qValue a real value at once instead of the initial
		// placeholder.
		if (tagPath != null && readMode == EvaluationMode.Subscribed_ReadInitial) {
			log.tracef("[%s] Reading initial value for tag path %s.", System.identityHashCode(this), path);
			executeRead();
		}

		if (readMode.isSubscribed()) {
			if (oldTagPath != null) {
				log.tracef("[%s] unsubscribing from \"%s\"", System.identityHashCode(this), oldTagPath);
				context.getTagManager().unsubscribeAsync(oldTagPath, this);
				// Clearing the path without a new subscription puts the value back to the initial
				// placeholder.
				if (tagPath == null) { // Not subsequently re-subscribing. Reset the value.
					updateValueSynched(INITIAL_VALUE.derive());
				}
			}
			if (tagPath != null) {
				log.tracef("[%s] subscribing to \"%s\"", System.identityHashCode(this), path);
				context.getTagManager().subscribeAsync(path, this);
			}
		}
	}

	public QualifiedValue execute(Expression[] args) throws ExpressionException {
		QualifiedValue pathQV = args[0].execute();
		String path = TypeUtilities.toString(pathQV.getValue());

		synchronized (this) {
			// While not started or not connected, the path is not parsed and the cached value is
			// returned.
			if (!started || context == null) {
				return qValue;
			}

			log.tracef("[%s] Execution starting... ", System.identityHashCode(this));

			//
			// Use the ThreadLocal security context if there is one, otherwise the system context.
			//
			SecurityContext oldSecurityContext = securityContext;
			// Optional.map yields empty when the thread-local holds null, which makes the system
			// context the fallback.
			securityContext = Optional.of(SecurityContext.THREAD_LOCAL)
					.map(ThreadLocal::get)
					.orElseGet(SecurityContext::systemContext);
			
			// The path is parsed again when none is held, when the last parse failed, or when the
			// text changed. A blank string gives a null path, which unsubscribes.
			if (tagPath == null || lastKnownPath == null || !lastKnownPath.equals(path)) {
				lastKnownPath = path;
				//try to parse the new path
				try {
					TagPath tp = StringUtils.isBlank(path) ? null : TagPathParser.parse(path);
					updatePath(tp);
				} catch (Exception e) {
					log.debugf("[%s] Exception thrown updating path to \"%s\"", System.identityHashCode(this), path, e);
					// Clearing lastKnownPath makes the next execute retry this text. The old
					// subscription is then removed before the error is rethrown.
					lastKnownPath = null;
					qValue = NULL_TAG.derive();
					try {
						updatePath(null); //unsubscribe
					} catch (Exception e1) {
						//eat
					}
					throw new ExpressionException("Error parsing/subscribing path '" + path + "' in tag() expression.", e);
				}
			} else if (!Objects.equals(oldSecurityContext, securityContext)) {
				if (readMode.isSubscribed()) {
					// re-subscribe to update the security context
					log.tracef("[%s] Security Context changed - re-subscribing to \"%s\"", System.identityHashCode(this), tagPath);
					context.getTagManager().unsubscribeAsync(tagPath, this);
					context.getTagManager().subscribeAsync(tagPath, this);
				}
			}

			// In Read mode every execution performs a fresh blocking read.
			if (tagPath != null && !readMode.isSubscribed()) {
				// Read mode. Execute a read.
				executeRead();
			}

			log.tracef("[%s] execution finished. qValue=\"%s\", path=\"%s\"", System.identityHashCode(this), qValue, tagPath);
			return qValue;
		}
	}

	/**
	 * Runs on the completion thread. notifyAll is called in every branch, even for stale ids, so a
	 * waiting executeRead rechecks its id and leaves.
	 */
	private synchronized void handleRead(List<QualifiedValue> qvs, Throwable t, long txId) {
		if (txId != txIdGen.get()) {
			// Obsolete
			log.debugf("[%s] Ignoring value for old transaction id. A newer update has already been received.", System.identityHashCode(this));
		} else if (t != null) {
			log.debugf("[%s] Error executing tag read.", System.identityHashCode(this),  t);
			execVal.set(QualityCode.Error_ExpressionEval.derive("Error executing read: " + t.getMessage()).toValue());
		} else if (qvs != null && !qvs.isEmpty()) {
			execVal.set(qvs.get(0));
		} else {
			log.debugf("[%s] Null value returned for read.", System.identityHashCode(this),  t);
			execVal.set(QualityCode.Error_ExpressionEval.derive("Null value returned for read").toValue());
		}
		notifyAll();
	}

	/**
	 * tag() takes exactly one argument, the path.
	 */
	protected boolean validateNumArgs(int num) {
		return num == 1;
	}

	public Function copy() {
		// The copy keeps only the evaluation mode. Path, context, value and subscription start
		// fresh.
		return new TagFunction(readMode);
	}

	public void connect(CommonContext context, InteractionListener updateListener) {
		synchronized (this) {
			log.debugf("[%s] Connecting: listener=%s", System.identityHashCode(this), updateListener);

			this.context = context;
			this.updateListener = updateListener;
		}
	}

	public void disconnect() {
		synchronized (this) {
			log.debugf("[%s] Disconnected", System.identityHashCode(this));

			context = null;
			this.updateListener = null;
			// Only the value is reset here; the subscription is removed only by shutdown.
			qValue = INITIAL_VALUE.derive();
		}
	}

	public void shutdown() {
		synchronized (this) {
			log.debugf("[%s] Shutting down...", System.identityHashCode(this));

			try {
				// Clearing the path unsubscribes. Failures are logged so that started is still set
				// to false.
				updatePath(null);//unsubscribe
			} catch (Exception e) {
				log.debugf("[%s] Error updating path.", System.identityHashCode(this), e);
			}
			started = false;
		}
	}

	public void startup() {
		synchronized (this) {
			started = true;
			log.debugf("[%s] Tag function started", System.identityHashCode(this));
		}
		super.startup();
	}

	public String getArgDocString() {
		return "tagPath";
	}


	/**
	 * Returns the type of this function.  By default it is the Object class.
	 *
	 * @return A class type.
	 */
	public Class<?> getType() {
		return type;
	}

	/**
	 * Sets the type of the tag function.
	 *
	 * @param type the new type
	 */
	public void setType(Class<?> type) {
		this.type = type;
	}

	@Override
	public SecurityContext getSecurityContext() {
		return securityContext;
	}

	/**
	 * Events that arrive after shutdown or for an earlier path are ignored. Paths are compared
	 * case-insensitively on their partial string form.
	 */
	public void tagChanged(TagChangeEvent e) {

		synchronized (this) {
			log.tracef("[%s] Received tag change event. tagPath=\"%s\", event=\"%s\"", System.identityHashCode(this), tagPath, e);
			if (tagPath == null) {
				// No subscription. There was a delay getting the event.
				log.tracef("[%s] Ignoring tag change for already shut down listener.", System.identityHashCode(this));
				return;
			}
			if (!tagPath.toStringPartial().equalsIgnoreCase(e.getTagPath().toStringPartial())) {
				// The path has changed. There was a delay getting the event.
				log.tracef("[%s] Ignoring tag change for old path. Current path: %s", System.identityHashCode(this), tagPath);
				return;
			}
			// Bumping the id marks any in-flight read as obsolete, so this pushed value is not
			// overwritten by an older read.
			txIdGen.incrementAndGet();

			updateValueSynched(e.getValue());
		}
		// The listener is notified outside the monitor, after the new value is stored.
		fireInteractionListener();
	}

	/**
	 * Callers hold the monitor. Disabled or not-found qualities are replaced with the
	 * unresolved-reference value, and other values, including null, are stored unchanged.
	 */
	protected void updateValueSynched(QualifiedValue value) {
		QualifiedValue adjusted = value;
		// Disabled or missing tags are reported as a reference-not-found value
		if (value != null && (value.getQuality().is(QualityCode.Bad_Disabled) ||
				value.getQuality().is(QualityCode.Bad_NotFound))) {
			adjusted = NULL_TAG.derive();
		}
		log.tracef("[%s] Value updated. new value=\"%s\"", System.identityHashCode(this), adjusted);
		this.qValue = adjusted;
	}

	protected void fireInteractionListener() {

		final InteractionListener listener;
		synchronized (this) {
			// The listener is copied under the lock and called outside it, so the callback never
			// runs while this monitor is held.
			listener = this.updateListener;
		}

		if (listener != null) {
			listener.childInteractionUpdated();
		}
	}

	public Object getValue() {
		synchronized (this) {
			return qValue.getValue();
		}
	}

	public void setValue(Object value) {
		synchronized (this) {
			// A value set from outside is marked Bad_Stale, not good.
			qValue = new BasicQualifiedValue(value, QualityCode.Bad_Stale);
		}
	}

	@Override
	protected String getFunctionDisplayName() {
		return "tag";
	}

	/**
	 * Subscribed only subscribes, Subscribed_ReadInitial also reads once on each path change, and
	 * Read never subscribes and reads on every execution.
	 */
	public enum EvaluationMode {
		Subscribed, Subscribed_ReadInitial, Read;

		public boolean isSubscribed() {
			return this != Read;
		}
	}
}
