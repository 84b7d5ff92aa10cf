// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.utils;

/** Unchecked exception thrown by the persistence layer. */
public class SException extends RuntimeException {

    public SException(String message) {
        super(message);
    }

    public SException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Misuse of the API or an inconsistent state. */
    public static class Error extends SException {
        public Error(String message) {
            super(message);
        }

        public Error(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** A failure reported by the JDBC driver. */
    public static class Jdbc extends SException {
        public Jdbc(Throwable cause) {
            super(String.valueOf(cause.getMessage()), cause);
        }

        public Jdbc(String message, Throwable cause) {
            super(message + ": " + cause.getMessage(), cause);
        }
    }

    /** A value that a field's validators reject. */
    public static class Validation extends SException {
        public Validation(String message) {
            super(message);
        }
    }
}
