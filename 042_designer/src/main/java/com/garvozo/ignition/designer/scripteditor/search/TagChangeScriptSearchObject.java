/*
 * Exposes one tag change script to find-and-replace as several entries: its name, each tag path,
 * and its script body. getCursor hands these out in that order, one per call to next. The body
 * entry is the object itself. The name entry saves by renaming the resource. Path entries check
 * the new path with the tag path parser before changing the list. Body and path edits save through
 * the base class, which serializes the current event into a copy of the resource.
 */
package com.garvozo.ignition.designer.scripteditor.search;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceNamingException;
import com.garvozo.ignition.common.script.ScriptConfig.TagChangeScriptEvent;
import com.garvozo.ignition.common.script.TagChangeScript;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.findreplace.SearchObjectCursor;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.io.IOException;

import javax.swing.Icon;

import org.jspecify.annotations.Nullable;

/**
 * Enables find and replace functionality for a Tag Change Script
 */
public class TagChangeScriptSearchObject extends AbstractScriptSearchObject {

    /**
     * Protected and reassigned on each edit. The nested name object, which subclasses this class,
     * holds its own decoded copy; path objects share the script of the object they are made from.
     */
    protected TagChangeScriptEvent tagChangeScript;

    public TagChangeScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);

        // Each object decodes its own event from the resource, except path entries, which
        // overwrite theirs with the parent's after this runs.
        tagChangeScript = TagChangeScriptEvent.ofResource(resource);
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("script-tag");
    }

    @Override
    public String getOwnerName() {
        return String.format("Tag Change[%s]", resource.getResourceName());
    }

    @Override
    public String getText() {
        return tagChangeScript.script().getScript();
    }

    @Override
    public void setText(String value) throws IllegalArgumentException {

        // Edits the script object held by the event and then wraps it in a new event. Name and
        // other fields stay as decoded.
        TagChangeScript tcs = tagChangeScript.script();
        tcs.setScript(value);

        updateTagChangeEvent(tcs);

        saveResource();
    }

    @Override
    protected void openEditor() {
        ((TabbedResourceWorkspace) workspace).open(resource.getResourcePath());
    }

    /**
     * Shared by the body, name and path entries; each call replaces only this object's event
     * field.
     */
    protected void updateTagChangeEvent(TagChangeScript tcs) {
        tagChangeScript = new TagChangeScriptEvent(tcs);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder) {
        TagChangeScriptEvent.serialize(tagChangeScript.script(), getDescriptor()).accept(builder);
    }

    protected ExtensionFunctionDescriptor getDescriptor() {
        return TagChangeScriptEvent.DESCRIPTOR;
    }

    public SearchObjectCursor getCursor() {
        // A fresh cursor on each call, starting again from the name entry.
        return new TagChangeScriptSearchObjectCursor(this);
    }

    private class TagChangeScriptSearchObjectCursor extends SearchObjectCursor {

        protected final TagChangeScriptSearchObject tcsSO;

        int count = 0;

        public TagChangeScriptSearchObjectCursor(TagChangeScriptSearchObject tcsSO) {
            this.tcsSO = tcsSO;
        }

        @Nullable
        @Override
        public Object next() {
            Object o;

            // The post-increment returns the old count, so successive calls give cases 0, 1 and 2,
            // and null from then on.
            int c = count++;

            switch (c) {
                case 0:
                    // The name entry is yielded first, then a nested cursor over the paths, then
                    // this object for the script body.
                    o = new TCScriptNameSO(tcsSO);
                    break;

                case 1:
                    o = new PathSOCursor(tcsSO);
                    break;

                case 2:
                    o = tcsSO;
                    break;

                default:
                    o = null;
                    break;
            }

            return o;
        }
    }

    class TCScriptNameSO extends TagChangeScriptSearchObject {

        public TCScriptNameSO(TagChangeScriptSearchObject tscSO) {
            // Decodes its own copy of the event from the resource instead of sharing the parent's.
            super(tscSO.workspace, tscSO.context, tscSO.resource);
        }

        @Override
        public String getName() {
            return "Name";
        }

        @Override
        public String getText() {
            // Exposes the script name, not the body, as the searchable text.
            return tagChangeScript.script().getName();
        }

        @Override
        public void setText(String value) throws IllegalArgumentException {
            TagChangeScript tcs = tagChangeScript.script();
            tcs.setName(value);

            updateTagChangeEvent(tcs);

            saveResource();
        }

        @Override
        protected void saveResource() {
            try {
                // The new name is stored by renaming the resource by its id; the script body is
                // not serialized here. A naming failure is shown as an error dialog and is not
                // rethrown.
                context.getProject()
                    .renameResource(resource.getResourceId(), tagChangeScript.script().getName());
            } catch (ResourceNamingException e) {
                ErrorUtil.showError("Unable to rename tag change script " + resource.getResourceName());
            }
        }
    }

    private class PathSOCursor extends SearchObjectCursor {

        /**
         * Starts at -1 so that the first pre-increment gives index 0.
         */
        int index = -1;
        TagChangeScriptSearchObject tcSO;

        public PathSOCursor(TagChangeScriptSearchObject tcSO) {
            this.tcSO = tcSO;
        }

        @Nullable
        @Override
        public Object next() {
            // Reads the path list of the enclosing object's event on each call. For two paths, the
            // calls return entries for indexes 0 and 1 and then null.
            if (++index < tagChangeScript.script().getPaths().size()) {
                return new TCScriptPathSO(tcSO, index);
            } else {
                return null;
            }
        }
    }

    class TCScriptPathSO extends TagChangeScriptSearchObject {

        int pathIndex;

        public TCScriptPathSO(TagChangeScriptSearchObject tcSO, int pathIndex) {
            super(tcSO.workspace, tcSO.context, tcSO.resource);
            // Reuses the parent's event in place of the copy the super constructor just decoded.
            this.tagChangeScript = tcSO.tagChangeScript;
            this.pathIndex = pathIndex;
        }

        @Override
        public String getOwnerName() {
            // The displayed number is one-based; index 0 of "Tag Change[t1]" shows as "Tag
            // Change[t1] Path 1".
            return String.format("%s Path %d", TagChangeScriptSearchObject.this.getOwnerName(), pathIndex + 1);
        }

        @Override
        public String getText() {
            return tagChangeScript.script().getPaths().get(pathIndex);
        }

        @Override
        public void setText(String value) throws IllegalArgumentException {
            try {
                // The path is checked before anything changes. A parse failure is thrown as
                // IllegalArgumentException with the rejected value as its message, and the script
                // is left as it was.
                TagPathParser.parse(value);
            } catch (IOException e) {
                throw new IllegalArgumentException(value, e);
            }

            TagChangeScript tcs = tagChangeScript.script();
            // Replaces the path at this entry's index, so the list keeps its size and order.
            tcs.getPaths().set(pathIndex, value);

            updateTagChangeEvent(tcs);

            saveResource();
        }
    }
}
