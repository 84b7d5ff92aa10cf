/*
 * Carries the state shared by every block handler of one query: a map where handlers keep
 * query-wide data, a logger, and a QueryController. It forwards each controller method, so the
 * context itself can be passed wherever a controller is expected.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.HashMap;

/**
 * Query-wide state shared by the block handlers, delegating controller calls.
 */
public class QueryContext extends HashMap<String, Object> implements QueryController {
	/**
	 * Every QueryController method here delegates to this instance, and logDebug and logTrace also
	 * read its query id, so it must be non-null.
	 */
	private QueryController controller;
	private LoggerEx logger;
	
	public QueryContext(QueryController controller, LoggerEx logger) {
		this.controller = controller;
		this.logger = logger;
	}
	
	public LoggerEx getLogger() {
	    return logger;
	}

    public void logInfo(String message, Object... args) {
        // Unlike logDebug and logTrace, this adds no query-id prefix and leaves the formatting to
        // the logger.
        logger.infof(message, args);
    }
    
    public void logDebug(String message, Object... args) {
        // A call with no extra arguments passes an empty array, not null, so the message still
        // goes through String.format. The result is then placed after the query-id prefix as a
        // single argument.
        logger.debugf("(id=%s) %s", controller.getQueryId(), args == null ? message : String.format(message, args));
    }
    
    public void logTrace(String message, Object... args) {
        logger.tracef("(id=%s) %s", controller.getQueryId(), args == null ? message : String.format(message, args));
    }

	/* (non-Javadoc)
	 * @see com.garvozo.ignition.gateway.sqltags.history.query.QueryController#getQueryId()
	 */
	@Override
	public String getQueryId() {
		return controller.getQueryId();
	}

	/* (non-Javadoc)
	 * @see com.garvozo.ignition.gateway.sqltags.history.query.QueryController#getBlockId(long)
	 */
	@Override
	public long getBlockId(long time) {
		return controller.getBlockId(time);
	}

	/* (non-Javadoc)
	 * @see com.garvozo.ignition.gateway.sqltags.history.query.QueryController#getBlockSize()
	 */
	@Override
	public long getBlockSize() {
		return controller.getBlockSize();
	}

	/* (non-Javadoc)
	 * @see com.garvozo.ignition.gateway.sqltags.history.query.QueryController#getQueryStart()
	 */
	@Override
	public long getQueryStart() {
		return controller.getQueryStart();
	}

	/* (non-Javadoc)
	 * @see com.garvozo.ignition.gateway.sqltags.history.query.QueryController#getQueryEnd()
	 */
	@Override
	public long getQueryEnd() {
		return controller.getQueryEnd();
	}

	/* (non-Javadoc)
	 * @see com.garvozo.ignition.gateway.sqltags.history.query.QueryController#getQueryParameters()
	 */
	@Override
	public TagHistoryQueryParams getQueryParameters() {
		return controller.getQueryParameters();
	}
}
