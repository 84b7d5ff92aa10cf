/*
 * Binds a bare name in an expression to a public no-argument accessor of one fixed object, found
 * by reflection. tryCreateBoundExpression derives a "get" and an "is" name from the path and wraps
 * the first matching Method in a BeanStyleReferenceExpression, or returns null when none matches.
 * That expression is an inner class, so it reads the enclosing context's bean and invokes the
 * method again on every execute.
 */
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.lang.reflect.Method;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolve "bare" references to getter/is-er methods on the supplied object.
 */
public class BeanStyleExpressionParseContext extends AbstractMultiLevelExpressionParseContext {

    private final Object bean;

    public BeanStyleExpressionParseContext(ExpressionParseContext parent,
                                           Object bean) {
        super(parent);
        this.bean = bean;
    }

    @Override
    protected Expression tryCreateBoundExpression(String path) {
        // Public methods of the bean's class are searched, including inherited getters. If both
        // getX and isX exist, whichever comes first in the array wins.
        String getter = "get" + StringUtils.capitalize(path);
        // capitalize only upper-cases the first character, so "running" looks for getRunning or
        // isRunning, while "RUNNING" looks for getRUNNING and matches nothing else.
        String boolGetter = "is" + StringUtils.capitalize(path);
        for (Method m : bean.getClass().getMethods()) {
            String methodName = m.getName();
            if ((methodName.equals(getter) || methodName.equals(boolGetter)) && m.getParameterTypes().length == 0)
                return new BeanStyleReferenceExpression(m);
        }
        return null;
    }

    private class BeanStyleReferenceExpression extends AbstractExpression {

        private final Method m;

        public BeanStyleReferenceExpression(Method m) {
            this.m = m;
        }

        @Nonnull
        @Override
        public QualifiedValue execute() throws ExpressionException {
            try {
                // The getter runs on each evaluation, so the value is current at execute time and
                // is not cached when the reference is bound.
                Object o = m.invoke(bean);
                return new BasicQualifiedValue(o);
            } catch (Exception e) {
                // Any failure of the invocation, including an exception thrown inside the getter
                // itself, is turned into a null value here instead of being thrown.
                return new BasicQualifiedValue(null);
            }
        }

        public Class<?> getType() {
            // The declared return type is reported, so an isX accessor returning boolean gives the
            // primitive class boolean.
            return m.getReturnType();
        }

        @Override
        public String getOpName() {
            return "BeanStyleReference<" + m.getName() + ">";
        }
    }
}
