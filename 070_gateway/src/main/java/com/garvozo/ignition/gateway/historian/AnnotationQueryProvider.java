package com.garvozo.ignition.gateway.historian;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Interface for providers that support querying Annotations.
 */
@Deprecated
public interface AnnotationQueryProvider {

    /**
     * Perform a query over historical annotations.
     * @param paths List of paths to filter by. No filter should be applied if null or
     *     empty list.
     * @param startDate Annotation start must be after this date. No filter should be applied if null.
     * @param endDate Annotation end must be before this date. No filter should be applied if null.
     * @param typeFilter Flags for including/excluding annotation types. Must not be null.
     * @param storageId An identifier for the query. May be null.
     * @return The matching annotations. Empty by default.
     * @throws Exception if the query fails
     */
    default List<Annotation> queryAnnotations(
        List<QualifiedPath> paths,
        Date startDate,
        Date endDate,
        TypeFilter typeFilter,
        String storageId
    ) throws Exception {
        // Providers that do not override this return no annotations and do not report an error.
        return Collections.emptyList();
    }

}
