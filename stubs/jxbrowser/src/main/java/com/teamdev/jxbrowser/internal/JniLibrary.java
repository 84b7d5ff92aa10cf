// Stand-in for the base of the engine's native (JNI) libraries. The stand-in ships no native
// library, so the native methods of its subclasses fail with UnsatisfiedLinkError when called.
package com.teamdev.jxbrowser.internal;

/**
 * A native library of the engine, named by {@link JniLibraryName}.
 */
public abstract class JniLibrary {

    private final JniLibraryName name;

    protected JniLibrary(JniLibraryName name) {
        this.name = name;
    }

    public JniLibraryName name() {
        return name;
    }
}
