package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;

import java.util.List;

/**
 * Storage counterpart to AnnotationQueryProvider. It has no default, so every implementer must
 * handle the store itself.
 */
public interface AnnotationStorageProvider {

    /**
     * Store annotations.
     *
     * @param annotations list of annotations to store
     * @return the values resulting from the store operations
     */
    List<QualifiedValue> storeAnnotations(final List<Annotation> annotations);

}
