package com.garvozo.ignition.gateway.historian;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;

import java.util.List;

/**
 * Interface for providers that support storing Annotations.
 */
@Deprecated
public interface AnnotationStorageProvider {

    /**
     * Store a list of annotations.
     * @param annotations A list of annotations to store.
     * @return A list of results, one per input annotation.
     */
    List<QualifiedValue> storeAnnotations(List<Annotation> annotations);

}
