package com.garvozo.ignition.common.gateway;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Message types, element names, error codes and null values used by gateway messaging.
 * 
 */
public interface GatewayConstants {

	/**
	 * Each message code in this list and the next one is distinct, so a code alone is enough to
	 * tell message types apart. The numbers are not kept in order: 180 to 182 and 199 sit inside
	 * the 102 to 119 group.
	 */
	public static final int MTYPE_PING = 80;
	public static final int MTYPE_DBTEST = 81;

	public static final int MTYPE_LIST_DBS = 102;
	public static final int MTYPE_LIST_TABLES = 103;
	public static final int MTYPE_LIST_COLS = 104;
	public static final int MTYPE_LIST_AUTHS = 105;
	public static final int MTYPE_VERSION_CHECK = 107;
	public static final int MTYPE_SQLTAGS_POLL = 108;
	public static final int MTYPE_SQLTAGS_LIST = 109;
	public static final int MTYPE_SQLTAGS_WRITE = 110;
	public static final int MTYPE_LIST_SQLTAG_PROVIDERS = 111;
	public static final int MTYPE_SQLTAGS_EDIT_TAGS = 112;
	public static final int MTYPE_SQLTAGS_REMOVE_TAGS = 113;
	public static final int MTYPE_SQLTAGS_ADD_TAGS = 114;
	public static final int MTYPE_SQLTAGS_META_LIST = 115;
	public static final int MTYPE_SQLTAGS_ADD_SCANCLASS = 116;
	public static final int MTYPE_SQLTAGS_EDIT_SCANCLASS = 117;
	public static final int MTYPE_SQLTAGS_GET_SCANCLASS = 118;
	public static final int MTYPE_SQLTAGS_REMOVE_SCANCLASS = 119;
	public static final int MTYPE_SQLTAGS_FSQL_LIST = 180;
	public static final int MTYPE_SQLTAGS_FSQL_BROWSE = 181;
	public static final int MTYPE_SQLTAGS_ERROR_LIST = 182;
	public static final int MTYPE_INVOKE_FUNCTION = 199;

	/**
	 * This group leaves gaps at 123, 125, 130, 131, 138 to 141, 144, 146 and 147. A new code must
	 * avoid every value in both lists, including the 180 to 199 codes above.
	 */
	public static final int MTYPE_LOGIN = 120;
	public static final int MTYPE_LIST_ROLES = 121;
	public static final int MTYPE_LOGIN_DESIGNER = 122;
	public static final int MTYPE_LOAD_PROJECT = 124;
	public static final int MTYPE_LIST_IMAGES = 126;
	public static final int MTYPE_CREATE_IMAGE_FOLDER = 127;
	public static final int MTYPE_UPLOAD_IMAGE = 128;
	public static final int MTYPE_REMOVE_IMAGE = 129;
	public static final int MTYPE_STATUS_POLL = 132;
	public static final int MTYPE_CREATE_PROJECT = 133;
	public static final int MTYPE_COPY_IMAGE = 134;
	public static final int MTYPE_SEND_EMAIL = 135;
	public static final int MTYPE_LIST_MODULES = 136;
	public static final int MTYPE_GET_NEW_RESOURCEID = 137;
	public static final int MTYPE_REPORT_ERROR = 142;
	public static final int MTYPE_LOGOUT = 143;
	public static final int MTYPE_PUBLIC_PING = 145;
	public static final int MTYPE_SET_PROJECT = 148;

	/**
	 * Returned for message types that are not recognized.
	 */
	public static final int MTYPE_INVALID = -1;
	
	/**
	 * These names are exact, case-sensitive strings, so "ColList" and "column" differ in case as
	 * well as in spelling. Renaming one changes the text read or written by every user of the
	 * constant.
	 */
	public static final String ELM_RESPONSE="Response";
	
	public static final String ELM_COLLIST="ColList";
	public static final String ELM_COLUMN="column";
	public static final String ATR_TYPE="type";
	public static final String ATR_NAME="name";
	public static final String ATR_INDEX="index";
	public static final String ATR_LENGTH="length";
	public static final String ELM_ROWS="Rows";
	/**
	 * Short element names keep repeated row and data elements small on the wire.
	 */
	public static final String ELM_COMPRESSEDROWS="CRows";
	public static final String ELM_ROW="R";
	public static final String ELM_DATA="D";
	public static final String ELM_SERIALIZED_RESPONSE="SerializedResponse";
	public static final String ELM_ERRORCODE="errorNo";
	public static final String ELM_ERRORMESSAGE="errorMsg";
	/**
	 * The four STELM names match the four parts of a java.lang.StackTraceElement: declaring class,
	 * method, file name and line number.
	 */
	public static final String ELM_STACKTRACE="StackTrace";
	public static final String ELM_EXSTRING="ExceptionString";
	public static final String ELM_EXMSG="ExceptionMsg";
	public static final String ELM_EXCLS="ExceptionCls";
	public static final String ELM_EXOVERRIDES_TOSTRING="ExceptionOTS";
	public static final String ELM_STELM_DECL="decl";
	public static final String ELM_STELM_METH="meth";
	public static final String ELM_STELM_FILE="file";
	public static final String ELM_STELM_LINE="line";
	public static final String ELM_STELM="StackTraceElem";
	public static final String ELM_NOTIFICATIONS="notifications";
	public static final String ELM_NOTIFICATION="notification";
	/**
	 * The ARG_ names use their own prefix, apart from the ELM_ element names, although both are
	 * plain strings.
	 */
	public static final String ARG_MODULEID="moduleid";
	public static final String ARG_MESSAGETYPE="msgtype";
	public static final String ELM_SETCOOKIE="SetCookie";
	public static final String ELM_MESSAGE="message";
	public static final String ELM_MTYPE="messagetype";
	public static final String ELM_MBODY="messagebody";
	public static final String ELM_ARG="arg";

	/**
	 * Only ERRNO_OK and ERRNO_PONG sit below 200. The rest fall in hundreds-based bands (200s,
	 * 300s, 400s, 500s and 600s), with larger codes after them.
	 */
	public static final int ERRNO_OK=0;
	public static final int ERRNO_PONG=1;
	public static final int ERRNO_PARSE=200;
	public static final int ERRNO_NOTIMP=201;
	public static final int ERRNO_INVALIDARGS=202;
	public static final int ERRNO_NAMING=300;
	public static final int ERRNO_SQL=301;
	public static final int ERRNO_LOGIN_FAILED=302;
	public static final int ERRNO_DBCONNECTION_NAMING=303;
	public static final int ERRNO_DBCONNECTION_SQL=304;
	public static final int ERRNO_NO_SESSION=305;
	public static final int ERRNO_RUNTIME_EXPIRED=306;
	public static final int ERRNO_VERSION_INCOMPATABILITY=309;
	public static final int ERRNO_NON_MASTER_NODE=310;
	public static final int ERRNO_SQLTAGS_PROVIDER_MISSING=311;
	public static final int ERRNO_SQLTAGS_PROVIDER_FAULTED=312;
	public static final int ERRNO_SQLTAGS_PROVIDER_LOADING=313;
	public static final int ERRNO_SQLTAGS_PROVIDER_DISABLED=314;
	public static final int ERRNO_SQLTAGS_SEND_TAGS=315;
	public static final int ERRNO_INVOCATION_EXCEPTION=316;
	public static final int ERRNO_HISTORY_QUERY_ERROR=317;
	public static final int ERRNO_LOGIN_FAILED_LICENSING=318;
	/**
	 * The constant name is misspelled but is part of the public interface, so it is kept as is.
	 */
	public static final int ERRNO_LICENE_RESTRICTED=319;
	public static final int ERRNO_NON_ACTIVE_NODE=320;
	public static final int ERRNO_NOT_AUTHORIZED=403;
	public static final int ERRNO_SSL_REQUIRED=443;
	public static final int ERRNO_INTERNAL=500;
	public static final int ERRNO_COMM_ERROR=600;
	public static final int ERRNO_CONNECTION_MODE=601;
	public static final int ERRNO_POST_ERROR=602;
	public static final int ERRNO_TIMEOUT=603;
	/**
	 * At 9999 this code lies outside the hundreds bands and below the 50000 and 60000 bands that
	 * follow.
	 */
	public static final int ERRNO_TRIAL_EXPIRED=9999;
	
	//Harvesting errors
	public static final int ERRNO_BROWSE_ERROR=50000;
	
	//Errors for Async calls
	public static final int ERRNO_ASYNC_CALL=60000;
	/**
	 * The async failure and cancel codes count up by one from ERRNO_ASYNC_CALL at 60000.
	 */
	public static final int ERRNO_ASYNC_CALL_FAILED=60001;
	public static final int ERRNO_ASYNC_CALL_CANCELED=60002;

	/**
	 * Modes start at 1, so a zero int, such as an unset field, matches no mode.
	 */
	public static final int MODE_DISCONNECTED=1;
	public static final int MODE_READ_ONLY=2;
	public static final int MODE_FULL=3;

	/**
	 * Pattern with millisecond and zone offset parts, for example 20240101.120000000-0500.
	 */
	public static final String DATE_FORMAT_STRING = "yyyyMMdd.HHmmssSSSZ";
	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance synchronizes format and parse.
	 */
	public static final DateFormat _DATE_FORMATTER = new SimpleDateFormat(DATE_FORMAT_STRING) {
		// DateFormat.format(Date) routes through this three-argument method, so the simple call
		// also takes the formatter's own lock. Without the lock, threads sharing this one instance
		// could corrupt each other's output.
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}

		// DateFormat.parse(String) routes through this method as well and throws ParseException
		// when it returns null. Parsing and formatting share one lock, so they never overlap on
		// this instance.
		@Override
		public synchronized Date parse(String text, ParsePosition pos) {
			return super.parse(text, pos);
		}
	};


	// Sentinel values standing in for null primitives
	public static final double doubleNull = 0/0.0;
	/**
	 * Each sentinel takes the lowest value of its type, so that value itself can never be sent as
	 * real data.
	 */
	public static final int intNull = Integer.MIN_VALUE;
	/**
	 * Long.MIN_VALUE is -9223372036854775808.
	 */
	public static final long longNull = Long.MIN_VALUE;
	/**
	 * NaN never equals itself, so a null check must use isNaN instead of ==.
	 */
	public static final float floatNull = 0/0.0f;
	/**
	 * byteNull is -128 and shortNull is -32768.
	 */
	public static final byte byteNull = Byte.MIN_VALUE;
	public static final short shortNull = Short.MIN_VALUE;
	/**
	 * Character.MIN_VALUE is the char with code 0, the same value a char field holds before it is
	 * set. Such a field therefore already reads as charNull.
	 */
	public static final char charNull = Character.MIN_VALUE;
	/**
	 * False cannot be told apart from a real false value.
	 */
	public static final boolean booleanNull = false;

}
