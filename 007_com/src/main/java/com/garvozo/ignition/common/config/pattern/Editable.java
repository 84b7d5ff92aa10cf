package com.garvozo.ignition.common.config.pattern;

/**
 * Implemented by models that can hand out a separate copy for editing, leaving the current value
 * unchanged until the edit is applied.
 */
public interface Editable<T> {

    /**
     * Produces an "edit model", which is a copy of a model that contains the current value and is intended to enable
     * safe modification.
     *
     * @return an edit model
     */
    Editable<T> getEditModel();

}
