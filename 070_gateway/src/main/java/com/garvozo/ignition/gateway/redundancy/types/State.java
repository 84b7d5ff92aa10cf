package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.io.Serializable;

/**
 * The class describes the state (data) and version of the state provider after a pull or apply operation.
 * <p>
 * A State with a <code>result</code> other than <code>Good</code> indicates a problem.  Additional 
 * information may be provided in the <code>result</code> if available.
 *
 * @param <T> The type of data from the StateProvider
 */
public class State<T> implements Serializable {
     /**
     * QualityCode indicating the previous state was not newer than what the remote has.
     */
    static public final QualityCode OUT_OF_DATE = QualityCode.Bad_OutOfRange;
    /**
     * QualityCode indicating that the API could not find the object being queried.  For example, this
     * could indicate the state provider was defined in the remote system, but is not defined in the local
     * system.
     */
    static public final QualityCode NOT_FOUND = QualityCode.Bad_NotFound;
    /**
     * QualityCode indicating a problem executing the request.  The accompanying message can be used
     * to derive more details.
     */
    static public final QualityCode ERROR = QualityCode.Error;
    /**
     * Indicates the remote version has a different UUID, or the remote revision is too far behind.
     */
    public static final String BAD_REMOTE_VERSION = "Remote version has different UUID, or remote revision is too far behind";

    /**
     * Indicates the remote system is already processing a full pull.
     */
    public static final String FULL_PULL_PENDING = "Full pull already in progress";
	/**
	 * Fixed serial version; changing the fields breaks compatibility with peers that still
	 * serialize the old form.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to Good; only the failure constructor sets anything else.
	 */
	QualityCode result = QualityCode.Good;
	VersionToken version;
	T data;

	public State(T data, VersionToken version) {
		this.data = data;
		this.version = version;
	}

    /**
     * Failure states leave data and version null, which is what the getters document.
     */
    public State(QualityCode failure) {
        this.result = failure;
	}

	/**
	 * Creates an OutOfDate state
	 */
	public static <T> State<T> outOfDate() {
		return new State<>(OUT_OF_DATE);
	}

    /**
     * Creates an OutOfDate state that indicates the remote is currently busy with another full pull
     */
    public static <T> State<T> outOfDateFullPullPending() {
        // Same OUT_OF_DATE code with a detail message, letting callers tell a busy remote from a
        // plain out-of-date one.
        return new State<>(OUT_OF_DATE.derive(FULL_PULL_PENDING));
    }

	/**
	 * Creates a State that indicates the remote has a different version UUID, 
	 * or is too far behind (revision)
	 */
	public static <T> State<T> outOfDateBadRemoteVersion() {
		// Same OUT_OF_DATE code, with a message naming a UUID or revision mismatch.
		return new State<>(OUT_OF_DATE.derive(BAD_REMOTE_VERSION));
	}
		
	/**
	 * Creates an UnknownProvider state
	 */
	public static <T> State<T> unknownProvider() {
		return new State<>(NOT_FOUND);
	}

	/**
	 * Creates an Error state
	 */
	public static <T> State<T> error() {
		return new State<>(ERROR);
	}

	/**
	 * Creates an Error state with additional information describing the issue
	 */
	public static <T> State<T> error(String cause) {
		return new State<>(ERROR.derive(cause));
	}

	/**
	 * @return the version object describing the state of the state provider.  This will be null if the result is not
     * <code>QualityCode.Good</code>.
	 */
	public VersionToken getVersion() {
		return version;
	}

	/**
	 * @return the result code to help describe the outcome of the operation.  This will be <code>QualityCode.Good</code>
	 * unless the state was created with a failure code.
	 */
	public QualityCode getResult() {
		return result;
	}

	/**
     * @return the state data for the state object this class describes.  This will be null if the result is not
     * <code>QualityCode.Good</code>.
     */
    public T getData() {
		return data;
	}

	@Override
	public String toString() {
		// Only the data type's simple name is printed, never the data itself.
		return String.format("SyncState[result=%s, version=%s, dataType=%s]", result, version,
				(data == null) ? "null" : data.getClass().getSimpleName());
	}
}
