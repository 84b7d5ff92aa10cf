/*
 * Shows a Boolean availability flag as a status label, with true as GOOD and false as BAD, and
 * takes its text from AvailableLabelConverter.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.gateway.web.components.StatusLabel;

import org.apache.wicket.util.convert.IConverter;

class AvailableLabel extends StatusLabel<Boolean> {
     AvailableLabel(String id) {
         super(id);
     }
     protected StatusLabel.Status getStatus(Boolean modelObject) {
         if (modelObject.booleanValue())
             return GOOD;
         else
             return BAD;
     }
     public IConverter getConverter(Class type) {
         return new AvailableLabelConverter();
     }
}
