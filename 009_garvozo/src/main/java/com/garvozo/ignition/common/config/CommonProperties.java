package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.QualifiedPath;

/**
 * Commonly used properties.
 */
public class CommonProperties {

    /**
     * The qualified path of a user.
     */
    public static final Property<QualifiedPath> UserPath = new BasicProperty<QualifiedPath>("userPath", QualifiedPath.class);

}
