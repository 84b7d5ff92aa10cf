package com.garvozo.ignition.common.binding;

/**
 * Callback that only signals that an interaction happened somewhere below in the hierarchy; it
 * carries no details of that interaction.
 */
public interface InteractionListener {

    // this is just a trigger to react to an interaction elsewhere in the hierarchy
    void childInteractionUpdated();

}
