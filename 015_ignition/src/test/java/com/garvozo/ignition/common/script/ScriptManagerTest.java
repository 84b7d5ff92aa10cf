/*
 * Runs Python code through a script manager in three ways: a script that calls dataset functions
 * and reads the result, the hints tree for those functions, and the removal of project modules
 * from the import cache.
 */
package com.garvozo.ignition.common.script;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.Dataset;
import java.util.List;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.python.core.PyStringMap;

class ScriptManagerTest {

    @Test
    void scriptCallsSystemFunction() throws Exception {
        ScriptManager manager = new ScriptManager("test");
        try {
            PyStringMap locals = manager.createLocalsMap();
            // Row 0 must be the level 5 row, ahead of level 3, which means passing False sorts in
            // descending order.
            manager.runCode("""
                ds = system.dataset.toDataSet(['name', 'level'], [['Tank 1', 3], ['Tank 2', 5]])
                ds = system.dataset.sort(ds, 'level', False)
                top = ds.getValueAt(0, 'name')
                """, locals, "<test>");
            assertEquals("Tank 2", locals.__getitem__("top").__tojava__(String.class));
            // __tojava__ converts the Python objects back into Java ones so the assertions can
            // check them.
            assertEquals(2, ((Dataset) locals.__getitem__("ds").__tojava__(Dataset.class)).getRowCount());
            // The hints the designer shows for the registered function resolve its type from the bundled descriptors.
            var sort = manager.getHintsTree().children().get("system").children().get("dataset").methods().stream()
                .filter(m -> m.getName().equals("sort")).findFirst().orElseThrow();
            assertEquals("Dataset", sort.getReturnType().getName());
        } finally {
            // Shutdown runs in finally, so the manager is shut down even when an assertion fails.
            manager.shutdown();
        }
    }

    @Test
    void clearingProjectScriptsDropsTheirImports() throws Exception {
        ScriptManager manager = new ScriptManager("test");
        try {
            manager.addProjectScriptModules(List.of(Pair.of("shared.util", "level = 3")));
            // The import puts the module into sys.modules, and the test then checks that clearing
            // takes it back out.
            manager.runCode("import shared.util", manager.createLocalsMap(), "<test>");
            manager.clearProjectScriptModules();
            PyStringMap locals = manager.createLocalsMap();
            manager.runCode("import sys\nleft = [k for k in sys.modules.keys() if k.startswith('shared')]", locals, "<test>");
            // The list of remaining module names that start with 'shared' prints as [], so no such
            // module is left.
            assertEquals("[]", locals.__getitem__("left").toString());
        } finally {
            manager.shutdown();
        }
    }
}
