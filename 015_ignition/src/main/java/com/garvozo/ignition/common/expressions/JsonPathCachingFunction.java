package com.garvozo.ignition.common.expressions;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.common.expressions.functions.BaseFunction;

import java.util.concurrent.TimeUnit;

abstract class JsonPathCachingFunction extends BaseFunction {

    /**
     * Shared by every subclass; an entry expires 30 seconds after its last use, and soft values
     * let the GC reclaim evaluators under memory pressure.
     */
    private static final Cache<String, ElementPathEvaluator> EVALUATOR_CACHE = CacheBuilder.newBuilder()
        .expireAfterAccess(30, TimeUnit.SECONDS)
        .softValues()
        .build();

    static ElementPathEvaluator getOrCreateEvaluator(String pathString) throws Exception {
        // A parse failure is wrapped by the cache in an exception rather than stored, so a bad
        // path is parsed again on every call.
        return EVALUATOR_CACHE.get(
            pathString,
            () -> ElementPathEvaluator.fromString(pathString)
        );
    }
}
