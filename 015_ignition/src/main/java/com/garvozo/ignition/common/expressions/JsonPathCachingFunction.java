/*
 * Base for JSON path functions that keeps parsed paths and evaluators by path text in two static
 * Guava caches shared by all subclasses.
 */
package com.garvozo.ignition.common.expressions;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.expressions.functions.BaseFunction;

import java.util.concurrent.TimeUnit;

abstract class JsonPathCachingFunction extends BaseFunction {

    /**
     * Entries expire 30 seconds after last access and are softly referenced, so memory pressure
     * can also evict them; a path that fails to parse is not cached, and its error reaches the
     * caller wrapped by Cache.get.
     */
    private static final Cache<String, ElementPathEvaluator> EVALUATOR_CACHE = CacheBuilder.newBuilder()
        .expireAfterAccess(30, TimeUnit.SECONDS)
        .softValues()
        .build();

    static ElementPathEvaluator getOrCreateEvaluator(String pathString) throws Exception {
        return EVALUATOR_CACHE.get(
            pathString,
            () -> ElementPathEvaluator.fromString(pathString)
        );
    }

    private static final Cache<String, JsonPath> JSON_PATH_CACHE =
            CacheBuilder.newBuilder()
                    .expireAfterAccess(30, TimeUnit.SECONDS)
                    .softValues()
                    .build();

    static JsonPath getOrParseJsonPath(final String pathString) throws Exception {
        return JSON_PATH_CACHE.get(pathString, () -> JsonPath.parse(pathString));
    }
}
