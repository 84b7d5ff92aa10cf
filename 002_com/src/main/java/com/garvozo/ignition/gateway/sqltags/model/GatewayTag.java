package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;

/**
 * <p>
 * A base interface that allows for a Gateway-local, centralized fallback for common
 * gateway tag properties.
 * </p>
 */
public interface GatewayTag extends Tag{
    
    /**
     * <p>The absolute path of the tag.
     * @return the tag path of the tag instance
     */
    public TagPath getTagPath();
    
    
    /**
     * <p>Set the tag change listener for the item, for callbacks on this tag's concepts.
     * 
     * @param listener the listener for the tag
     */
    public void setTagChangeListener(TagChangeListener listener);
    
    /**
     * Returns the listener set by setTagChangeListener.
     */
    public TagChangeListener getTagChangeListener();
}
