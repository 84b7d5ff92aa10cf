/*
 * Loads one object of type T from the project's singleton resource of a given type and exposes
 * pieces of its script text to the designer's find and replace as search objects. loadTargetObject
 * deserializes the resource into targetObject and remembers its id; SimplePropertySO and the
 * entries of MapIterator read text from that object, and on setText change it and call
 * saveResource, which serializes the whole object back into the same resource. The locate method
 * of each search object runs the optional locateFunc to show the editor. SimplePropertySO returns
 * null and ignores writes while targetObject is null, and saveResource writes nothing until a
 * resource id and a target are loaded.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.findreplace.AbstractSearchProvider;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.Icon;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class AbstractScriptSearchProvider<T> extends AbstractSearchProvider {

    private final DesignerContext context;
    private final String providerName;
    private final ResourceType resourceType;

    private ProjectResourceId resourceId;
    private T targetObject;
    private final Logger log;

    // a Runnable that should instruct the view to display the open editor
    private final Runnable locateFunc;

    /**
     * Concrete sub-classes must have a definite Resource type. This value is used to determine the specific
     * project ProjectResource used to save the object to by default.
     * @param context our DesignerContext
     * @param name The end-user friendly name of this provider.
     * @param resourceType the resource type to look for.
     * @param locateFunc a Runnable that causes the view to display the open tab, if given.
     */
    public AbstractScriptSearchProvider(DesignerContext context, String name,
                                        ResourceType resourceType, Runnable locateFunc) {
        this.context = context;
        this.resourceType = resourceType;
        providerName = name;
        this.locateFunc = locateFunc;
        // The logger is named after the concrete subclass's simple name, not this class.
        this.log = LogManager.getLogger(getClass().getSimpleName());
    }

    protected DesignerContext getContext() {
        return context;
    }

    protected Logger getLogger() {
        return log;
    }

    protected T getTargetObject() {
        return targetObject;
    }

    /**
     * This provider offers no categories and no selectable objects, and selectObjects does
     * nothing.
     */
    @Override
    public List<Object> getCategories() {
        return null;
    }

    @Override
    public String getName() {
        return providerName;
    }

    @Override
    public String getSelectableObjectBaseKey() {
        return null;
    }

    @Override
    public boolean hasSelectableObjects() {
        return false;
    }

    @Override
    public void selectObjects(SearchProvider.SelectedObjectsHandler handler) {
        // no-op
    }

    /**
     * Loads the target object from the project's singleton resource of this provider's type.
     */
    protected void loadTargetObject() {
        Optional<ProjectResource> optResource =
            context.getProject().getSingletonResource(resourceType);

        ProjectResource resource = optResource.orElse(null);

        // Without a resource of this type the target is cleared, so SimplePropertySO reads return
        // null and writes do nothing.
        if (resource == null) {
            targetObject = null;
            return;
        }

        // Remembered so saveResource later writes to the path of the resource the object came
        // from.
        resourceId = resource.getResourceId();
        try {
            //noinspection unchecked
            targetObject = (T) context.deserialize(resource.getData(), log);
        }
        catch (Exception ex) {
            // Deserialization failures are shown to the user rather than thrown to the caller.
            ErrorUtil.showError("Error deserializing script configuration.", ex);
        }
    }

    protected void saveResource() {
        // The whole target object is serialized again on every call, not just the changed text.
        if (resourceId != null && getTargetObject() != null) {
            byte[] data;
            try {
                data = serialize(getTargetObject());
                // data is assigned once, so the lambda can capture it and put the new bytes into
                // the resource being modified.
                context.getProject().modifyResourceIfLocal(resourceId.getResourcePath(),
                    b -> b.putData(data));
            }
            catch (Exception ex) {
                ErrorUtil.showError("Error serializing script configuration.", ex);
            }
        }
    }

    /**
     * Builds a fresh serializer from the context for each call, adds the one object and returns
     * its binary form.
     */
    protected byte[] serialize(Object resource) throws SerializationException {
        XMLSerializer serializer = context.createSerializer();
        serializer.addObject(resource);
        return serializer.serializeBinary(true);
    }

    protected void showEditorWindow() {
        if (locateFunc != null) {
            locateFunc.run();
        }
    }

    /**
     * Owner name is the provider's name, and locate brings up the editor window.
     */
    protected abstract class AbstractScriptSearchObject implements SearchObject {

        @Override
        public String getOwnerName() {
            return AbstractScriptSearchProvider.this.getName();
        }

        @Override
        public void locate() {
            showEditorWindow();
        }
    }

    /**
     * Exposes one String property of the target through reflection: a propName of "Foo" looks up
     * getFoo() and setFoo(String) on ScriptConfig and invokes them on the target object.
     */
    protected class SimplePropertySO extends AbstractScriptSearchObject {

        Method getter;
        Method setter;
        String name;

        public SimplePropertySO(String name, String propName) {
            this.name = name;
            try {
                getter = ScriptConfig.class.getMethod("get" + propName);
                setter = ScriptConfig.class.getMethod("set" + propName, String.class);
            }
            catch (Exception e) {
                // A failed getter lookup leaves both methods null, since the setter lookup is then
                // skipped; a failed setter lookup keeps the getter, so the text stays readable but
                // writes are ignored.
                getLogger().error("Error loading getter/setter for property '" + propName + "'.");
            }
        }

        @Override
        public Icon getIcon() {
            return IconUtil.getIcon("scroll");
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getText() {
            if (getter == null || getTargetObject() == null) {
                return null;
            }

            try {
                // The target must be an object the ScriptConfig method can be invoked on;
                // otherwise invoke throws, the error is shown and null is returned.
                return (String)getter.invoke(getTargetObject());
            }
            catch (Exception e) {
                ErrorUtil.showError("Error getting property value.", e);
            }
            return null;
        }

        @Override
        public void setText(String value) {
            if (setter == null || getTargetObject() == null) {
                return;
            }

            try {
                setter.invoke(getTargetObject(), value);
            }
            catch (Exception e) {
               ErrorUtil.showError("Error setting property value.", e);
            }
            // Runs even when invoke failed, writing the target back as it stands.
            saveResource();
        }
    }

    /**
     * Iterates over a map of script texts from getMap, yielding one search object per key; texts
     * are read from and written to that same map.
     */
    protected abstract class MapIterator<K> implements Iterator<SearchObject> {
        protected Map<K, String> map;
        protected Iterator<Map.Entry<K, String>> itr = null;

        /**
         * Attempts to acquire the map by calling {@link #getMap()}. If not null, an iterator is sourced from that Map.
         */
        public MapIterator() {
            // getMap is called from this constructor, before a subclass constructor body runs; a
            // null map leaves itr null, so hasNext is false and nothing is searched.
            map = getMap();
            itr = (map == null) ? null : map.entrySet().iterator();
        }

        protected abstract String getDisplayName();

        protected abstract Map<K, String> getMap();

        protected abstract void setMap(Map<K, String> map);

        /**
         * Generates a label for the specified key in the Map.
         * @param key The key to generate the name from.
         * @return A string label for the key.
         */
        protected String getNameForKey(K key) {
            return key.toString();
        }


        /**
         * Hands the edited map back through setMap, then saves the whole target resource.
         */
        protected void notifyModification() {
            setMap(map);
            saveResource();
        }

        @Override
        public boolean hasNext() {
            return (itr != null && itr.hasNext());
        }

        @Override
        public SearchObject next() {
            // Only the key is kept; the search object reads its text from the map when asked, so
            // it reflects later changes.
            Map.Entry<K, String> e = itr.next();
            return new MapEntrySearchObject(e.getKey());
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        protected class MapEntrySearchObject implements SearchObject {

            private final K key;

            public MapEntrySearchObject(K key) {
                this.key = key;
            }

            @Override
            public Icon getIcon() {
                return IconUtil.getIcon("scroll");
            }

            @Override
            public String getName() {
                return getNameForKey(key);
            }

            @Override
            public String getOwnerName() {
                return getDisplayName();
            }

            @Override
            public String getText() {
                return map.get(key);
            }

            @Override
            public void setText(String value) {
                // Each replace writes under the same key and is saved at once through
                // notifyModification.
                map.put(key, value);
                notifyModification();
            }

            @Override
            public void locate() {
                showEditorWindow();
            }
        }
    }
}
