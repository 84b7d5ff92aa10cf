/*
 * Exposes a tag node's properties to Jython scripts as attributes and subscript items, so that
 * `tag.value` and `tag["value"]` both read a property. A lookup first tries ordinary Python
 * attribute resolution and only then falls back to the node's property values. Properties are
 * resolved first through the shared property directory, then by a case-insensitive match against
 * the node's property model, and otherwise by a newly made basic property. A value that is itself
 * a property source is wrapped again, so nested lookups such as `tag.alarm.priority` keep working.
 */
package com.garvozo.ignition.gateway.tags.scripting;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.config.RuntimeParameter;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import java.util.Collection;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyObject;

public class PyTagNodeWrapper extends PyObject {

    private TagNode node;

    public PyTagNodeWrapper(TagNode node) {
        this.node = node;
    }

    /**
     * Never returns null: a directory miss falls through to the node's own properties, and then to
     * a freshly made property that the node may not hold.
     */
    protected Property<?> findOrMakeProperty(String propertyName) {
        Property<?> ret = TagPropertyDirectory.getInstance().locate(propertyName);
        // will return null if the directory entry does not exist, so we resort to making one up.

        if (ret != null)
            return ret;
        else {
            // Maintain case-insensitivity for this when using tag paths using something like dict.get("attr")
            Collection<Property<?>> props = node.getPropertyModel().getProperties();
            // Returns the first name that matches ignoring case, so "Value" and "value" resolve to
            // the same property; if two properties differ only by case, iteration order decides.
            for (Property<?> property : props) {
                if (property.getName().equalsIgnoreCase(propertyName))
                    return property;
            }

            return BasicProperty.of(propertyName);
        }
    }

    /**
     * Returns null instead of propagating when the node does not hold the resolved property, which
     * is the usual outcome for a made-up property from the fallback.
     */
    public @Nullable Object get(String propertyName) {
        Property<?> p = findOrMakeProperty(propertyName);
        try {
            return node.getPropertyValue(p);
        } catch (PropertyNotFoundException pnf) {
            return null;
        }
    }

    /**
     * Routes subscript access through the attribute path, so a key goes through the same lookup
     * order as a dotted name.
     */
    public PyObject __finditem__(PyObject key) {
        return __findattr_ex__(key.toString());
    }

    @Override
    public @Nullable PyObject __findattr_ex__(String name) {
        PyObject sup;
        try {
            // Any exception from normal resolution is treated as a miss, so a failing built-in
            // lookup still falls through to a tag property.
            sup = super.__findattr_ex__(name);
        } catch (Exception e) {
            sup = null;
        }

        if (sup != null)
            return sup;

        Object val = get(name);
        // Plain values are converted with Py.java2py; a null result from get becomes the Python
        // equivalent of null, not an attribute error.
        return val instanceof PropertyValueSource ? new PyPropertyValueSourceWrapper((PropertyValueSource) val) : Py.java2py(val);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality requires both the superclass check and the same node.
        if (!super.equals(o)) return false;
        PyTagNodeWrapper that = (PyTagNodeWrapper) o;
        return Objects.equals(node, that.node);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), node);
    }

    /**
     * Gives attribute and item access over a property source, resolving each name through the
     * directory and reading it as a runtime parameter.
     */
    private static class PyPropertyValueSourceWrapper extends PyObject {

        PropertyValueSource propertySource;

        public PyPropertyValueSourceWrapper(PropertyValueSource ps) {
            propertySource = ps;
        }

        public PyObject __finditem__(PyObject key) {
            return __findattr_ex__(key.toString());
        }

        @Override
        public @Nullable PyObject __findattr_ex__(String name) {
            // Unlike the outer wrapper, this uses only the directory lookup and has no
            // case-insensitive fallback.
            Property<?> p = TagPropertyDirectory.getInstance().locateNotNull(name);
            Object val = propertySource.getOrDefault((Property) RuntimeParameter.get(p));
            return val instanceof PropertyValueSource ? new PyPropertyValueSourceWrapper((PropertyValueSource) val) : Py.java2py(val);
        }
    }
}
