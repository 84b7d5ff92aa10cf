/*
 * Wraps a Plaintext secret for Python scripts and exposes its bytes or text, optionally in a named
 * charset. Through __enter__ and __exit__ it works in a Python with block, which closes the
 * wrapped Plaintext when the block ends.
 */
package com.garvozo.ignition.common.secrets;

import com.garvozo.ignition.common.script.abc.ContextManager;
import com.garvozo.ignition.gateway.secrets.Plaintext;

import java.nio.charset.Charset;
import java.util.Objects;

import org.python.core.PyObject;

public class PyPlaintext extends ContextManager {
    private final Plaintext wrapped;

    public PyPlaintext(Plaintext plaintext) {
        this.wrapped = Objects.requireNonNull(plaintext, "plaintext cannot be null");
    }

    public byte[] getSecretAsBytes() {
        return this.wrapped.getBytes();
    }

    public String getSecretAsString() {
        return this.wrapped.getAsString();
    }

    public String getSecretAsString(String charsetName) {
        // Charset.forName throws if the name is illegal or the charset is not supported.
        return this.wrapped.getAsString(Charset.forName(charsetName));
    }

    public void clear() {
        this.wrapped.clear();
    }

    @Override
    public PyObject __enter__() {
        // The wrapper itself is bound to the with target, so the getters can be called on it
        // inside the block.
        return this;
    }

    @Override
    public void __exit__(PyObject type, PyObject value, PyObject traceback) {
        this.wrapped.close();
    }
}
