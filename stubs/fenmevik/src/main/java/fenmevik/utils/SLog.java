// Stand-in written for this project for the fenmevik persistence library.
package fenmevik.utils;

/**
 * Logging hook of the persistence layer. The class used can be replaced with
 * {@link #setSlogClass(Class)}; every call to {@link #slog()} then uses an instance of it.
 */
public abstract class SLog {
    private static volatile SLog instance;

    /** Selects the logger class; it needs a public no-argument constructor. */
    public static synchronized void setSlogClass(Class<? extends SLog> clazz) {
        try {
            SLog created = clazz.getDeclaredConstructor().newInstance();
            instance = created;
        } catch (ReflectiveOperationException e) {
            throw new SException.Error("Cannot create logger " + clazz.getName(), e);
        }
    }

    /** The logger in use; an {@link SLogSlf4j} unless another class was set. */
    public static SLog slog() {
        SLog log = instance;
        if (log == null) {
            synchronized (SLog.class) {
                if (instance == null) {
                    instance = new SLogSlf4j();
                }
                log = instance;
            }
        }
        return log;
    }

    /** Opening, closing and transaction boundaries of sessions. */
    public abstract void connections(String msg);

    /** SQL statements that are run. */
    public abstract void queries(String msg);

    /** Problems that do not stop the operation. */
    public abstract void warn(String msg);

    /** A short description of the current thread's session, put before messages. */
    protected String sessionToString() {
        Object session = fenmevik.sessionjdbc.SSessionJdbc.getThreadLocalSession();
        return session == null ? "[no session] " : "[" + session + "] ";
    }
}
