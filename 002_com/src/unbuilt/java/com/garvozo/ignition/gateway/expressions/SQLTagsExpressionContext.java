package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.model.BaseContext;
import com.garvozo.ignition.gateway.sqltags.model.TagExecutor;

/**
 * An expression context that knows which tag executor is currently running, so that tags referencing each other's
 * values can be evaluated within the same execution instead of separately.
 */
public interface SQLTagsExpressionContext extends BaseContext {

    /**
     * Returns the executor that is currently running, if any.
     *
     * @return the current executor, or null if none.
     */
    public TagExecutor getCurrentExecutor();
}
