/*
 * Packs an alarm event into the Python argument array for alarm tag scripts. The order is full tag
 * path, alarm name, the event object, the event source, the acknowledging user (acknowledgement
 * events only) and finally the overflow flag.
 */
package com.garvozo.ignition.common.sqltags.scripts;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.tags.model.TagPath;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyObject;

public class AlarmEventScript extends AbstractTagScript {

    String id;


    public AlarmEventScript(String id, FunctionInvoker method) {
        super(method);
        this.id = id.intern();
    }

	@Override
	public String getId() {
		return id;
	}

    protected boolean isAckEvent() {
        return id.equals(CommonTagScripts.ALARM_ACKED.getId());
    }

    @Override
    protected PyObject[] buildArgumentsFor(Tag source, TagPath sourcePath, Object[] parameters, boolean overflow) {

        // Acknowledgement scripts get one extra slot for the user, so the array is 6 long instead
        // of 5.
        PyObject[] ret = new PyObject[isAckEvent() ? 6 : 5];

        // Expects parameters[0] to be an AlarmEvent; any other type throws ClassCastException and
        // an empty array throws ArrayIndexOutOfBoundsException.
        AlarmEvent evt = (AlarmEvent) parameters[0];

		ret[0] = Py.java2py(sourcePath.toStringFull());

        ret[1] = Py.newStringOrUnicode(evt.getName());

        //	Pass the alarm event itself to the script
        ret[2] = Py.java2py(evt);

		ret[3] = Py.newStringOrUnicode(evt.getSource().toString());

        // j marks the overflow slot: index 4 normally, shifted to 5 when the acknowledging user
        // was inserted, which keeps overflow last in both layouts.
        int j = 4;
        if (isAckEvent()) {
            QualifiedPath ackUser = evt.get(CommonAlarmProperties.AckUser);
            ret[4] = ackUser == null ? Py.None : Py.java2py(ackUser);
            j++;
        }

        ret[j] = new PyBoolean(overflow);
        return ret;
    }

}
