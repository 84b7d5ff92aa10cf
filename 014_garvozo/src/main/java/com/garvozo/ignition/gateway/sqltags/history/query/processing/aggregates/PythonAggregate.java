/*
 * Bridges a compiled Python script function into history aggregation. The nested factory builds a
 * script from an AdHocPythonAggregate definition, compiles it through the gateway script manager
 * and wraps it in a PythonAggregate. During a query, process is called for each value and passes
 * the value, both flags and both contexts to the script. Nothing is produced until a block
 * finishes; then the script's return value becomes one or more qualified values stamped with the
 * block timestamp.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.sqltags.history.AdHocPythonAggregate;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionFactory;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import java.util.Date;

import org.apache.log4j.LogManager;
import org.python.core.Py;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyTuple;

/**
 * Interface between custom python scripts and the aggegration processing
 */
public class PythonAggregate implements AggregationFunction {

    /**
     * Shared arrays returned unchanged: INTERNAL_ERR when the script has failed in this block,
     * NOT_FOUND when no function was compiled.
     */
    private static final QualifiedValue[] INTERNAL_ERR = { new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval) };
    private static final QualifiedValue[] NOT_FOUND = { new BasicQualifiedValue(null, QualityCode.Bad_AggregateNotFound) };
    /**
     * Only this key's presence is tested. In the query context it limits logging to the first
     * failure of a query; in the block context it forces INTERNAL_ERR for the rest of that block.
     */
    private static final String KEY_HAS_ERR = "haserr";

    ScriptFunction function;

    public PythonAggregate(ScriptFunction function) {
        this.function = function;
    }

    /**
     * Every data type is accepted, so type handling is left entirely to the script.
     */
    public boolean supportsDataType(DataTypeClass dtype) {
        return true;
    }

    /**
     * The script runs on every call, even in the middle of a block, so it can keep running state
     * in blockContext. Its return value is only used when blockFinished is true.
     */
    public QualifiedValue[] process(QualifiedValue value, boolean interpolatedValue, boolean blockFinished, BlockContext blockContext, QueryContext queryContext) {

        if (function == null) {
            return NOT_FOUND;
        }

        PyObject result = Py.None;
        try {
            result = function.invoke(new PyObject[]{
                    Py.java2py(value),
                    Py.java2py(interpolatedValue),
                    Py.java2py(blockFinished),
                    Py.java2py(blockContext),
                    Py.java2py(queryContext)
            });
        } catch (Exception e) {
            if (!queryContext.containsKey(KEY_HAS_ERR)) {
                queryContext.getLogger().error("Error executing python aggregate.", e);
                queryContext.put(KEY_HAS_ERR, Boolean.TRUE);
            }
            blockContext.put(KEY_HAS_ERR, Boolean.TRUE); //keep track an err state
        }

        // This check runs after every call. Once one value in a block fails, each later call for
        // that block returns INTERNAL_ERR instead of null, whether or not the block is finished.
        if (blockContext.containsKey(KEY_HAS_ERR)) {
            return INTERNAL_ERR;
        }

        //if this is a block boundary, we are finished. If not, we just return null
        //everything else is handled in the python side
        if (blockFinished) {
            QualifiedValue[] ret = null;
            Date ts = blockContext.getBlockTimestamp();
            // A Python list gives one output per element. For example, [1, None] gives a Good
            // value 1 and a null Bad_Stale value, both at the block timestamp. Any other result
            // gives exactly one output.
            if (result instanceof PyList) {
                PyList resList = (PyList) result;
                ret = new QualifiedValue[resList.__len__()];
                for (int i = 0; i < ret.length; i++) {
                    ret[i] = interperateResult(resList.__getitem__(i), ts);
                }
            } else {
                ret = new QualifiedValue[]{interperateResult(result, ts)};
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * None becomes a null value with Bad_Stale quality. A tuple takes its value from item 0 and
     * its quality from item 1, which is turned into an integer and mapped through DataQuality. Any
     * other object becomes the value with Good quality.
     */
    protected QualifiedValue interperateResult(PyObject obj, Date ts) {
        if (obj == null || Py.None.equals(obj)) {
            //from python, this is ok - just send a null value with stale quality
            return new BasicQualifiedValue(null, QualityCode.Bad_Stale, ts);
        }
        PyObject val = null;
        QualityCode q = QualityCode.Good;
        if (obj instanceof PyTuple) {
            PyTuple tup = (PyTuple) obj;
            val = tup.__getitem__(0);
            q = DataQuality.getQualityFor(TypeUtilities.toInteger(tup.get(1))).getQualityCode();
        } else {
            val = obj;
        }
        // An object that is already a QualifiedValue is returned unchanged, so its own quality and
        // timestamp override the tuple quality and ts.
        Object objVal = (val == null || Py.None.equals(val)) ? null : val.__tojava__(Object.class);
        //users can add their own qualified values
        return (objVal instanceof QualifiedValue) ? (QualifiedValue) objVal : new BasicQualifiedValue(objVal, q, ts);
    }

    //compiles custom aggregates
    public static class PythonAggregateFactory implements AggregationFunctionFactory {

        protected ScriptManager sm() {
            return IgnitionGateway.get().getScriptManager();
        }

        /**
         * Creates a function for the agegate. Compiles the function.
         */
        public AggregationFunction create(Aggregate aggregate) {
            // Only AdHocPythonAggregate is handled; null or any other type reaches the
            // IllegalArgumentException below.
            if (aggregate != null && aggregate instanceof AdHocPythonAggregate) {
                AdHocPythonAggregate aggDef = (AdHocPythonAggregate) aggregate;
                String script = null;
                //see if this should invoke a function in the library, or is solely wrapping some adhoc logic
                if (aggDef.isLibraryReference()) {
                    // A library reference is wrapped in a generated pyaggimpl that forwards the
                    // five arguments in the same order. For example, function lib.avg gives "def
                    // pyaggimpl(qval, ...):\n\treturn lib.avg(qval, ...)".
                    script = String.format("" +
                            "def pyaggimpl(%s):\n" +
                            "\treturn %s(%s)",
                            "qval, interpolated, finished, blockContext, queryContext",
                            aggDef.getFunction(),
                            "qval, interpolated, finished, blockContext, queryContext");
                } else {
                    //just use the function as is - it better be keyed to pyaggimpl
                    script = aggDef.getFunction();
                }

                //now compile the function
                ScriptFunction func = null;
                // A compile failure is logged and create returns null instead of throwing, so
                // callers must handle a null function.
                try {
                    func = sm().compileFunction(script);
                } catch (Exception e) {
                    LogManager.getLogger(PythonAggregate.class).error("Error compiling custom python aggregate.", e);
                }
                return func == null ? null : new PythonAggregate(func);
            }
            throw new IllegalArgumentException(
                    String.format("Expected 'AdHocPythonAggregate', got '%s'", aggregate == null ? "null" : aggregate.getClass().getSimpleName()));
        }
    }//end factory class

}
