/*
 * Adds to SQLTagsExecutor what tag evaluation needs: an OPC subscription name, the expression
 * function factory, a parse context built for each tag path, the last evaluation time, an
 * asynchronous-run flag and the evaluation context.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.gateway.sqltags.contexts.TagEvaluationContext;

import java.util.Date;

public interface TagExecutor extends SQLTagsExecutor {

    public abstract String getOpcSubscriptionName();
    
    public abstract FunctionFactory getExpressionFunctionFactory();

    public abstract ExpressionParseContext createExpressionParseContext(TagPath tagPath);
    
    public abstract Date getLastEvaluationTime();
    
    /**
     * @return whether backing tags will run asynchronously
     */
    boolean isAsyncExec(); 
    
    TagEvaluationContext getEvaluationContext();
}
