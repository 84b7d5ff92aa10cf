/*
 * Declares three typed, named property keys for browsing history: metadata is included by default
 * (true), retired entries are excluded by default (false), and a Date snapshot key has no default.
 */
package com.garvozo.ignition.common.historian;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.Date;

public class HistorianBrowseTraits {

    public static final Property<Boolean> INCLUDE_METADATA =
            new BasicProperty<>("includeMetadata", Boolean.class, true);

    public static final Property<Boolean> INCLUDE_RETIRED =
            new BasicProperty<>("includeRetired", Boolean.class, false);

    public static final Property<Date> TIME_SNAPSHOT = new BasicProperty<>("timeSnapshot", Date.class);
}
