/*
 * Checks that disabling an event inherited from a parent set of scripts keeps the change types the
 * parent gave it.
 */
package com.garvozo.ignition.common.sqltags.model.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts.ChangeType;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts;
import java.util.EnumSet;
import org.junit.jupiter.api.Test;

class ExtendedTagEventScriptsTest {

    @Test
    void disablingAnInheritedEventKeepsItsChangeTypes() {
        String id = CommonTagScripts.QUALIFIED_VALUE_CHANGE.getId();
        BasicTagEventScripts parent = new BasicTagEventScripts();
        parent.set(id, "\tprint currentValue", EnumSet.of(ChangeType.VALUE));
        // The child is built with null as its first argument and the parent as its second, so the
        // event is known only through the parent.
        ExtendedTagEventScripts scripts = new ExtendedTagEventScripts(null, parent);

        scripts.setEventEnabled(id, false);

        assertEquals(EnumSet.of(ChangeType.VALUE), scripts.getChangeTypes(id));
    }
}
