package com.garvozo.ignition.gateway.tags.scripting.events;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts;
import com.garvozo.ignition.common.sqltags.scripts.FunctionInvoker;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.scripting.PyTagNodeWrapper;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyObject;

/**
 * Alarm event script; acknowledge events get one extra argument, ackingUser, placed before
 * overflow.
 */
public class AlarmEventScript extends AbstractTagScript {

    /*
              def onActive(tag, tagPath, alarmName, alarmEvent, alarmSourcePath, overflow, **params):
                    pass

                def onClear(tag, tagPath, alarmName, alarmEvent, alarmSourcePath, overflow, **params):
                    pass

                def onAcknowledge(tag, tagPath, alarmName, alarmEvent, alarmSourcePath, ackingUser, overflow, **params):
                    pass

                def onShelve(tag, tagPath, alarmName, alarmEvent, alarmSourcePath, overflow, **params):
                    pass

                def onClearShelve(tag, tagPath, alarmName, alarmEvent, alarmSourcePath, overflow, **params):
                    pass
     */

    String id;

    public AlarmEventScript(String id, FunctionInvoker method) {
        super(method);
        // Interned so ids from different sources share one String instance.
        this.id = id.intern();
    }

    public String getId() {
        return id;
    }

    /**
     * Compared with equals, so the result does not depend on interning.
     */
    protected boolean isAckEvent() {
        return id.equals(CommonTagScripts.ALARM_ACKED.getId());
    }

    @Override
    protected PyObject[] buildArgumentsFor(Object source, TagPath sourcePath, Object[] parameters, boolean overflow) {
        // Acknowledge events need 7 slots (ackingUser added), all others 6.
        PyObject[] ret = new PyObject[isAckEvent() ? 7 : 6];
        // parameters[0] must be the AlarmEvent, otherwise this cast fails.
        AlarmEvent evt = (AlarmEvent)parameters[0];
        ret[0] = new PyTagNodeWrapper((TagNode) source);
        ret[1] = Py.java2py(sourcePath.toStringFull());
        ret[2] = Py.newStringOrUnicode(evt.getName());
        ret[3] = Py.java2py(evt);
        ret[4] = Py.newStringOrUnicode(evt.getSource().toString());

        // j is the next free slot: 5 normally, 6 after an ackingUser is added, so overflow is
        // always last.
        int j =5;

        if(isAckEvent()) {
            QualifiedPath ackUser = evt.get(CommonAlarmProperties.AckUser);
            // With no ack user on the event, the script receives None rather than a null slot.
            ret[j] = ackUser == null ? Py.None : Py.java2py(ackUser);
            j++;
        }

        ret[j] = new PyBoolean(overflow);

        return ret;
    }
}
