package com.teamdev.jxbrowser.frame.internal.convert;

import static com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions.checkNotNull;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableMap;
import com.teamdev.jxbrowser.internal.reflect.PrimitiveToWrapper;
import com.teamdev.jxbrowser.internal.rpc.JsObjectId;
import com.teamdev.jxbrowser.js.internal.JsArrayBufferImpl;
import com.teamdev.jxbrowser.js.internal.JsArrayImpl;
import com.teamdev.jxbrowser.js.internal.JsContext;
import com.teamdev.jxbrowser.js.internal.JsFunctionImpl;
import com.teamdev.jxbrowser.js.internal.JsMapImpl;
import com.teamdev.jxbrowser.js.internal.JsObjectImpl;
import com.teamdev.jxbrowser.js.internal.JsPromiseImpl;
import com.teamdev.jxbrowser.js.internal.JsSetImpl;
import com.teamdev.jxbrowser.js.internal.rpc.JsValue;

import java.util.List;
import java.util.Map;

/**
 * An abstract class that indicates that the {@link JsValue} received from Chromium
 * can be converted to a Java-object.
 */
abstract class AbstractValue implements JavaValue {

    /**
     * A {@link JsObject js object} constructors per its Java-class.
     */
    private static final Map<Class<? extends JsObjectImpl>, JsObjectConstructor> constructors;

    static {
        // Maps each supported wrapper class to its constructor; getOrCreateJsObject fails for any
        // class that is not a key here, so a new JsObjectImpl subclass needs an entry.
        final ImmutableMap.Builder<Class<? extends JsObjectImpl>, JsObjectConstructor> builder =
                ImmutableMap.builder();
        builder.put(JsObjectImpl.class, JsObjectImpl::new)
               .put(JsArrayBufferImpl.class, JsArrayBufferImpl::new)
               .put(JsArrayImpl.class, JsArrayImpl::new)
               .put(JsFunctionImpl.class, JsFunctionImpl::new)
               .put(JsMapImpl.class, JsMapImpl::new)
               .put(JsPromiseImpl.class, JsPromiseImpl::new)
               .put(JsSetImpl.class, JsSetImpl::new);
        constructors = builder.build();
    }

    private final JsValue jsValue;

    AbstractValue(JsValue jsValue) {
        this.jsValue = jsValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T toObject() {
        final List<Class<?>> types = destinationTypes();
        // The first destination type is the default target, so the order of each subclass's
        // destinationTypes list decides what toObject() with no argument returns.
        final Class<?> type = types.get(0);
        return toObject(type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConvertibleTo(Class<?> type) {
        checkNotNull(type);
        // A primitive never passes isAssignableFrom against the wrapper classes listed as
        // destinations, so int.class is turned into Integer.class before matching.
        if (type.isPrimitive()) {
            final PrimitiveToWrapper converter = new PrimitiveToWrapper();
            type = converter.apply(type);
        }
        final List<Class<?>> destinationTypes = destinationTypes();
        for (Class<?> destinationType : destinationTypes) {
            // Matching runs from the requested type down, so a broader type such as Object accepts
            // every destination type.
            if (type.isAssignableFrom(destinationType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an existing Java representation of the {@link JsObject js object} or creates
     * a new one by its {@link JsObjectId identifier}.
     *
     * @param objectId the identifier of the {@link JsObject js object}
     * @param type     the type of the {@link JsObject js object} representation
     */
    <T extends JsObjectImpl> T getOrCreateJsObject(JsObjectId objectId, Class<T> type) {
        final JsContext context = JsContext.of(objectId.getPageContextId());
        // The context cache keeps one Java wrapper per identifier, so repeated conversions of the
        // same JS object return the same instance.
        return context.findJsObject(objectId, type)
                      .orElseGet(() -> {
                          // The check runs only when no wrapper is cached yet; a cached object of
                          // any type is returned without consulting the constructor map.
                          Preconditions.checkState(constructors.containsKey(type),
                                                   "The type is not supported: %s", type);
                          final JsObjectConstructor constructor = constructors.get(type);
                          final T object = (T) constructor.newInstance(context, objectId);
                          // Registering before returning lets later lookups with the same
                          // identifier find this instance instead of building a second one.
                          context.registerJsObject(object);
                          return object;
                      });
    }

    /**
     * @return the wrapped value.
     */
    JsValue jsValue() {
        return this.jsValue;
    }

    /**
     * Returns possible type classes for the conversion to Java-type.
     */
    abstract List<Class<?>> destinationTypes();

    /**
     * Matches the (JsContext, JsObjectId) constructor shape shared by the JsObjectImpl subclasses.
     */
    @FunctionalInterface
    interface JsObjectConstructor {

        JsObjectImpl newInstance(JsContext context, JsObjectId objectId);
    }

}
