/*
 * Builds the positional Python arguments for a tag script fired by an alarm event, on top of
 * AbstractTagScript and its FunctionInvoker. The script id given at construction sets the shape.
 * When it equals the alarm-acknowledged id, an acknowledging-user argument is inserted just before
 * the trailing overflow flag.
 */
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
 * Defines a tag script fired by an alarm event, including alarm acknowledgement.
 */
public class AlarmEventScript extends AbstractTagScript {

    String id;

    public AlarmEventScript(String id, FunctionInvoker functionInvoker) {
        super(functionInvoker);
        // Interned so that equal ids share one canonical String instance.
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
    protected PyObject[] buildArgumentsFor(Object source, TagPath sourcePath, Object[] parameters, boolean overflow) {
        // Acknowledgement events get seven slots and other alarm events six, so the overflow flag
        // always lands in the last slot.
        PyObject[] ret = new PyObject[isAckEvent() ? 7 : 6];
        // parameters[0] must be an AlarmEvent and source a TagNode, or these casts throw
        // ClassCastException.
        AlarmEvent evt = (AlarmEvent) parameters[0];
        ret[0] = new PyTagNodeWrapper((TagNode) source);
        ret[1] = Py.java2py(sourcePath.toStringFull());
        ret[2] = Py.newStringOrUnicode(evt.getName());
        ret[3] = Py.java2py(evt);
        ret[4] = Py.newStringOrUnicode(evt.getSource().toString());
        int index = 5;
        if (isAckEvent()) {
            QualifiedPath ackUser = evt.get(CommonAlarmProperties.AckUser);
            // A missing AckUser property is passed to the script as Python None.
            ret[index] = ackUser == null ? Py.None : Py.java2py(ackUser);
            index++;
        }
        ret[index] = new PyBoolean(overflow);
        return ret;
    }
}
