/*
 * Base class for find-and-replace providers whose searchable text lives in a project's single
 * resource of one type. loadTargetObject reads that resource, deserializes it into a target of
 * type T and records its id. saveResource serializes the target back to XML bytes and writes them
 * only after a load has set both fields. Subclasses expose text through MapIterator, whose search
 * results edit a map in place and, on each setText, hand the map back through setMap and save the
 * whole resource. No categories or selectable objects are offered.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.findreplace.AbstractSearchProvider;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class AbstractScriptSearchProvider<T> extends AbstractSearchProvider {

    private final DesignerContext context;
    private final String providerName;
    private final ResourceType resourceType;
    /**
     * Set only in loadTargetObject when the resource is found; saveResource treats a null value as
     * "not loaded".
     */
    private ResourceId resourceId;
    private T targetObject;
    private final Logger log;
    private final Runnable locateFunc;

    protected AbstractScriptSearchProvider(DesignerContext context, String name, ResourceType resourceType, Runnable locateFunc) {
        this.context = context;
        this.resourceType = resourceType;
        this.providerName = name;
        this.locateFunc = locateFunc;

        // The logger is named after the concrete subclass, so its messages show which provider
        // wrote them.
        log = LogManager.getLogger(getClass().getSimpleName());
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
        // n/a
    }

    /**
     * When the project has no resource of this type, targetObject becomes null and resourceId is
     * left as it was, so saveResource has nothing to write. If deserialization throws, an error
     * dialog is shown and targetObject keeps its previous value.
     */
    protected void loadTargetObject() {
        Resource resource = context.getProject().getSingletonResource(resourceType).orElse(null);
        if (resource == null) {
            targetObject = null;
            return;
        }
        resourceId = resource.getResourceId();
        try {
            targetObject = deserialize(resource);
        } catch (Exception ex) {
            ErrorUtil.showError("Error deserializing script configuration.", ex);
        }
    }

    @SuppressWarnings("unchecked")
    protected T deserialize(Resource resource) throws Exception {
        // Uses the resource's raw data bytes; orElseThrow raises NoSuchElementException when the
        // resource has no data, and loadTargetObject catches and reports that like any other
        // failure.
        return (T) context.deserialize(resource.getData().orElseThrow().getBytes(), log);
    }

    protected void saveResource() {
        if (resourceId == null || getTargetObject() == null) {
            // Not loaded
            return;
        }
        try {
            byte[] data = serialize(getTargetObject());

            // Serializing before the modify call means a serialization failure leaves the resource
            // untouched; the builder then replaces the data with the whole serialized target, not
            // just the changed entry.
            context.getProject().modifyResourceIfLocal(resourceId.getResourcePath(), builder -> {
                builder.putData(data);
            });
        } catch (Exception ex) {
            ErrorUtil.showError("Error serializing script configuration.", ex);
        }
    }

    protected byte[] serialize(Object resource) throws SerializationException {
        // Each call builds a fresh serializer that holds only this one object.
        XMLSerializer serializer = context.createSerializer();
        serializer.addObject(resource);
        return serializer.serializeBinary(true);
    }

    /**
     * Does nothing when the provider was built without a locate function, so locate on a search
     * result is then a no-op.
     */
    protected void showEditorWindow() {
        if (locateFunc != null) {
            locateFunc.run();
        }
    }

    /**
     * Walks a key-to-text map supplied by the subclass and yields one search result per entry;
     * every result reads and writes the same map object that the iterator captured.
     */
    protected abstract class MapIterator<K> implements Iterator<SearchObject> {

        protected Map<K, String> map;
        protected Iterator<Map.Entry<K, String>> itr = null;

        protected MapIterator() {

            // getMap runs from this constructor, before a subclass's own field initializers, so an
            // override cannot rely on those fields; a null map gives an iterator with no results.
            this.map = getMap();
            this.itr = (this.map == null ? null : this.map.entrySet().iterator());
        }

        protected abstract String getDisplayName();

        protected abstract Map<K, String> getMap();

        protected abstract void setMap(Map<K, String> newMap);

        protected String getNameForKey(K key) {
            return key.toString();
        }

        /**
         * setMap runs first so the subclass can store the edited map before saveResource
         * serializes the target object.
         */
        protected void notifyModification() {
            setMap(map);
            saveResource();
        }

        @Override
        public boolean hasNext() {
            return itr != null && itr.hasNext();
        }

        @Override
        public SearchObject next() {
            // Only the key is kept, and getText looks the text up again each time, so it reflects
            // any later replacement.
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
                // Each replacement triggers a full save of the resource, so replacing text in
                // several entries writes the resource once per entry.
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
