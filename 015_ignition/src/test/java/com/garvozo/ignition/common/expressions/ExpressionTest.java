/*
 * Tests the expression language: parsing and evaluating function calls, NaN handling in stdDev,
 * quality carried through from a bound reference, error positions, format output and the simple
 * arithmetic parser.
 */
package com.garvozo.ignition.common.expressions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.expressions.parsing.SimpleExpressionParser;
import com.garvozo.ignition.common.model.values.QualityCode;
import org.junit.jupiter.api.Test;

class ExpressionTest {

    /** The binder an expression tag gives the parser: bound paths read 4 here, functions are the built-in ones. */
    private final ExpressionParseContext context = new ExpressionParseContext() {
        @Override
        public Expression createBoundExpression(String tagPath) {
            return new ConstantExpression(4L);
        }

        @Override
        public FunctionFactory getFunctionFactory() {
            return DefaultFunctionFactory.getSharedInstance();
        }
    };

    @Test
    void parsesAndEvaluatesFunctionCalls() throws Exception {
        // Every bound path reads 4, so 4 * 2 + 1 = 9 > 8 and the true branch runs; 10 % 4 = 2 then
        // gives "over 2".
        Expression e = new ELParserHarness().parse(
            "if({[default]Tank/Level} * 2 + 1 > 8, concat('over ', toStr(10 % 4)), 'under')", context);
        assertEquals("over 2", e.execute().getValue());
    }

    @Test
    void stdDevSkipsNaNLikeMean() throws Exception {
        // sqrt(-1) is NaN. The result is 1.0 only if that NaN is dropped: the two remaining values
        // have mean 3 and deviations ±1, (1 + 1) / 2 = 1, and the square root of 1 is 1.
        Expression e = new ELParserHarness().parse("stdDev(2, 4, sqrt(-1))", context);
        assertEquals(1.0, e.execute().getValue());
    }

    @Test
    void unresolvableReferenceKeepsItsErrorQuality() throws Exception {
        // the gateway's binder answers a reference it cannot resolve with a null of configuration-error quality
        ExpressionParseContext badReference = new ExpressionParseContext() {
            @Override
            public Expression createBoundExpression(String tagPath) {
                return new ConstantExpression(null, QualityCode.Error_Configuration);
            }

            @Override
            public FunctionFactory getFunctionFactory() {
                return DefaultFunctionFactory.getSharedInstance();
            }
        };
        Expression e = new ELParserHarness().parse("{[default]Tank/Levl}", badReference);
        // The result carries the binder's configuration-error quality through the parse unchanged.
        assertEquals(QualityCode.Error_Configuration, e.execute().getQuality());
    }

    @Test
    void malformedExpressionReportsPosition() {
        Exception e = assertThrows(Exception.class, () -> new ELParserHarness().parse("1 +\n  * 2", context));
        // The '*' comes on the second line after two spaces, so both the line and character counts
        // are 1-based.
        assertTrue(e.getMessage().contains("Line 2, Char 3"), e.getMessage());
    }

    @Test
    void formatFollowsTheValueType() throws Exception {
        ConstantExpression inner = new ConstantExpression(3L);
        FormattedExpression e = new FormattedExpression(inner, "000");
        // The numeric 3 formatted with the pattern "000" is padded to three digits.
        assertEquals("003", e.execute().getValue());
        inner.setValue("n/a");
        // Once the inner value becomes a string, that same string comes back unformatted.
        assertEquals("n/a", e.execute().getValue());
    }

    @Test
    void unfinishedGroupIsAParseError() {
        SimpleExpressionParser parser = new SimpleExpressionParser(ArithmeticExpression.StringTypeAffinity.FORCE_NUMERIC);
        // A group that is opened and never closed, parsed with a null context, must raise
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> parser.parse("2 * (", null));
    }

    @Test
    void spacedNegativeOperandParses() throws Exception {
        SimpleExpressionParser parser = new SimpleExpressionParser(ArithmeticExpression.StringTypeAffinity.FORCE_NUMERIC);
        // A space between the operator and the minus sign still reads -3 as a negative operand, so
        // 2 * -3 = -6.
        assertEquals(-6L, ((Number) parser.parse("2 * -3", null).execute().getValue()).longValue());
    }
}
