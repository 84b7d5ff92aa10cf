package com.garvozo.ignition.common.script;

import java.util.concurrent.atomic.AtomicReference;

import org.python.core.PyObject;
import org.python.core.adapter.PyObjectAdapter;

/**
 * Simple proxy around a {@link PyObjectAdapter}. When the proxy is {@link #dispose()}d, the delegate is released
 * so it becomes eligible for GC; after that, nothing can be adapted.
 */
public class DisposablePyObjectAdapter implements PyObjectAdapter {

    /**
     * AtomicReference makes a dispose on one thread visible to adapt calls on other threads.
     */
    private final AtomicReference<PyObjectAdapter> delegate;

    public DisposablePyObjectAdapter(PyObjectAdapter delegate) {
        this.delegate = new AtomicReference<>(delegate);
    }

    public void dispose() {
        delegate.set(null);
    }

    @Override
    public boolean canAdapt(Object o) {
        // Read once into a local, so a concurrent dispose can't clear it between the null check
        // and the call.
        PyObjectAdapter adapter = delegate.get();
        return adapter != null && adapter.canAdapt(o);
    }

    @Override
    public PyObject adapt(Object o) {
        PyObjectAdapter adapter = delegate.get();
        // After dispose, adapt returns null instead of failing.
        return adapter != null ? adapter.adapt(o) : null;
    }
}
