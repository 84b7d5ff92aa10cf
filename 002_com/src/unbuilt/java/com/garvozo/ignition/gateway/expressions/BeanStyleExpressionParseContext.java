package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

public class BeanStyleExpressionParseContext extends AbstractMultiLevelExpressionParseContext {

    private final Object bean;
    
    /**
     * This is an expression parse context that just uses java reflection to view an instance of an object as a set of "bindable paths" which are
     * all just getters defined on the provided object. So if an instance really has properties called "text" and "numberOfPoints", this parse 
     * context would allow you to generate expressions like: 
     * 
     * "something with this text: {text}"
     * 
     * and 
     * 
     * "the number of points is: {numberOfPoints}"
     * 
     * @param parent
     * @param bean
     */
    public BeanStyleExpressionParseContext(ExpressionParseContext parent, Object bean){
        super(parent);
        this.bean = bean;
    }

    @Override
    protected Expression tryCreateBoundExpression(String path) {
        // "numberOfPoints" becomes "getNumberOfPoints" or "isNumberOfPoints".
        String getter = "get" + StringUtils.capitalize(path);
        String boolGetter = "is" + StringUtils.capitalize(path);
        // Public methods of the bean's class count, including inherited getters.
        for(Method m : bean.getClass().getMethods() ) {
            String methodName = m.getName();
            if( methodName.equals(getter) || methodName.equals(boolGetter) ) {
                // Getters with parameters are skipped; the first matching no-argument method wins.
                if( m.getParameterTypes().length == 0 )
                    return new BeanStyleReferenceExpression(m);
            } // if found a method with a matching name
        } //for
        return null;
    } //tryCreateBoundExpression

    private class BeanStyleReferenceExpression extends AbstractExpression {

        private final Method m;
        
        public BeanStyleReferenceExpression(Method m) {
            this.m = m;
        }
        
        @Override
        public QualifiedValue execute() throws ExpressionException {
            try {
                Object o = m.invoke(bean);
                return new BasicQualifiedValue(o);
            } catch(Exception e) {
                // Invocation failure yields null instead of an error-quality value, so callers
                // must handle null.
                return null;
            }
        }

        public Class<?> getType() {
            // A primitive return type gives the primitive class, while execute yields the boxed
            // value.
            return m.getReturnType();
        }

        @Override
        public String getOpName() {
            return "BeanStyleReference<" + m.getName() + ">";
        }

        
    }
}
