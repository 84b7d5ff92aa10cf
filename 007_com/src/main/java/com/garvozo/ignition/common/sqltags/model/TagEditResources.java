package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;

/**
 * These are NOT tag properties.  They are special properties returned as part
 * of an edit context.  They may be used to supply additional bits of information
 * required by the UI.
 */
public class TagEditResources extends BasicPropertySet {

    /**
     * The list of valid scanclasses.
     */
    public static final Property<String[]> SCANCLASSES 
        = new BasicProperty<String[]>("sc", String[].class);

    /**
     * The list of providers which historical data can be stored to.
     */
    public static final Property<String[]> HISTORICALPROVIDERS 
        = new BasicProperty<String[]>("hprv", String[].class);
    
    /**
     * The list of valid drivers.
     */
    public static final Property<String[]> DRIVERS 
        = new BasicProperty<String[]>("drvs", String[].class);
    
    /**
     * The list of valid roles.
     */
    public static final Property<String[]> ROLES 
            = new BasicProperty<String[]>("roles", String[].class, new String[0]);

    /**
     * The list of valid zones.
     */
    public static final Property<String[]> ZONES
            = new BasicProperty<String[]>("zones", String[].class, new String[0]);

    /**
     * The list of extended alarm properties.
     */
    public static final Property<AlarmProperty[]> ALARM_EXT_PROPERTIES
        = new BasicProperty<AlarmProperty[]>("alm_extp", AlarmProperty[].class);

    /**
     * The list of alarming pipelines
     */
    public static final Property<String[]> ALARM_PIPELINES =
        new BasicProperty<String[]>("alarmPipelines", String[].class);

    /**
     * An alarm pipeline, used when selecting an alarm pipeline that may be remote.
     */
    public static final Property<String> ALARM_PIPELINE_RESOURCE =
        new BasicProperty<String>("resAlarmPipeline", String.class);

    /**
     * An alarm pipeline property, from a possibly remote pipeline.
     */
    public static final Property<AlarmProperty> ALARM_EXT_PROP_RESOURCE =
        new BasicProperty<AlarmProperty>("alm_extp_res", AlarmProperty.class);
    
    /**
     * Selector value that stands for the pipelines of the local system, as opposed to a remote
     * one.
     */
    public static final String LOCAL_PIPELINE_RESOURCES = "_local_";
}
