/*
 * Builds a gauge's JSON by calling, through reflection and with no arguments, a metric's getValue
 * or getCount method, whichever getMethods lists first. The result is formatted as text: getValue
 * results use the float format and getCount results use the integer format, and setters can swap
 * either format. The output holds a "value" string, which is empty when no method is found or the
 * call fails, and a "label" taken from the description.
 */
package com.garvozo.ignition.gateway.web.components.react;

import com.codahale.metrics.Metric;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricsGaugeData implements ComponentData {

    Metric metric;
    String description;
    /**
     * By DecimalFormat pattern rules these ask for one or two fraction digits for values and for
     * grouped whole numbers for counts.
     */
    DecimalFormat floatFormat = FormatUtil.getDecimalFormat("0.0#");
    DecimalFormat integerFormat = FormatUtil.getDecimalFormat("#,##0");
    LoggerEx log = new LoggerEx(Logger.getLogger(getClass()));

    public MetricsGaugeData(@Nonnull Metric metric, String description) {
        this.metric = metric;
        this.description = description;
    }

    public void setIntegerFormat(DecimalFormat format) {
        this.integerFormat = format;
    }

    public void setFloatFormat(DecimalFormat floatFormat) {
        this.floatFormat = floatFormat;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject gaugeData = new JSONObject();
        // Could be Double or Long
        String value = "";
        boolean methodFound = false;

        // getMethods returns public methods including inherited ones, in no specified order, so a
        // metric with both methods may match either.
        Method[] methods = metric.getClass().getMethods();
        try {
        	for(Method m : methods) {
        		if(m.getName().equals("getValue")) {
        			m.setAccessible(true);
					// DecimalFormat.format(Object) needs a Number; any other result throws
					// IllegalArgumentException, which this catch block does not handle.
					value = floatFormat.format(m.invoke(metric, null));
					methodFound = true;
        			break;	
        		} else if(m.getName().equals("getCount")) {
        			m.setAccessible(true);
					value = integerFormat.format(m.invoke(metric, null));
					methodFound = true;
        			break;	
        		}
        	}
        } catch (InvocationTargetException | IllegalAccessException e) {
			log.warnf("Attempting to access metric %s which does not allow access to getValue or getCount",metric.getClass(), e );
		}
        
        // This is also reached after a failed invocation, because methodFound is set only after a
        // successful call, so that case logs two warnings.
        if(!methodFound)
        {        
        	log.warnf("Metric %s sent to MetricsGaugeData, but does not have a getValue or getCount method", metric.getClass() );
        }
        
        gaugeData.put("value", value);
        gaugeData.put("label", StringUtils.defaultString(description, ""));

        return gaugeData;
    }

}
