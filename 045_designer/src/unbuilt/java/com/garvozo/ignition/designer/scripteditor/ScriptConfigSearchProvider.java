/*
 * Feeds the text inside a script config to the designer's find/replace as a lazy chain of search
 * objects: startup and shutdown scripts, then timer scripts, then each tag change script's name,
 * paths and body. Cursors hand out one child per next() call and return null when they run out.
 * Every setter writes into the loaded target object and then saves the resource; a path edit is
 * parsed first, so an invalid path is rejected before anything changes.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.google.common.collect.Iterators;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.TagChangeScript;
import com.garvozo.ignition.common.script.TimerKey;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchObjectAggregator;
import com.garvozo.ignition.designer.findreplace.SearchObjectCursor;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class ScriptConfigSearchProvider<T extends ScriptConfig> extends AbstractScriptSearchProvider<T> {
    public ScriptConfigSearchProvider(DesignerContext context,
                                      String name,
                                      ResourceType resourceType,
                                      Runnable locateFunc) {
        super(context, name, resourceType, locateFunc);
    }

    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(Collection<Object> categories,
                                                            List<Object> searchObjects,
                                                            TaskProgressListener progress) {
        // The number of objects is not known ahead of time, so progress is shown as indeterminate.
        progress.setIndeterminate(true);
        // Loads the target before it is read; if nothing loads, the search gets an empty iterator.
        loadTargetObject();

        if (getTargetObject() == null) {
            return Collections.emptyIterator();
        }

        // Timer scripts are read and written through the target's timer map.
        Iterator<SearchObject> timerScripts = new MapIterator<TimerKey>() {
            @Override
            protected String getDisplayName() {
                return "Timer Scripts";
            }

            @Override
            protected Map<TimerKey, String> getMap() {
                return getTargetObject().getTimerScripts();
            }

            @Override
            protected void setMap(Map<TimerKey, String> value) {
                getTargetObject().setTimerScripts(value);
            }
        };

        SearchObjectAggregator aggregator = new SearchObjectAggregator();
        // The tag change scripts list is wrapped in a cursor and added to the aggregator for
        // iteration.
        aggregator.add(new TagChangeScriptListCursor(getTargetObject().getTagChangeScripts()));

        // The first argument is the display name; the second names the property on the target.
        SimplePropertySO startupScriptSO = new SimplePropertySO("Startup Script", "StartupScript");
        SimplePropertySO shutdownScriptSO = new SimplePropertySO("Shutdown Script", "ShutdownScript");

        // Results come in this order: startup, shutdown, timer scripts, then tag change entries.
        return Iterators.concat(
            Arrays.<SearchObject>asList(startupScriptSO, shutdownScriptSO).iterator(),
            timerScripts,
            aggregator
        );
    }

    private class TagChangeScriptListCursor extends SearchObjectCursor {
        List<TagChangeScript> scripts;
        /**
         * Starts at -1 so the first pre-increment reads index 0. With two scripts, the calls
         * return cursors for 0 and 1, then null at index 2. A null list returns null at once.
         */
        int index = -1;

        public TagChangeScriptListCursor(List<TagChangeScript> scripts) {
            this.scripts = scripts;
        }

        @Override
        public Object next() {
            if (scripts != null && ++index < scripts.size()) {
                return new TagChangeScriptCursor(scripts.get(index));
            }
            return null;
        }
    }

    private class TagChangeScriptCursor extends SearchObjectCursor {
        TagChangeScript script;
        /**
         * Each call advances count: 0 gives the name, 1 the paths cursor, 2 the body, and 3 or
         * more give null.
         */
        int count = 0;

        public TagChangeScriptCursor(TagChangeScript script) {
            this.script = script;
        }

        @Override
        public Object next() {
            int c = count++;
            switch (c) {
                case 0:
                    return new ScriptNameSO();

                case 1:
                    return new PathListCursor();

                case 2:
                    return new ScriptBodySO();

                default:
                    return null;
            }
        }

        private class ScriptNameSO extends AbstractScriptSearchObject {
            @Override
            public Icon getIcon() {
                return IconUtil.getIcon("scroll");
            }

            @Override
            public String getName() {
                // A script named "Pump" is shown as "Tag Change[Pump] - Script Name".
                return String.format("Tag Change[%s] - Script Name", script.getName());
            }

            @Override
            public String getText() {
                return script.getName();
            }

            @Override
            public void setText(String value) throws IllegalArgumentException {
                // Each replacement saves the whole resource right away.
                script.setName(value);
                saveResource();
            }
        }

        private class ScriptBodySO extends AbstractScriptSearchObject {
            @Override
            public Icon getIcon() {
                return IconUtil.getIcon("scroll");
            }

            @Override
            public String getName() {
                return String.format("Tag Change[%s] - Script", script.getName());
            }

            @Override
            public String getText() {
                return script.getScript();
            }

            @Override
            public void setText(String value) throws IllegalArgumentException {
                script.setScript(value);
                saveResource();
            }
        }

        private class PathSO extends AbstractScriptSearchObject {
            int pathIndex;

            public PathSO(int pathIndex) {
                this.pathIndex = pathIndex;
            }

            @Override
            public Icon getIcon() {
                return IconUtil.getIcon("scroll");
            }

            @Override
            public String getName() {
                // Labels are 1-based: pathIndex 0 shows as "Path 1".
                return String.format("Tag Change[%s] - Path %d", script.getName(), (pathIndex + 1));
            }

            @Override
            public String getText() {
                // The list is read on every call, so the index refers to the script's current
                // paths.
                return script.getPaths().get(pathIndex);
            }

            @Override
            public void setText(String value) throws IllegalArgumentException {
                // The new value is parsed first. If parsing throws IOException, the path is
                // neither set nor saved, and the value is rethrown as an IllegalArgumentException
                // message with the parse error as its cause.
                try {
                    TagPathParser.parse(value);
                    script.getPaths().set(pathIndex, value);
                    saveResource();
                }
                catch (IOException e) {
                    throw new IllegalArgumentException(value, e);
                }
            }
        }

        private class PathListCursor extends SearchObjectCursor {
            int index = -1;

            @Override
            public Object next() {
                // The size is read again on each call, so paths added or removed mid-walk change
                // where the cursor stops.
                if (++index < script.getPaths().size()) {
                    return new PathSO(index);
                }
                return null;
            }
        }
    }
}
