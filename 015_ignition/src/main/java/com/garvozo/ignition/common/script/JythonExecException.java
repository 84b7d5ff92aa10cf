package com.garvozo.ignition.common.script;

import java.util.Optional;

import org.python.core.PyException;

/**
 * Thrown when running a Python script or function fails. The cause is usually the Python exception the script
 * raised, available through {@link #getPyCause()}.
 */
public class JythonExecException extends Exception {

    private static final long serialVersionUID = 1L;

    public JythonExecException(Throwable cause) {
        super(cause);
    }

    /**
     * @return the Python exception that made the script fail, if the cause is one
     */
    public Optional<PyException> getPyCause() {
        // Only the direct cause is tested; a PyException nested deeper in the cause chain gives an
        // empty result.
        return getCause() instanceof PyException pyException ? Optional.of(pyException) : Optional.empty();
    }
}
