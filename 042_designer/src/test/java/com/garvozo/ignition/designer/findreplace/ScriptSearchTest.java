/*
 * Builds an in-memory project from hand-made resources and wraps it in a proxied DesignerContext
 * that answers only getProject. The first test runs a full search over project library scripts and
 * checks which script matches and who owns it. The second test edits a tag change script through
 * the search cursor's objects and reads the stored resource back, to check that both edits were
 * saved.
 */
package com.garvozo.ignition.designer.findreplace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptConfig.TagChangeScriptEvent;
import com.garvozo.ignition.common.script.TagChangeScript;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignerProjectTreeImpl;
import com.garvozo.ignition.designer.scripteditor.search.TagChangeScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.workspace.ModuleLibrarySearchProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScriptSearchTest {
    /**
     * Every resource and the manifest share this collection name.
     */
    private static final String PROJECT = "demo";

    @Test
    void findsTheScriptModuleThatHoldsTheTerm() {
        Map<ResourceId, Resource> resources = new HashMap<>();
        // The scripts sit under two folder resources: the module root and the library type's root
        // path.
        add(resources, folder(ResourcePath.createModuleRoot(ModuleLibrary.MODULE_ID)));
        add(resources, folder(ModuleLibrary.RESOURCE_TYPE.rootPath()));
        // The term is given in lower case while the script says writeBlocking, so the single
        // expected hit depends on the searcher matching without regard to case; "valves" holds no
        // match.
        add(resources, script("pumps", "def start():\n\tsystem.tag.writeBlocking(['[default]Pump/Run'], [True])\n"));
        add(resources, script("valves", "def close():\n\treturn 0\n"));
        DesignerProjectTreeImpl project = new DesignerProjectTreeImpl(new RuntimeResourceCollection(
            List.of(new NamedManifest(PROJECT, new ResourceCollectionManifest("Demo", "", true, false, ""))),
            resources));
        // Any context call other than getProject throws, so the test fails if the search reaches
        // any other part of the context.
        DesignerContext context = (DesignerContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{DesignerContext.class}, (proxy, method, args) -> {
                if (method.getName().equals("getProject")) {
                    return project;
                }
                throw new UnsupportedOperationException(method.getName());
            });

        SimplePatternSearcher searcher = new SimplePatternSearcher("writeblocking");
        // An object is kept when the searcher finds at least one match in its text; a null or
        // empty result counts as no match.
        SearchObjectPredicate predicate = new SearchObjectPredicate() {
            @Override
            public boolean test(SearchObject input) {
                Object[] found = searcher.find(input.getText());
                return found != null && found.length > 0;
            }

            @Override
            public String getPatternText() {
                return "writeblocking";
            }
        };
        // The provider's name is what the result later reports as its owner.
        SearchExecutor executor = new DefaultSearchExecutor(predicate,
            new ModuleLibrarySearchProvider(context, "Project Library", null));
        List<SearchObject> results = new ArrayList<>();
        // Listeners and initialize are set up before search runs, so every result batch lands in
        // this one list.
        executor.addResultsListener(results::addAll);
        executor.setProgressListener(TaskProgressListener.NO_OP);
        executor.initialize(List.of(), List.of());
        executor.search();

        assertEquals(1, results.size());
        assertEquals("pumps", results.get(0).getName());
        assertEquals("Project Library", results.get(0).getOwnerName());
    }

    @Test
    void replacingInThePathAndTheBodyOfATagChangeScriptKeepsBothEdits() throws Exception {
        // The script resource lives under the tag change script type at the child path "motor".
        ResourcePath path = TagChangeScriptEvent.RESOURCE_TYPE.childPath("motor");
        Map<ResourceId, Resource> resources = new HashMap<>();
        add(resources, folder(ResourcePath.createModuleRoot(TagChangeScriptEvent.RESOURCE_TYPE.moduleId())));
        add(resources, folder(TagChangeScriptEvent.RESOURCE_TYPE.rootPath()));
        var builder = Resource.newBuilder().setResourceCollectionName(PROJECT).setResourcePath(path);
        // Serializing with the descriptor writes the script's name, tag paths and body into the
        // builder.
        TagChangeScriptEvent.serialize(
            new TagChangeScript("motor", new ArrayList<>(List.of("[default]Motor/Run")), "\tprint 'Motor'"),
            TagChangeScriptEvent.DESCRIPTOR).accept(builder);
        add(resources, builder.build());
        DesignerProjectTreeImpl project = new DesignerProjectTreeImpl(new RuntimeResourceCollection(
            List.of(new NamedManifest(PROJECT, new ResourceCollectionManifest("Demo", "", true, false, ""))),
            resources));
        DesignerContext context = (DesignerContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{DesignerContext.class}, (proxy, method, args) -> {
                if (method.getName().equals("getProject")) {
                    return project;
                }
                throw new UnsupportedOperationException(method.getName());
            });

        SearchObjectCursor cursor =
            new TagChangeScriptSearchObject(null, context, project.getResource(path).orElseThrow()).getCursor();
        // The first item is skipped; the second is a nested cursor whose first item is the tag
        // path, and the third is the script body. The test relies on this order.
        cursor.next();
        SearchObject tagPath = (SearchObject) ((SearchObjectCursor) cursor.next()).next();
        SearchObject body = (SearchObject) cursor.next();
        // Both objects are edited before anything is read back, so the second edit must not undo
        // the first.
        tagPath.setText(tagPath.getText().replace("Motor", "Pump"));
        body.setText(body.getText().replace("Motor", "Pump"));

        // The resource is fetched again from the project, so the edits must have been written into
        // the project and not only into the search objects.
        TagChangeScript saved = TagChangeScriptEvent.ofResource(project.getResource(path).orElseThrow()).script();
        assertEquals(List.of("[default]Pump/Run"), saved.getPaths());
        // The body was stored with a leading tab, which trim removes along with any trailing
        // whitespace.
        assertEquals("print 'Pump'", saved.getScript().trim());
    }

    private static void add(Map<ResourceId, Resource> resources, Resource resource) {
        resources.put(resource.getResourceId(), resource);
    }

    private static Resource folder(ResourcePath path) {
        return Resource.newBuilder().setResourceCollectionName(PROJECT).setResourcePath(path).setFolder(true).build();
    }

    private static Resource script(String name, String code) {
        var builder = Resource.newBuilder()
            .setResourceCollectionName(PROJECT)
            .setResourcePath(ModuleLibrary.RESOURCE_TYPE.childPath(name));
        // The Gateway hint scope is written into the resource together with the code.
        ModuleLibrary.serializeScript(code, ModuleLibrary.ScriptHintScope.Gateway).accept(builder);
        return builder.build();
    }
}
