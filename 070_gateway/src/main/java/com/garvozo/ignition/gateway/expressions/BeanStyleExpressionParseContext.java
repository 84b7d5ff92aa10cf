/*
 * Resolves a reference to a public no-argument getter of a wrapped object and reads that getter by
 * reflection each time the expression runs. A path with no matching getter yields null, so the
 * superclass passes it on to the parent context.
 */
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class BeanStyleExpressionParseContext extends AbstractMultiLevelExpressionParseContext {
    private final Object bean;

    public BeanStyleExpressionParseContext(ExpressionParseContext parent, Object obj) {
        super(parent);
        this.bean = obj;
    }

    @Override
    protected Expression tryCreateBoundExpression(String path) {
        // For the path "active", methods named "getActive" and "isActive" are both accepted.
        String getter = "get" + StringUtils.capitalize(path);
        String boolGetter = "is" + StringUtils.capitalize(path);

        // Public methods of the bean's class count, including inherited getters.
        for( Method m : bean.getClass().getMethods() ) {
            // The first name match with no parameters wins. getMethods returns methods in no set
            // order, so if both getter forms exist, either may be picked.
            String methodName = m.getName();
            if( (methodName.equals(getter) || methodName.equals(boolGetter))
                    && m.getParameterTypes().length == 0 )
                return new BeanStyleReferenceExpression(m);
        }

        return null;
    }

    private class BeanStyleReferenceExpression extends AbstractExpression {
        private final Method m;

        public BeanStyleReferenceExpression(Method m) {
            this.m = m;
        }

        @Override
        public @NonNull QualifiedValue execute() throws ExpressionException {
            try {
                // Any failure of the call, including an exception thrown by the getter, gives a
                // null value instead of an exception.
                Object o = m.invoke(bean);
                return new BasicQualifiedValue(o);
            }
            catch( Exception e ){
                return new BasicQualifiedValue(null);
            }
        }

        public Class<?> getType() {
            return m.getReturnType();
        }

        @Override
        public String getOpName() {
            return "BeanStyleReference<" + m.getName() + ">";
        }
    }
}
