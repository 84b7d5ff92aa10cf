/*
 * Exposes a TagNode to Jython scripts as a PyObject whose attributes and items are the node's
 * property values. Any lookup first tries PyObject's own attributes. Failing that, it resolves the
 * name to a Property through findOrMakeProperty and reads it with get. A PropertyValueSource
 * result is wrapped again, so nested values can be read by name; any other value is converted with
 * Py.java2py.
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

import javax.annotation.Nullable;

import org.python.core.Py;
import org.python.core.PyObject;

/**
 * A script python wrapper for a tag instance. This handles converting the property names used by applications
 * and scripts to the actual property instance and providing property values.
 */
public class PyTagNodeWrapper extends PyObject {

    private TagNode node;

    public PyTagNodeWrapper(TagNode node) {
        this.node = node;
    }

    /**
     * Resolution order is the global TagPropertyDirectory, then a case-insensitive match in this
     * node's property model, then a new BasicProperty with the given name. A name unknown to both
     * still yields a property to ask the node for.
     */
    protected Property<?> findOrMakeProperty(String propertyName) {
        Property<?> ret = TagPropertyDirectory.getInstance().locate(propertyName);
        if (ret != null) return ret;

        // Not in the property directory, so look for a case-insensitive name match in the node's property model.
        Collection<Property<?>> props = node.getPropertyModel().getProperties();
        for (Property<?> property : props) {
            if (property.getName().equalsIgnoreCase(propertyName))
                return property;
        }
        return BasicProperty.of(propertyName);
    }

    @Nullable
    public Object get(String propertyName) {
        Property<?> property = findOrMakeProperty(propertyName);
        try {
            return node.getPropertyValue(property);
        } catch (PropertyNotFoundException pnf) {
            // The node doesn't have this property
            return null;
        }
    }

    public PyObject __finditem__(PyObject key) {
        // Item access such as wrapper["name"] is routed to attribute lookup using the key's
        // toString, so both syntaxes read the same property.
        return __findattr_ex__(key.toString());
    }

    @Nullable
    @Override
    public PyObject __findattr_ex__(String name) {
        PyObject sup;
        try {
            // Any exception from the inherited lookup is treated as a miss, so the name falls
            // through to property lookup instead of reaching the script.
            sup = super.__findattr_ex__(name);
        } catch (Exception e) {
            sup = null;
        }
        // Built-in PyObject attributes take precedence, so a property whose name matches one
        // cannot be read through attribute access.
        if (sup != null)
            return sup;
        Object val = get(name);
        return val instanceof PropertyValueSource ?
            new PyPropertyValueSourceWrapper((PropertyValueSource) val) :
            Py.java2py(val);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality needs both PyObject's own equality and equal wrapped nodes, and hashCode mixes
        // the same two parts to stay consistent.
        if (!super.equals(o)) return false;
        PyTagNodeWrapper that = (PyTagNodeWrapper) o;
        return Objects.equals(node, that.node);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), node);
    }

    private static class PyPropertyValueSourceWrapper extends PyObject {
        PropertyValueSource propertySource;
        public PyPropertyValueSourceWrapper(PropertyValueSource source) {
            this.propertySource = source;
        }

        public PyObject __finditem__(PyObject key) {
            return __findattr_ex__(key.toString());
        }

        @Nullable
        @Override
        public PyObject __findattr_ex__(String name) {
            // Nested names are resolved only through the directory with locateNotNull, with no
            // case-insensitive fallback to a node's model. The value is read with getOrDefault for
            // that property's RuntimeParameter.
            Property<?> property = TagPropertyDirectory.getInstance().locateNotNull(name);
            Object val = propertySource.getOrDefault(RuntimeParameter.get(property));
            return val instanceof PropertyValueSource ?
                new PyPropertyValueSourceWrapper((PropertyValueSource) val) :
                Py.java2py(val);
        }
    }
}
