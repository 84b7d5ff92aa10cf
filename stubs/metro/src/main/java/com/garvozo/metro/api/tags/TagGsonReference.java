// Stands in for com.garvozo.metro.api.tags.TagGsonReference of the gateway network library.
package com.garvozo.metro.api.tags;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.TagGson;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The tag JSON form for values that travel as JSON: the tag Gson, and the classes it writes, by
 * class name.
 */
public final class TagGsonReference {
    public static final Gson tagGson = TagGson.create();

    public static final Map<String, Class<?>> tagGsonClasses = Stream.<Class<?>>of(
            BasicTagConfiguration.class,
            BasicPropertySet.class,
            BasicBoundPropertySet.class,
            BasicAlarmConfiguration.class,
            BasicTagEventScripts.class,
            BasicTagPermissions.class,
            QualityCode.class,
            BasicDataset.class)
        .collect(Collectors.toUnmodifiableMap(Class::getName, Function.identity()));

    private TagGsonReference() {
    }
}
