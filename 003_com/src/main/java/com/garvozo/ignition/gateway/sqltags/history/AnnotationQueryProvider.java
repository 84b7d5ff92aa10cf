package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Optional annotation query support for a history provider. Only the query side has a default
 * here; storing annotations is a separate interface.
 */
public interface AnnotationQueryProvider {

    /**
     * Query annotations for a list of target paths.
     *
     * @param paths  the target paths to query
     * @param start  the starting time to query
     * @param end    the ending time to query
     * @param filter the type filter to apply to the query, based on the annotation type
     * @param queryId an optional id that will tie a query across Historian providers
     * @return a list of annotations
     * @throws Exception if there is an error querying annotations
     */
    default List<Annotation> queryAnnotations(
        List<QualifiedPath> paths,
        Date start,
        Date end,
        TypeFilter filter,
        String queryId
    ) throws Exception {
        // Providers that do not override this return an empty list, never null, and throw nothing.
        return Collections.emptyList();
    }
}
