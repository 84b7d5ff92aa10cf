/*
 * Expression node for a named function call. The constructor looks the function up by lowercase
 * name in the parse context's factory, stores the arguments as children, and lets the function
 * validate them. Each lifecycle call runs the base step first, then the function's own. Execution
 * hands the children to the function unevaluated.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.List;

import javax.annotation.Nonnull;

public class FunctionExpression extends AbstractExpression {

    String funcName;
    Function func;

    public FunctionExpression(ExpressionParseContext context, String funcName, List<Expression> argList) {
        this.funcName = funcName;
        // The lookup uses the lowercased name, so MyFunc and myfunc resolve to the same function.
        // funcName keeps the caller's spelling for getOpName.
        this.func = context.getFunctionFactory().getFunction(funcName.toLowerCase());
        this.children = argList.toArray(new Expression[0]);

        if (func == null)
            throw new RuntimeException("Unknown function: '" + funcName + "'");

        // Argument checks, such as a wrong count, throw here. A malformed call therefore fails
        // while the tree is built, not at execute.
        func.initArgs(children);
    }

    public FunctionExpression() { }

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
        super.connect(context, updateListener);
        func.connect(context, updateListener);
    }

    @Override
    public void disconnect() {
        super.disconnect();
        func.disconnect();
    }

    @Override
    public void shutdown() {
        super.shutdown();
        func.shutdown();
    }

    @Override
    public void startup() {
        super.startup();
        func.startup();
    }

    @Nonnull
    public QualifiedValue execute() throws ExpressionException {
        return func.execute(children);
    }

    public Class<?> getType() {
        return func.getType();
    }

    public String getOpName() {
        return funcName ;
    }

    public Function getFunc() {
        return func;
    }

    public String getFuncName() {
        return funcName;
    }

    public void setFunc(Function func) {
        this.func = func;
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }
}
