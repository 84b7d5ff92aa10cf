package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.IExceptionFacade;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.LinkedList;
import java.util.List;

/**
 * A simple class designed to store the response information from a query request (which returns a table) as well as a
 * result code.
 */
class GatewayResponse {

	private List<String> columnNames;

	private List<Class<?>> columnTypes;

	/**
	 * Data is stored column-major: data[column][row].
	 */
	private Object[][] data;

	private QualityCode[][] quality;

	private String compressedRows;

	private boolean compressed;

	private boolean binary;

	private int rowCount;

	private Object responseObject;

	/**
	 * Records whether setResponseObject was called, so a null response can be told apart from one
	 * that was never set.
	 */
	private boolean responseObjectSet = false;

	private String cookie;

	/**
	 * Tells an explicitly set cookie, including null, apart from no cookie.
	 */
	private boolean cookieSet = false;

	/**
	 * Stays null until the first notification is added.
	 */
	private List<PushNotification> notifications;

	private GatewayThrowable throwable;

	/**
	 * Zero means no error; toString prints the table only in that case.
	 */
	private int errorCode;

	private String errorMessage;

	public List<String> getColumnNames() {
		return columnNames;
	}

	public List<Class<?>> getColumnTypes() {
		return columnTypes;
	}

	public Object[][] getData() {
		return data;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setColumnNames(List<String> names) {
		columnNames = names;
	}

	public void setColumnTypes(List<Class<?>> types) {
		columnTypes = types;
	}

	public void setData(Object[][] rows) {
		data = rows;
	}

	public void setErrorCode(int code) {
		errorCode = code;
	}

	public void setErrorMessage(String message) {
		errorMessage = message;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		if (errorCode == 0) {
			// Only bother printing this stuff if there wasn't an error.

			sb.append("Response:\n  Columns: " + columnNames + "\n  Data: \n");
			// Assumes that columnNames and data are non-null whenever errorCode is 0.
			int cols = columnNames.size();
			int rows = 0;
			// The row count is taken from the length of the first column array, because the data
			// is indexed by column first.
			if (cols > 0)
				rows = data[0].length;

			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					// Column-major access: data[c][r] is row r of column c.
					sb.append(data[c][r] + "\t");
				}
				sb.append("\n");
			}
		}
		sb.append("\n  ErrorCode = " + errorCode + ", ErrMsg = " + errorMessage);

		return sb.toString();
	}

	public String getCompressedRows() {
		return compressedRows;
	}

	public void setCompressedRows(String rows) {
		this.compressedRows = rows;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean isCompressed) {
		this.compressed = isCompressed;
	}

	public boolean isBinary() {
		return binary;
	}

	public void setBinary(boolean isBinary) {
		this.binary = isBinary;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int count) {
		rowCount = count;
	}

	public GatewayThrowable getThrowable() {
		return throwable;
	}

	public void setThrowable(GatewayThrowable throwable) {
		this.throwable = throwable;
	}

	/**
	 * A throwable standing in for an exception raised on the gateway. It carries the message, the string form,
	 * the name of the ORIGINAL exception class and whether or not the original type overrode toString().
	 */
	public static class GatewayThrowable extends Throwable implements IExceptionFacade {

		String msg;

		String exceptionString;

		String className;

		boolean originalOverridesToString;

		public void setMessage(String msg) {
			this.msg = msg;
		}

		public void setExceptionString(String exceptionString) {
			this.exceptionString = exceptionString;
		}

		public String getMessage() {
			return msg;
		}

		public String toString() {
			return exceptionString;
		}

		public String getOriginalClassname() {
			return className;
		}

		public void setOriginalClassname(String className) {
			this.className = className;
		}

		public boolean originalTypeOverridesToString() {
			return originalOverridesToString;
		}

		public void setOriginalTypeOverridesToString(boolean originalOverridesToString) {
			this.originalOverridesToString = originalOverridesToString;
		}

	}

	/**
	 * Determines whether or not to process this gateway response with the optimized routines.
	 *
	 * @return True if the responses should be processed as if they come from a large table query.
	 */
	public boolean isOptimizedFormat() {
		// Responses of 10000 rows or more use the optimized format; 9999 rows do not.
		int LARGE_ROWCOUNT_THRESHOLD = 10000;
		return getRowCount() >= LARGE_ROWCOUNT_THRESHOLD;
	}

	public Object getResponseObject() {
		return responseObject;
	}

	public void setResponseObject(Object responseObject) {
		this.responseObject = responseObject;
		this.responseObjectSet = true;
	}

	public boolean isResponseObjectSet() {
		return responseObjectSet;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
		// The flag is set even when cookie is null.
		cookieSet = true;
	}

	public boolean isCookieSet() {
		return cookieSet;
	}

	public void addNotification(PushNotification notification) {
		if (notifications == null)
			notifications = new LinkedList<PushNotification>();
		notifications.add(notification);
	}

	/**
	 * Returns null, not an empty list, if no notification was ever added.
	 */
	public List<PushNotification> getNotifications() {
		return notifications;
	}

	public QualityCode[][] getQuality() {
		return quality;
	}

	public void setQuality(QualityCode[][] quality) {
		this.quality = quality;
	}
	
}
