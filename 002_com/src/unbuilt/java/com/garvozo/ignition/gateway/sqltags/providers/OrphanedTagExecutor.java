/*
 * Tag executor that doubles as its own evaluation context, reporting the name Orphaned and
 * answering every other context query with null or false. Its only effect is forwarding value
 * changes to the listener it was built with; history storage and SQL or OPC writes are accepted
 * and discarded.
 */
package com.garvozo.ignition.gateway.sqltags.providers;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagEvaluationContext;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.TagExecutor;
import com.garvozo.ignition.gateway.sqltags.model.TagOPCWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.TagValueListener;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagPropertyValue;

import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The OrphanedTagExecutor will soak up where tag executors go to die...
 */
public class OrphanedTagExecutor implements TagExecutor,TagEvaluationContext
{
	/**
	 * Receiver of value changes; it may be null, in which case changes are dropped.
	 */
	TagValueListener listener;
	public OrphanedTagExecutor(TagValueListener tagListener)
	{
		listener = tagListener;
	}
	public String getName()
	{
		return "Orphaned";
	}
	public String getDisplayNameForPath(TagPath path)
	{
		return null;
	}
	public QualifiedPath getObjectPath()
	{
		return null;
	}
	public String getDefaultDatasource()
	{
		return null;
	}
	public Logger getTagErrorLogger()
	{
		return null;
	}
	public String getDefaultTagSource()
	{
		return null;
	}
	public GatewayContext getGatewayContext()
	{
		return null;
	}
	public TagManagerBase getTagManager()
	{
		return null;
	}
	public ScriptManager getScriptManager()
	{
		return null;
	}
	public String getOpcSubscriptionName()
	{
		return null;
	}
	public FunctionFactory getExpressionFunctionFactory()
	{
		return null;
	}
	public ExpressionParseContext createExpressionParseContext(TagPath parentPath)
	{
		return null;
	}
	public Date getLastEvaluationTime()
	{
		return null;
	}
	/**
	 * Reports that execution is not asynchronous.
	 */
	public boolean isAsyncExec()
	{
		return false;
	}
	/**
	 * Returning this means code that evaluates tags through this executor sees the null answers
	 * above as its context.
	 */
	public TagEvaluationContext getEvaluationContext()
	{
		return this;
	}
	/**
	 * Each value is delivered on its own as a one-element list, so a listener gets one callback
	 * per change rather than a batch.
	 */
	public void addValueChange(TagPropertyValue value)
	{
		if ( listener != null)
			listener.tagValuesChanged(Arrays.asList(value));
	}
	/**
	 * Historical values handed in here are not stored anywhere.
	 */
	public void storeHistoricalValue(String historicalProvider, HistoricalTagValue value)
	{
	}
	public void writeSQLTagValue(AsyncWriteRequest<TagPath> value)
	{
	}
	public void writeOPCValue(TagOPCWriteRequest value)
	{
	}
}
