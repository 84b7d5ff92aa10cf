/*
 * Wraps an AsyncWriteRequest keyed by TagPath so that an OPC write also records the tag it came
 * from and the OPC node it targets. Target, value, result and success calls all go to the wrapped
 * request. setResult first logs the outcome through the source tag's executor's error logger, then
 * passes it on. createAWV wraps an existing request; createRaw builds a BasicAsyncWriteRequest
 * from the tag's own path and the raw value.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.model.values.CommonQualities;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;

/**
 * Wraps an {@link AsyncWriteRequest} with information allowing the tag model to know what tag the write
 * came from.
 *
 */
public class TagOPCWriteRequest implements OPCWriteRequest, AsyncWriteRequest<TagPath> {
    
    private final AsyncWriteRequest<TagPath> internal;
    private final ServerNodeId targetNodeId;
    private final ExecutableTag sourceTag;
    
    private Throwable writeErr;

    /**
     * Private, so instances come only from the two factory methods.
     */
    private TagOPCWriteRequest(ExecutableTag sourceTag, ServerNodeId targetNodeId, AsyncWriteRequest sourceWV) {
        this.internal = sourceWV;
        this.sourceTag = sourceTag;
        this.targetNodeId = targetNodeId;
    }
    
    
    
    @SuppressWarnings("unchecked")
    public static TagOPCWriteRequest createAWV(ExecutableTag sourceTag, ServerNodeId targetNodeId, AsyncWriteRequest sourceWV) {
        return new TagOPCWriteRequest(sourceTag, targetNodeId, sourceWV);
    }
    
    @SuppressWarnings("unchecked")
    public static TagOPCWriteRequest createRaw(ExecutableTag sourceTag, ServerNodeId targetNodeId, Object valToWrite) {
        // The wrapped request's target is the source tag's path, so getTarget returns that path.
        return new TagOPCWriteRequest(sourceTag, targetNodeId, new BasicAsyncWriteRequest<TagPath>(sourceTag.getTagPath(),valToWrite));
    }
    
    public ExecutableTag getSourceTag() {
        return sourceTag;
    }
    
    public ServerNodeId getNodeId() {
        return targetNodeId;
    }
    
    public void setResult(Quality result) {
        // A missing result is treated as UNKNOWN, so both the logging below and the wrapped
        // request get a non-null quality.
        if (result == null) result = CommonQualities.UNKNOWN;
        // A good quality is logged at debug level with the tag name. Any other quality is logged
        // as an error naming the OPC address and the result code.
        if (result.isGood())
            sourceTag.getExecutor().getTagErrorLogger().debug("[" + sourceTag.getTagPath().toStringFull() + "] Write to tag [" + sourceTag.getName() + "] succeed with code [" + result.toString() + "]");
        else
            sourceTag.getExecutor().getTagErrorLogger().error(String.format("[%s] Error writing to OPC address [%s]. Result code: %s", sourceTag.getTagPath().toStringFull(), targetNodeId.toString(), result.toString()));
        internal.setResult(result);
    }
    
    public TagPath getTarget() {
        return internal.getTarget();
    }

    public boolean succeeded() {
        // Success is read from the quality stored on the wrapped request, not from anything kept
        // here.
        return getResult().isGood();
    }
    
    @Override
    public Quality getResult() {
        return internal.getResult();
    }



    public void setSuccess() {
        internal.setSuccess();
    }


    public Object getValue() {
        return internal.getValue();
    }

    
}
