/*
 * Pairs a StatMetric with its singular and plural display names. The constructor sets all three
 * values, and the getters return them unchanged.
 */
package com.garvozo.ignition.gateway.servlets.gateway;

import com.garvozo.ignition.common.StatMetric;

public class StatMetricDescriptor
{
    StatMetric metric;
    String singularName;
    String pluralName;

    public StatMetricDescriptor(StatMetric metric, String singularName, String pluralName)
    {
        this.metric = metric;
        this.singularName = singularName;
        this.pluralName = pluralName;
    }

    public StatMetric getMetric()
    {
        return metric;
    }

    public String getPluralName()
    {
        return pluralName;
    }

    public String getSingularName()
    {
        return singularName;
    }
}
