/*
 * Computes a tag's value by running a configured expression or SQL query on each evaluation and
 * storing the result as the current value. configure picks an Executor from the expression mode.
 * internalEvaluate initializes that executor lazily, and retries after a referenced tag turns up
 * missing by subscribing to that path until it appears. When an OPC writeback node is set, a good
 * result is written to it after a value change, or after a failed earlier write. getTagReferences
 * parses the text again with a context that only records bound paths.
 */
package com.garvozo.ignition.gateway.sqltags.execution.tags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.expressions.parsing.Parser;
import com.garvozo.ignition.common.expressions.parsing.StringParser;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.values.CommonQualities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.opc.BasicServerNodeId;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.exceptions.TagNotFoundException;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPathProvider;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.TagSubscriptionManager;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.ExpressionType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.expressions.SQLTagsExpressionContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagEvaluationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagUninitializeContext;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.TagExecutor;
import com.garvozo.ignition.gateway.sqltags.model.TagOPCWriteRequest;
import com.garvozo.ignition.gateway.sqltags.tags.TagReference;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <code>ExpressionTag</code> is a tag whose value is computed from a user-specified
 * expression or SQL query. It tracks the tags the expression references and can
 * optionally write its value back to an OPC item.
 */
public class ExpressionTag extends AbstractExecutableTag {
    /**
     * Set by configure from the expression mode; it stays null when the mode matches neither
     * SQL_Query nor Expression.
     */
    Executor executor;
    /**
     * The listener and badPath are set together by registerBadTag and cleared together by
     * unregisterBadTag.
     */
    TagChangeListener badPathListener = null;
    TagPath badPath = null;
    /**
     * Only non-null when both the writeback server and the item path are non-empty.
     */
    ServerNodeId writebackId;
    /**
     * The most recent writeback request, kept so that a failed write can be sent again on a later
     * evaluation.
     */
    TagOPCWriteRequest writeReq;
    /**
     * Cleared by configureExecutor on an unhandled failure and by registerBadTag; set again by the
     * bad-path listener once the missing tag resolves.
     */
    boolean tryToConfig = true;
    /**
     * Set by setValue and cleared by resetEvaluation, so it marks a change made in the current
     * evaluation pass; it drives the writeback decision.
     */
    boolean valueChanged = false;
    ExpressionType exprType;

    @Override
    public void configure(Tag def) {
        super.configure(def);

        //get our config attributes that we care about
        Integer iType = (Integer) def.getAttribute(TagProp.ExpressionType).getValue();
        // A missing type maps to None, which the switch below rejects with an exception.
        exprType = iType == null ? ExpressionType.None : ExpressionType.getTypeForValue(iType);
        String wbServer = (String) def.getAttribute(TagProp.OPCWriteBackServer).getValue();
        String wbPath = (String) def.getAttribute(TagProp.OPCWriteBackItemPath).getValue();
        if(!TypeUtilities.isNullOrEmpty(wbServer) && !TypeUtilities.isNullOrEmpty(wbPath))
            writebackId = new BasicServerNodeId(wbServer, wbPath);

        // Both executors take this same text: a query executor parses it into the SQL string, an
        // expression executor into the expression.
        String expr = TypeUtilities.toString(def.getAttribute(TagProp.Expression).getValue());
        switch (exprType) {
            case SQL_Query:
                executor = new QueryExecutor(TypeUtilities.toString(def.getAttribute(TagProp.SQLBindingDatasource).getValue()),
                        expr);
                break;
            case Expression:
                executor = new ELExecutor(expr);
                break;
            // A None mode makes configure fail with a RuntimeException instead of leaving the tag
            // half-configured.
            case None:
                //tag isn't properly configured
                throw new RuntimeException("Invalid tag instance: expression tag with 'none' expression mode.");
            // Any other mode leaves executor null, so every evaluation yields a null value with
            // EXPRESSION_EVAL_ERROR quality.
            default:
                break;
        }
    }

    public TagType getType() {
        return TagType.DB;
    }

    protected ExpressionType getExpressionType() {
        return exprType;
    }

    /**
     * Marking valueChanged here lets internalEvaluate see that the value changed and trigger an
     * OPC writeback.
     */
    protected void setValue(TagValue value) {
        super.setValue(value);
        valueChanged = true;
    }

    public void resetEvaluation() {
        super.resetEvaluation();
        valueChanged = false;
    }

    @Override
    protected synchronized void internalUninitialize(TagUninitializeContext context) {
        // During a transfer the executor and any bad-path subscription are kept alive; otherwise
        // both are torn down.
        if(!context.isTransfer()) {
            unregisterBadTag(false);
            if(executor != null)
                executor.deInitialize();
        }
    }

    /**
     * Initializes the executor. A missing referenced tag is not treated as an error: the tag
     * instead waits for that path to appear. Any other exception clears tryToConfig and is
     * rethrown to the caller.
     */
    protected void configureExecutor() throws Exception {
        try {
            executor.initialize();
        } catch(TagNotFoundException e) {
            /* If we couldn't be successfully configured, that means we had references that pointed
               to tags that didn't exist yet. We must track that, and try again when the missing
               tag shows up. */
            registerBadTag(e.getPath());
        } catch(Exception e) {
            /* Otherwise, we bailed for a reason we can't handle automagically. */
            tryToConfig = false;
            throw e;
        }
    }

    @SuppressWarnings({"AnonymousHasLock", "ThrowableResultOfMethodCallIgnored"})
    protected synchronized void registerBadTag(TagPath path) {
        badPath = path;
        tryToConfig = false;
        badPathListener = new TagChangeListener() {
            public TagProp getTagProperty() {
                return null;
            }

            public void tagChanged(TagChangeEvent e) {
                // The tag counts as present only when its value is not the TAG_NOT_FOUND_VALUE
                // instance and its quality is not NOT_FOUND.
                if(e.getTag() != null && e.getTag().getValue() != TagReference.TAG_NOT_FOUND_VALUE &&
                        e.getTag().getValue().getQuality() != DataQuality.NOT_FOUND)
                    tryToConfig = true;
            }
        };
        getExecutor().getTagManager().subscribe(path, badPathListener);
        setTagError(String.format("Unable to find referenced tag path '%s'", badPath), null);
    }

    /**
     * Drops any bad-path subscription and, if tryAgain is set, initializes again; a tag that is
     * still missing re-registers through configureExecutor, and other errors become the tag error.
     */
    protected synchronized void unregisterBadTag(boolean tryAgain) {
        if(badPath != null && badPathListener != null)
            getExecutor().getTagManager().unsubscribe(badPath, badPathListener);
        badPath = null;
        badPathListener = null;

        if(tryAgain)
            try {
                configureExecutor();
            } catch(Exception e) {
                setTagError(String.format("Error configuring tag for execution. Error:\n%s", e.getMessage()), e);
            }
    }

    @SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
    @Override
    protected synchronized void internalEvaluate() {
        // Initialization is attempted when the flag is set or no bad-path subscription is pending;
        // while a missing tag is still awaited, evaluation skips this and reports an error value.
        if(executor != null && !executor.initialized() && (tryToConfig || badPath == null || badPathListener == null))
            unregisterBadTag(true);

        if(executor != null && executor.initialized()) {
            try {
                TagValue res = executor.execute();
                // NOT_FOUND from the expression is reported as REFERENCE_NOT_FOUND on this tag.
                if(res.getQuality().equals(DataQuality.NOT_FOUND))
                    res = new BasicTagValue(res.getValue(), DataQuality.REFERENCE_NOT_FOUND, res.getTimestamp());
                setCurrentValue(res);
                //if we're writing back to the OPC, and we have value change, or we have something failed
                //  in our write request,
                if(writebackId != null && (valueChanged || (writeReq != null &&!writeReq.succeeded())) && res.getQuality()
                        .isGood()) {
                    /* a request is kept for retrying unless this write is itself a retry
                     without a value change. */
                    boolean dontTryAgain = (writeReq != null && !valueChanged);
                    writeReq = TagOPCWriteRequest.createRaw(this, writebackId, getValue().getValue());
                    getContext().writeOPCValue(writeReq);
                    if(dontTryAgain)
                        writeReq = null; //we'll try again on next change
                }
            } catch(Exception e) { 
                setTagError("Error evaluating tag: " + e.getMessage(), e);
                // Keeps the previous value but marks it with the evaluation error quality.
                setCurrentValue((new BasicTagValue(getValue().getValue(), DataQuality.EXPRESSION_EVAL_ERROR)));
            }

        } else {
            // Reached when there is no executor or it did not initialize, for example while
            // waiting on a missing tag.
            setCurrentValue((new BasicTagValue(null, DataQuality.EXPRESSION_EVAL_ERROR)));
        }
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    protected synchronized void internalWrite(AsyncWriteRequest<TagPath> value) {
        // Calls super.setValue directly, so valueChanged stays false and a client write is not
        // echoed to the OPC writeback item; the request is reported GOOD at once.
        super.setValue((value.getValue() instanceof TagValue ? (TagValue) value.getValue() : new BasicTagValue(value.getValue())));
        value.setResult(CommonQualities.GOOD);
    }

	/**
	 * List the TagPaths of all of the tags that are referenced by this Tag.
	 */
    public List<TagPath> getTagReferences() throws Exception {
        // Returns null, not an empty list, when configure chose no executor.
        return executor == null ? null : executor.getTagReferences();
    }

    /**
     * <code>Executor</code> is the base class for whatever our valueExpression will do with the tag.
     * There are some things in common between what users can do.
     */
    protected abstract class Executor {
        /**
         * A non-null expr is what initialized() reports; it holds the parsed and started
         * expression.
         */
        protected Expression expr;
        /**
         * Each executor owns its own context, and that context is handed to the expression on
         * connect.
         */
        protected STEC exprContext = new STEC();
        protected String exprStr;

        /**
         * Construct a new <code>Executor</code>
         */
        public Executor(String exprStr) {
            this.exprStr = exprStr;
        }

        public boolean initialized() {
            return expr != null;
        }

        protected abstract Parser createParser();

        public final TagValue execute() throws Exception
        {
        	return internalExecute();
        }

        protected abstract TagValue internalExecute() throws Exception;

        /**
         * Parse the expression, connect it to this tag's context and start it up.
         */
        public void initialize() throws Exception {
            try {
                // A null stored string falls back to the tag's Expression attribute.
                String exprStr = this.exprStr == null ?
                 (String) getAttribute(TagProp.Expression).getValue() : this.exprStr;
                Parser parser = createParser();
                // Paths are resolved through the parse context that the tag executor builds for
                // this tag's path.
                expr = parser.parse(exprStr, ExpressionTag.this.getExecutor().createExpressionParseContext(getTagPath()));
                // The expression must be connected to the context before startup.
                expr.connect(exprContext, null);
                expr.startup(); // got a compiled EL for a good parser...
                exprStr = null;
            } catch(Exception e) {
                // Resetting expr keeps initialized() false after any failure, including a
                // TagNotFoundException.
                expr = null; 
                throw e;
            }
        }
        
        /**
         * Parses the text again without connecting it; each bound reference is recorded by the
         * collecting context. If parsing fails, an empty list is returned even when some paths had
         * already been collected.
         */
        public List<TagPath> getTagReferences()
        {
            String exprStr = this.exprStr == null ?
                (String) getAttribute(TagProp.Expression).getValue() : this.exprStr;
            Parser p = createParser();
        
            ReferenceCollectingParseContext pc = new ReferenceCollectingParseContext(
            		getExecutor().createExpressionParseContext(getTagPath()).getFunctionFactory());

            try {
            	p.parse(exprStr, pc);
            } catch(Exception e) {
            	//we don't care ... we only want to find bound paths
            	pc = null;
            }

        	return pc == null ? new ArrayList<TagPath>() : pc.getPaths();        	
        }

        /**
         * Shut down and release the underlying expression
         */
        public void deInitialize() {
            // The null check makes repeated calls harmless, and it also covers an executor that
            // never initialized.
            if(expr != null) {
                expr.shutdown();
                expr.disconnect();
                expr = null;
            }
        }

        /**
         * Each accessor looks up the owning tag's executor at call time instead of caching it.
         * getPath returns the parent path, so relative references resolve against the folder that
         * holds this tag.
         */
        protected class STEC implements SQLTagsExpressionContext, TagPathProvider {
            TagEvaluationContext lastEvalContext;

            public TagExecutor getCurrentExecutor() {
                return ExpressionTag.this.getExecutor();
            }

            public TagSubscriptionManager getTagManager() {
                return ExpressionTag.this.getExecutor().getTagManager();
            }

            public ScriptManager getScriptManager() {
                return ExpressionTag.this.getExecutor().getScriptManager();
            }

            public XMLDeserializer createDeserializer() {
                return ExpressionTag.this.getExecutor().getGatewayContext().createDeserializer();
            }

            public Object getModule(String id) {
                return ExpressionTag.this.getExecutor().getGatewayContext().getModule(id);
            }

            public LicenseState getLicenseState(String moduleId) {
                return ExpressionTag.this.getExecutor().getGatewayContext().getLicenseState(moduleId);
            }

            public FunctionFactory getExpressionFunctionFactory() {
                return ExpressionTag.this.getExecutor().getExpressionFunctionFactory();
            }

            public TagPath getPath() {
            	return ExpressionTag.this.getTagPath().getParentPath();
            }
        }
    }

    /**
     * Wraps each expression result in a new tag value.
     */
    protected class ELExecutor extends Executor {
        public ELExecutor(String exprStr) {
            super(exprStr);
        }

        protected Parser createParser() {
            return new ELParserHarness();
        }

        public TagValue internalExecute() throws Exception {
            return new BasicTagValue(expr.execute());
        }
    }

    /**
     * The configured text is parsed as a string expression whose result is the SQL to run.
     */
    protected class QueryExecutor extends Executor {
        /**
         * When this is blank, the tag executor's default datasource is used.
         */
        private String dataSource = null;

        public QueryExecutor(String dataSource, String query) {
            super(query);
            this.dataSource = dataSource;
        }

        protected Parser createParser() {
            return new StringParser();
        }

        /**
         * Resolves the datasource name, falling back to the default. Example: with a blank name
         * and no default set, no lookup is made and the SQLException names the missing default;
         * with a name the manager rejects, it names that connection.
         */
        protected SRConnection getConnection() throws SQLException {
            SRConnection conn = null;
            String ds = dataSource;

            if (StringUtils.isBlank(ds)) {
                ds = getExecutor().getDefaultDatasource();
            }

            try {
                if (!StringUtils.isBlank(ds)) {
                    conn = getExecutor().getGatewayContext().getDatasourceManager().getConnection(ds);
                }
            } catch (IllegalArgumentException ex) {
                /* Connection may not exist if blank or provider DS and the provider DS
                                   doesn't exist either. Don't barf */                
            }

            // A null conn covers both a blank name and a lookup that threw
            // IllegalArgumentException.
            if (conn == null) {
                String msg;

                if (StringUtils.isBlank(ds)) {
                    msg = "A default database has not been set for this SQLTags provider.";
                } else {
                    msg = String.format("The database connection '%s' does not exist.", ds);
                }

                throw new SQLException(msg);
            }

            return conn;
        }

        /**
         * Close failures are swallowed so they cannot replace the query result or its exception.
         */
        protected void closeConnection(SRConnection conn) {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ignore) {
                    //ignore
                }
            }
        }

        /**
         * Runs the query produced by the expression: dataset tags get the full result, data manipulation
         * queries the update count, all others a scalar value.
         */
        public TagValue internalExecute() throws Exception {
            QualifiedValue res = expr.execute();
            // The expression's result value is turned into text to form the SQL; an exception
            // thrown here reaches internalEvaluate, which records an evaluation error.
            String query = res.getValue().toString();
            // Quality is GOOD_DATA whenever the query returns; a failure throws instead.
            BasicTagValue retVal = new BasicTagValue(null, DataQuality.GOOD_DATA);

            SRConnection conn = null;

            try {
                conn = getConnection();
                // The DataSet check comes first, so a DataSet tag runs even a data manipulation
                // query through runQuery.
                if (getDataType() == DataType.DataSet) {
                    //noinspection unchecked
                    retVal.setValue(conn.runQuery(query));
                } else if (DBUtilities.isDataManipulationQuery(query)) {
                    retVal.setValue(conn.runUpdateQuery(query));
                } else {
                    retVal.setValue(conn.runScalarQuery(query));
                }
            } finally {
                // Runs on success and on failure, so every connection obtained is closed.
                closeConnection(conn);
            }

            return retVal;
        }
    }

    /**
     * Used only during reference collection: each bound path is turned into an absolute path and
     * recorded, and no subscription is made.
     */
    protected class ReferenceCollectingParseContext implements ExpressionParseContext {
    	List<TagPath> paths = new ArrayList<TagPath>();
    	FunctionFactory ff;

        public ReferenceCollectingParseContext(FunctionFactory funcFactory) {
            ff = funcFactory;
        }

        public List<TagPath> getPaths() {
        	return paths;
        }

        public Expression createBoundExpression(String path)
                throws RuntimeException {
            try {
                // Relative paths resolve against the folder holding this tag, matching what
                // STEC.getPath supplies during real parsing.
                TagPath inPath = TagPathParser.derelativize(TagPathParser.parse(null, path), getTagPath().getParentPath());
                //track all of the paths associated with this expression!
                if(inPath != null)
                	paths.add(inPath);
            } catch(Exception e) {
                //this really shouldn't hit for de-relativized (absolute) refs
            	setTagError(String.format("Error creating bound expression on tag '%s'", getTagPath().toStringFull()), e);                
            }
            //just return a null constant -- we'll get ref'd later on
            return new ConstantExpression();
        }

        public FunctionFactory getFunctionFactory() {
            return ff;
        }
    }
}
