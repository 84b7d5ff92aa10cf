package com.garvozo.ignition.common.tags.model.event;

import com.garvozo.ignition.common.tags.model.SecurityContext;

import java.util.EventListener;

public interface TagChangeListener extends EventListener {

    /**
     * Implement this method on your class. It will
     * be notified whenever a tag's value changes.
     *
     * @param event the change event
     * @throws InvalidListenerException if the listener is invalid for some reason, and should be removed.
     */
    void tagChanged(TagChangeEvent event) throws InvalidListenerException;

    /**
     * Defaults to false, so listeners count as not lightweight unless they override this.
     */
    default boolean isLightweight() {
        return false;
    }


    /**
     * Defaults to an empty security context.
     */
    default SecurityContext getSecurityContext() {
        return SecurityContext.emptyContext();
    }
}
