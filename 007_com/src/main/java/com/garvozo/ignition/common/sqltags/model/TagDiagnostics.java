package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.Nullable;

/**
 * A diagnostic sample about a tag.
 */
public class TagDiagnostics implements Serializable {

	private static final long serialVersionUID = 1L;

	private TagPath path;
	
	private QualifiedValue lastValue;
	private String lastError;
	private Exception lastErrorCause;
	
	private Date lastScanClassExec;
	private DiagnosticsSample diagnostics;
	
	/**
	 * Error, cause and diagnostics start as null.
	 */
	public TagDiagnostics(TagPath path, Tag definition, QualifiedValue lastValue, Date lastScanClassExec) {
		this(path, definition, lastValue, null, null, lastScanClassExec, null);
	}
	
	/**
	 * The tag definition is accepted but not stored.
	 */
	public TagDiagnostics(TagPath path, Tag definition,QualifiedValue lastValue, String lastError, Exception lastErrorCause, Date lastScanClassExec, DiagnosticsSample diagnostics) {
		this(path, lastValue, lastError, lastErrorCause, lastScanClassExec, diagnostics);
	}
	
	public TagDiagnostics(TagPath path, QualifiedValue lastValue, Date lastScanClassExec) {
		this(path, lastValue, null, null, lastScanClassExec, null);
	}
	
	/**
	 * All fields may be null. The only copy of the data is this one, and the constructor does no
	 * validation.
	 */
	public TagDiagnostics(TagPath path, QualifiedValue lastValue,String lastError, Exception lastErrorCause, Date lastScanClassExec, DiagnosticsSample diagnostics) {
		this.path = path;
		this.lastValue = lastValue;
		this.lastError = lastError;
		this.lastErrorCause = lastErrorCause;
		this.lastScanClassExec = lastScanClassExec;
		this.diagnostics = diagnostics;
	}

	/**
	 * Gets the path this diagnostic sample is for.
	 *
	 * @return the path
	 */
	public TagPath getPath() {
		return path;
	}
	
	/**
	 * Gets the last value of the tag.
	 *
	 * @return the value
	 */
	public QualifiedValue getLastValue() {
		return lastValue;
	}
	
	/**
	 * Gets the last error for this diagnostic sample.
	 *
	 * @return the last error
	 */
	public String getLastError() {
		return lastError;
	}
	
	/**
	 * Gets the last error cause for the diagnostic sample if there is one.
	 */
	@Nullable
	public Exception getLastErrorCause() {
		// Null when the sample recorded no exception.
		return lastErrorCause;
	}
	
	/**
	 * Gets the time of the last scan class execution.
	 *
	 * @return the last scan class exec
	 */
	public Date getLastScanClassExec() {
		return lastScanClassExec;
	}

	/**
	 * Gets the diagnostics.
	 *
	 * @return the diagnostics
	 */
	public DiagnosticsSample getDiagnostics() {
		return diagnostics;
	}

	/**
	 * Sets the diagnostics.
	 *
	 * @param diagnostics the new diagnostics
	 */
	public void setDiagnostics(DiagnosticsSample diagnostics) {
		this.diagnostics = diagnostics;
	}
}
