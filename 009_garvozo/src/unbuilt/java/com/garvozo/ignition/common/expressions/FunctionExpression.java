/*
 * Calls a named function from the parse context's factory, with the argument expressions as its
 * children. The function is resolved at construction and given the arguments through initArgs, so
 * it can check their types. It then runs against the children on each execute, and its result type
 * becomes this node's type. Each lifecycle call runs the base-class step first and then the same
 * step on the function.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.BaseContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.List;

public class FunctionExpression extends AbstractExpression {
    String funcName;
    Function func;

    public FunctionExpression(ExpressionParseContext context, String funcName, List<Expression> argList) {
        this.funcName = funcName;
        // The lookup uses the lower-cased name, so function names match regardless of case, while
        // funcName keeps the spelling as written for display.
        this.func = context.getFunctionFactory().getFunction(funcName.toLowerCase());
        this.children = argList.toArray(new Expression[argList.size()]);

        if (func == null) {
            throw new RuntimeException("Unknown function: '" + funcName + "'");
        }

        try {
            func.initArgs(children);
        } catch (TypeMismatchException ex) {
            typeMismatch(ex.offendingExpr, ex.desiredType);
        }
    }

    public FunctionExpression() {
    }

    @Override
    public void connect(BaseContext context, InteractionListener updateListener) {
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
    
    public QualifiedValue execute() throws ExpressionException {
        return func.execute(children);
    }

    public Class<?> getType() {
        return func.getType();
    }

    public String getOpName() {
        return funcName;
    }

    public Function getFunc() {
        return func;
    }

    public String getFuncName() {
        return funcName;
    }

    public void setFunc(Function function) {
        this.func = function;
    }

    public void setFuncName(String string) {
        this.funcName = string;
    }
}
