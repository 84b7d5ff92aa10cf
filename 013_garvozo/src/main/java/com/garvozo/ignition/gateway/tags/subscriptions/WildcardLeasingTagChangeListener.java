package com.garvozo.ignition.gateway.tags.subscriptions;

import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

/**
 * Marker interface for our internal wildcard leasing tag change listener.
 */
public interface WildcardLeasingTagChangeListener extends TagChangeListener {

}
