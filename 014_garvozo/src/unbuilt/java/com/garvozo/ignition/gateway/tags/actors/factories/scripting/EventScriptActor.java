/*
 * Runs a tag's event scripts and tracks their errors for diagnostics. initialize passes the
 * EventScripts property to configure, which inlines parameter values when the scripts reference
 * parameters. configure then compiles the scripts through the provider's script manager, with this
 * actor as the script monitor. invoke forwards events to the compiled evaluator, which reports
 * back through onScriptSuccess and onScriptError; these keep errorMsgs up to date under a lock on
 * this actor. sampleDiagnostics lists the defined event ids together with any ids that have
 * recorded errors.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.scripting;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.scripts.TagScriptMonitor;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;
import com.garvozo.ignition.gateway.tags.scripting.TagScriptEvaluator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A tag actor that invokes a set of
 * arbitrary jython scripts given state changes in the hosting tag.
 */
public class EventScriptActor implements TagActor, TagScriptMonitor, Diagnosable {
    private static final LoggerEx logger = TagLoggers.EXEC_ACTORS.createSubLogger("eventscripts");

    /**
     * Compiled evaluator. It is null before configure, when no scripts are set, and after destroy;
     * while it is null, invoke does nothing.
     */
    TagScriptEvaluator target;

    // if we happen to get no exceptions this is never created (stays null)
    Map<String,String> errorMsgs = null;

    /**
     * Set by configure when the scripts reference parameters; attemptConfiguration reads it.
     */
    boolean watchParams = false;

    @Override
    public ActorClassification actorClassification() {
        return ActorClassification.SCRIPTING;
    }

    @Override
    public void initialize(NodeContext context, PropertySet configuration) {
        configure(context, (TagEventScripts) configuration.get(WellKnownTagProps.EventScripts));
    }

    @Override
    public void destroy(NodeContext context, ShutdownReason reason) {
        // Clearing the evaluator makes later invoke calls do nothing and makes getDefinedIds
        // return null.
        this.target = null;

        logger.debugf("[%s] Actor destroyed", context.getPath());
    }

    @Override
    public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
        // if the script changes, just replace ourself
        if (config.isModified(WellKnownTagProps.EventScripts)) {
            return false;
        }
        // Returns false only when Parameters changed and the scripts reference parameters; every
        // other case returns true.
        return !(config.isModified(WellKnownTagProps.Parameters) && watchParams);
    }

    @Override
    public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc) {
        // allows display in tag browser
        desc.attributes(CommonTagAttributes.Scripting);
    }

    protected void configure(NodeContext context, TagEventScripts scripts) {
        if (this.target != null) {
            target = null;
        }

        // With no scripts, the actor stays uncompiled.
        if (scripts == null)
           return;

        Optional<PropertyValueSource> params = context.getExpressionBindablePropertyModel();
        // Expanded scripts are a copy with the parameter values written in as text, so the
        // compiled code does not follow later parameter changes. watchParams makes
        // attemptConfiguration return false when Parameters change.
        if (params.isPresent() && EventScriptUtils.hasParameterReferences(scripts, params.get())) {
            scripts = EventScriptUtils.compileParameterReferences(this, scripts, params.get());
            watchParams = true;
        }

        // the actual compilation...
        this.target = ((GatewayProviderContext) context.getProviderContext()).getScriptManager().compile(scripts, this);
    }


    public void setTarget(TagScriptEvaluator target) {
        this.target = target;
    }

    /**
     * Returns null, not an empty set, when there is no evaluator.
     */
    public Set<String> getDefinedIds() {
        return target == null ? null : target.getDefinedIds();
    }

    public void invoke(String id, Object source, TagPath sourcePath, Object... params) {
        if (target != null) {
            // The guard avoids building the Arrays.toString text when trace logging is off.
            if (logger.isTraceEnabled()) {
                logger.tracef("[%s] Invoking event '%s', src=%s, params=%s", sourcePath, id, source, Arrays.toString(params));
            }
            target.invoke(id, source, sourcePath, this, params);
        }
    }

    protected String errorForEvent(String id) {
        return errorMsgs == null ? null : errorMsgs.get(id);
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        // The listed set starts from the evaluator's ids. Ids with recorded errors are added to
        // it, so events that failed still appear. Each entry's display name comes from the bundle
        // key sqltags.tagevents.<id>.Name.
        Set<String> defined = getDefinedIds();
        if (defined == null) {
             defined = new HashSet<>();
        }
        // Is Scripted is reported only when the evaluator defines at least one event.
        if (!defined.isEmpty()) {
            sample.addInfo("Is Scripted", Boolean.TRUE.toString());
        }

        if (errorMsgs != null) {
            defined.addAll(errorMsgs.keySet());
        }

        for (String s:defined) {
            String name = BundleUtil.i18n("sqltags.tagevents." + s + ".Name");
            String err = errorForEvent(s);
            if (err == null) {
                sample.addInfo(name,  "<no error>");
            } else {
                sample.addError(name, err);
            }
        }
    }

    @Override
    public void onScriptSuccess(String id) {
        // opportunistic check, set there, could possibly be about to be reset
        // so keep in synch block short, and inexpensive
        synchronized (this) {
            // Removing the last error sets the map back to null, so errorForEvent and the
            // diagnostics treat the actor as having no errors.
            if (errorMsgs != null) {
                errorMsgs.remove(id);
                if (errorMsgs.size() == 0) {
                    errorMsgs = null;
                }
            }
        }
        logger.tracef("Script success. Id=%s", id);
    }

    @Override
    public void onScriptError(String id, String message, Exception error) {
        boolean setFlag = false;
        synchronized (this) {
            // The map is created only when the first error arrives.
            if (errorMsgs == null) {
                errorMsgs = new HashMap<String,String>();
                setFlag = true;
            }
            // The stored text is the message, followed on a second line by the exception text.
            // With message "bad" and no exception, the entry is just "bad".
            String msg = String.format("%s%s", message,(error == null ? "" : ("\n" + error.toString())));
            errorMsgs.put(id, msg);
        }
        // The error is logged only when debug logging is enabled, though it is logged at error
        // level.
        if (logger.isDebugEnabled()) {
            logger.errorf("Script error occurred: id=%s, message=%s", id, message, error);
        }
    }

    @Override
    public QualifiedValue processValue(QualifiedValue value) {
        // Returned unchanged: this actor never alters values.
        return value;
    }

}
