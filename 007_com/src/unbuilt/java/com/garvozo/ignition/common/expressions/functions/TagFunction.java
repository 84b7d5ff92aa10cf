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
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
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

import org.apache.commons.lang3.StringUtils;

/**
 * tag() is responsible for reading and subscribing to tags, and must change tag subscriptions as the
 * path passed to tag() changes.
 */
public class TagFunction extends AbstractFunction implements TagChangeListener {

    /**
     * Shadows AbstractFunction.log(), so messages use this fixed category rather than
     * "Expressions.tag".
     */
    private static final LoggerEx log = LoggerEx.newBuilder().build("expressions.functions.TagFunction");

    /*
     * Describes the underlying type of this tag expression. Used to pass static type checks of an expression.
     */
    private Class<?> type = Object.class;

    /**
     * Substituted for disabled or not-found tags and for unparsable paths, so the expression sees
     * a reference-not-found quality.
     */
    private static final QualifiedValue NULL_TAG = QualifiedValue.REFERENCE_NOT_FOUND.derive();
    /**
     * Returned until the first real value arrives, and restored on disconnect or when the path is
     * cleared.
     */
    private static final QualifiedValue INITIAL_VALUE = new BasicQualifiedValue(-1, QualityCode.Uncertain_InitialValue);

    /**
     * The current value, returned by execute().
     */
    private QualifiedValue qValue = INITIAL_VALUE;

    /**
     * Read result handed from handleRead to executeRead through wait/notifyAll on this monitor.
     */
    private QualifiedValue execVal;
    /**
     * Every read and every tag change event bumps this id. A read whose id is no longer current is
     * discarded, so a stale read cannot overwrite a newer subscription value.
     */
    private final AtomicLong txIdGen = new AtomicLong(0);

    /**
     * Tag functions can read or subscribe to a tag. The default mode is subscribed. Calling copy on an instance
     * keeps the mode chosen at construction time.
     */
    private EvaluationMode readMode;

    /**
     * The context provided in connect().
     */
    private CommonContext context;

    private InteractionListener updateListener;

    private TagPath tagPath;

    private String lastKnownPath = null;

    /**
     * Set once startup() has been called. Before that, execute returns the current value without doing any work.
     */
    private boolean started = false;


    /**
     * Store a reference to the security context during execution to use for reads and subscriptions.
     */
    private volatile SecurityContext securityContext = SecurityContext.systemContext();


    /**
     * Simply tells us to use subscribe mode, good for dumb default constructors.
     */
    public TagFunction() {
        readMode = EvaluationMode.Subscribed;
    }

    /**
     * As an alternative to the plain constructor, we flatly ask if we should read.
     *
     * @param useReads true to read on every execution, false to subscribe with an initial read.
     */
    public TagFunction(boolean useReads) {
        this(useReads ? EvaluationMode.Read : EvaluationMode.Subscribed_ReadInitial);
    }

    public TagFunction(EvaluationMode mode) {
        readMode = mode;
    }


    /**
     * Must be called while holding this monitor. wait() releases it so handleRead can run on
     * another thread.
     */
    protected void executeRead() throws ExpressionException {

        execVal = null;
        long start = System.currentTimeMillis();

        TagPath readPath = tagPath;
        long txId = txIdGen.incrementAndGet();

        context.getTagManager().readAsync(Collections.singletonList(readPath), securityContext)
            .whenCompleteAsync((v, t) -> handleRead(v, t, txId));


        try {
            int waitCnt = 0;
            // Exits when a result arrives or a newer transaction supersedes this one. The wait
            // gives up after about 31 s, 31 waits of 1 s.
            while (execVal == null && txId == txIdGen.get()) {
                wait(1000);
                if (++waitCnt > 30)
                    throw new ExpressionException("Timeout waiting for read to complete.");
            }

        } catch (InterruptedException ie) {
            throw new ExpressionException("Error waiting for read value.", ie);
        }


        //If the path or transaction has changed meanwhile, we don't want to use the result.
        if (!readPath.equals(tagPath) || txId != txIdGen.get()) {
            log.debugf("[%s] Ignoring value '%s' for previous tag path ('%s') or transaction. Current path: %s", System.identityHashCode(this), execVal, readPath, tagPath);
        } else {
            log.tracef("[%s] Tag read completed in %s. Value: %s", System.identityHashCode(this), FormatUtil.formatDurationSince(start), execVal);
            updateValueSynched(execVal);
        }

    }

    /**
     * Called whenever the tag path changes.  Update our subscriptions so that when the old tag changes we can ignore the event.
     *
     * @throws Exception if the path cannot be resolved or the subscription update fails.
     */
    protected void updatePath(TagPath path) throws Exception {
        log.debugf("[%s] path updated, new path=\"%s\", readMode=\"%s\"", System.identityHashCode(this), path, readMode);

        // Check if the path is relative.  If it is, offset it by the enclosing tag node.
        if (TagPathParser.isRelativePath(path)) {
            TagPath relativeRoot = updateListener instanceof ExpressionUpdateListener ?
                ((ExpressionUpdateListener) updateListener).getExpressionTagPath() : null;

            if(relativeRoot != null){
                path = TagPathParser.derelativize(path, relativeRoot.getParentPath());
            } else if(!StringUtils.isBlank(path.getSource())) {
                throw new ExpressionException(String.format("Invalid relative tag path '%s'. No enclosing tag could be found.", path));
            }
        }

        TagPath oldTagPath = tagPath;
        tagPath = path;

        // Runs before subscribing, so the first value is available to the current execute rather
        // than only after the first change event.
        if (tagPath != null && readMode == EvaluationMode.Subscribed_ReadInitial) {
            log.tracef("[%s] Reading initial value for tag path %s.", System.identityHashCode(this), path);
            executeRead();
        }

        // The unsubscribe and subscribe are asynchronous. tagChanged also filters by the current
        // path, so late events for the old path are dropped.
        if (readMode.isSubscribed()) {
            if (oldTagPath != null) {
                log.tracef("[%s] unsubscribing from \"%s\"", System.identityHashCode(this), oldTagPath);
                context.getTagManager().unsubscribeAsync(oldTagPath, this);

                // If the path changes to an empty path, we want the value to be reset
                if (tagPath == null) {
                    updateValueSynched(INITIAL_VALUE.derive());
                }
            }

            if (tagPath != null) {
                log.tracef("[%s] subscribing to \"%s\"", System.identityHashCode(this), path);
                context.getTagManager().subscribeAsync(path, this);
            }
        }
    }


    /**
     * Evaluates the tag path argument, updating the subscription or performing a read as needed, and returns
     * the current value of the tag.
     *
     * @param args a single argument holding the tag path.
     * @return the current value held by this function.
     */
    @Override
    public QualifiedValue execute(Expression[] args) throws ExpressionException {

        //This section needs to be synchronized since it messes with instance state. Until the function is
        //started and connected, return the current value.
        synchronized (this) {

            // Before startup or after disconnect, this returns the cached value without evaluating
            // the path argument.
            if (!started || context == null) {
                return qValue;
            }

            log.tracef("[%s] Execution starting... ", System.identityHashCode(this));


            SecurityContext oldSecurityContext = securityContext;
            // Uses the caller thread's security context when one is set, otherwise the system
            // context. It is stored for later reads and subscriptions.
            securityContext = Optional.of(SecurityContext.THREAD_LOCAL)
                .map(ThreadLocal::get)
                .orElseGet(SecurityContext::systemContext);


            QualifiedValue pathQV = args[0].execute();
            String path = TypeUtilities.toString(pathQV.getValue());
            // The path is re-resolved only when its text changes, or when an earlier attempt left
            // no path.
            if (tagPath == null || lastKnownPath == null || !lastKnownPath.equals(path)) {

                lastKnownPath = path;
                try {
                    TagPath tp = StringUtils.isBlank(path) ? null : TagPathParser.parse(path);
                    updatePath(tp);
                } catch (Exception e) {
                    log.debugf("[%s] Exception thrown updating path to \"%s\"", System.identityHashCode(this), path, e);
                    // Clearing lastKnownPath makes the next execute retry the same path rather
                    // than treating it as unchanged.
                    lastKnownPath = null;
                    qValue = NULL_TAG.derive();

                    //Clear the broken path
                    try {
                        // Drops any subscription left by the broken attempt and resets the value.
                        updatePath(null);
                    } catch (Exception e1) {
                        //ignored
                    }

                    throw new ExpressionException("Error parsing/subscribing path '" + path + "' in tag() expression.", e);
                }
            } else {
                // Subscriptions are tied to the security context, so a change of caller context
                // requires re-subscribing under the new one.
                if (!Objects.equals(oldSecurityContext, securityContext) && readMode.isSubscribed()) {
                    log.tracef("[%s] Security Context changed - re-subscribing to \"%s\"", System.identityHashCode(this), tagPath);
                    context.getTagManager().unsubscribeAsync(tagPath, this);
                    context.getTagManager().subscribeAsync(tagPath, this);
                }
            }

            // Read mode issues a blocking read on every execute, holding this monitor for up to
            // about 30 s.
            if (tagPath != null && !readMode.isSubscribed()) {
                executeRead();
            }

            log.tracef("[%s] execution finished. qValue=\"%s\", path=\"%s\"", System.identityHashCode(this), qValue, tagPath);
            return qValue;
        }
    }


    /**
     * Runs on the async completion thread. It always calls notifyAll, even for a stale id, so
     * executeRead wakes and rechecks.
     */
    private synchronized void handleRead(List<QualifiedValue> qvs, Throwable t, long txId) {

        if (txId != txIdGen.get()) {
            log.debugf("[%s] Ignoring value for old transaction id. A newer update has already been received.", System.identityHashCode(this));
        } else {
            if (t != null) {
                log.debugf("[%s] Error executing tag read.", System.identityHashCode(this), t);
                // A failed or empty read becomes an error-quality value rather than null, which
                // ends the wait loop.
                execVal = QualityCode.Error_ExpressionEval.derive("Error executing read: " + t.getMessage()).toValue();
            } else if (null == qvs || qvs.isEmpty()) {
                log.debugf("[%s] Null value returned for read.", System.identityHashCode(this), t);
                execVal = QualityCode.Error_ExpressionEval.derive("Null value returned for read").toValue();
            } else {
                execVal = qvs.get(0);
            }
        }

        notifyAll();
    }

    @Override
    protected boolean validateNumArgs(int num) {
        return num == 1;
    }


    @Override
    public Function copy() {
        // Keeps the evaluation mode but starts with no path, subscription or value.
        return new TagFunction(readMode);
    }

    @Override
    public void connect(final CommonContext context, InteractionListener updateListener) {
        //This section needs to be synchronized since it messes with instance state.
        synchronized (this) {
            log.debugf("[%s] Connecting: listener=%s", System.identityHashCode(this), updateListener);
            this.context = context;
            this.updateListener = updateListener;
        }
    }

    @Override
    public void disconnect() {
        //This section needs to be synchronized since it messes with instance state.
        synchronized (this) {
            log.debugf("[%s] Disconnected", System.identityHashCode(this));
            this.context = null;
            this.updateListener = null;
            // Resets the cached value, so a later reconnect reports the initial-value quality
            // until it gets fresh data.
            this.qValue = INITIAL_VALUE.derive();
        }
    }

    @Override
    public void shutdown() {
        //This section needs to be synchronized since it messes with instance state.
        synchronized (this) {
            log.debugf("[%s] Shutting down...", System.identityHashCode(this));
            try {
                // Unsubscribes the current path. This uses context, so shutdown must come before
                // disconnect.
                updatePath(null);
            } catch (Exception e) {
                //not a big deal really since were shutting down
                log.debugf("[%s] Error updating path.", System.identityHashCode(this), e);
            }

            started = false;
        }
    }

    @Override
    public void startup() {
        //This section needs to be synchronized since it messes with instance state.
        synchronized (this) {
            this.started = true;
            log.debugf("[%s] Tag function started", System.identityHashCode(this));
        }

        // Called outside the lock.
        super.startup();
    }

    @Override
    public String getArgDocString() {
        return "tagPath";
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    @Override
    public SecurityContext getSecurityContext(){
        return securityContext;
    }

    @Override
    public void tagChanged(TagChangeEvent e) {
        synchronized (this) {
            log.tracef("[%s] Received tag change event. tagPath=\"%s\", event=\"%s\"",
                System.identityHashCode(this), tagPath, e);
            // A null path means shut down or cleared, so late events are ignored.
            if (tagPath == null) {
                log.tracef("[%s] Ignoring tag change for already shut down listener.",
                    System.identityHashCode(this));
                return;
            }

            // Matches case-insensitively on the partial path string, so a path that differs only
            // in case or in qualifiers still matches.
            if (!tagPath.toStringPartial().equalsIgnoreCase(e.getTagPath().toStringPartial())) {
                log.tracef("[%s] Ignoring tag change for old path. Current path: %s",
                    System.identityHashCode(this), tagPath);
                return;
            }

            // Invalidates any read still in flight, so its older result is not applied over this
            // event.
            txIdGen.incrementAndGet();

            updateValueSynched(e.getValue());
        }
        // Notifies outside the lock, so a listener that re-evaluates the expression can take the
        // monitor without deadlock.
        fireInteractionListener();
    }

    protected void updateValueSynched(QualifiedValue value) {
        QualifiedValue adjusted = value;
        // Disabled and not-found qualities both collapse to the same not-found marker.
        if (value != null && (value.getQuality().is(QualityCode.Bad_Disabled) || value.getQuality().is(QualityCode.Bad_NotFound))) {
            adjusted = NULL_TAG.derive();
        }

        log.tracef("[%s] Value updated. new value=\"%s\"", System.identityHashCode(this), adjusted);
        this.qValue = adjusted;
    }

    protected void fireInteractionListener() {
        InteractionListener listener;
        synchronized (this) {
            listener = updateListener;
        }

        // Prevent callbacks from happening while holding the state lock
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
            // Values set directly carry Bad_Stale quality, and the next tag event or read
            // overwrites them.
            qValue = new BasicQualifiedValue(value, QualityCode.Bad_Stale);
        }
    }

    @Override
    protected String getFunctionDisplayName() {
        return "tag";
    }

    /**
     * Subscribed listens only for changes. Subscribed_ReadInitial also reads once per path change.
     * Read reads on every execute and never subscribes.
     */
    public enum EvaluationMode {
        Subscribed(true),
        Subscribed_ReadInitial(true),
        Read(false);

        private boolean subscribe;

        EvaluationMode(boolean subscribe) {
            this.subscribe = subscribe;
        }

        public boolean isSubscribed() {
            return subscribe;
        }
    }
}
