package com.garvozo.ignition.common.tags.query;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.Date;
import java.util.Set;

/**
 * Additional properties that are often used on the results of tag queries (in addition to the normal tag
 * properties.)
 */
public class TagQueryProps {

    public static final Property<Object> QualifiedValue = new BasicProperty<>("tagQueryQualifiedValue", Object.class);

    public static final Property<Date> Timestamp = new BasicProperty<>("tagQueryTimestamp", Date.class);

    public static final Property<String> Overrides = new BasicProperty<>("tagQueryOverrides", String.class);

    public static final Property<String> TagId = new BasicProperty<>("tagId", String.class);

    /**
     * ALL holds only QualifiedValue and Timestamp, not Overrides or TagId. Set.of makes it
     * immutable, and a repeated entry would fail class initialization.
     */
    public static final Set<Property<?>> ALL = Set.of(QualifiedValue, Timestamp);

}
