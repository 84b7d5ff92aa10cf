package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.sqltags.model.TagDiagnostics;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.gateway.sqltags.contexts.TagEvaluationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagInitializationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagUninitializeContext;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfigProvider;

/**
 * A tag as run by the gateway, tied to its database record and to a scan class executor.
 */
public interface ExecutableTag extends GatewayTag{
    /**
     * <p>Gets the entity id of the tag of this instance executor. This reference
     * connects the tag to the actual database record of the tag instance.</p>
     * 
     * @return the entity id of the tag
     */
    public EntityId getEntityId();
    
    /**
     * <p>Called when this executor should load the iteration configuration data for the target tag.</p>
     * 
     * @param ctx the initialization context for configuration construction
     */
    public void initialize(TagInitializationContext ctx);
    
    /**
     * <p>Called when this tag should unload its configuration and cease any internal processing.</p>
     * 
     * @param ctx the shutdown context of the tag manager.
     */
    public void unInitialize(TagUninitializeContext ctx);
    
    /**
     * <p>Set the {@link TagExecutor} this tag belongs to in data gathering.</p>
     * 
     * @param target the base scanclass executor this tag currently reports to
     */
    public void setExecutor(TagExecutor target);
    
    /**
     * <p>Set the config provider of this tag executor. The config provider represents the object model of
     * everything configuration about the tag.</p>
     * 
     * @param cfg the config provider the object model exists on
     */
    public void setConfigProvider(TagConfigProvider cfg);
    /**
     * Returns the config provider set by setConfigProvider.
     */
    public TagConfigProvider getConfigProvider();
    
    /**
     * <p>Get the current {@link TagExecutor} this tag belongs to in data gathering.</p>
     * 
     * @return the current target of the tag
     */
    public TagExecutor getExecutor();
    
    /**
     * isEvaluated, resetEvaluation and evaluate track whether the tag has been evaluated.
     * resetEvaluation clears that state before the next evaluation.
     */
    public boolean isEvaluated();
    public void resetEvaluation();
    public void evaluate();
    /**
     * Evaluates the tag for history storage using the given context.
     */
    public void evaluateHistory(TagEvaluationContext ctx);
    
    /**
     * Tells callers whether this tag accepts writes.
     */
    public boolean isWritable();
    /**
     * Tells whether updateCurrentValue can be used on this tag.
     */
    public boolean supportsCurrentValueUpdate();
    
    /**
     * <p>Updates a tag value internally without performing a write.</p>
     * @param tv the value to update the tag to
     */
    public void updateCurrentValue(TagValue tv);
    
    /**
     * <p>Performs a write operating on the {@link com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest}
     * object. Implementations <b>must</b> call the request's <code>setSuccess</code> method <b>or</b> <code>setResult</code>
     * method to report the write success/failure.</p>
     * @param value the value encapsulator for the write operation
     */
    public void write(AsyncWriteRequest<TagPath> value);

    /**
     * Diagnostic information about this tag.
     */
    public TagDiagnostics getDiagnostics();
}
