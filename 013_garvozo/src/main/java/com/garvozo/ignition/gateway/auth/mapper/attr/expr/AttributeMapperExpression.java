package com.garvozo.ignition.gateway.auth.mapper.attr.expr;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.expressions.TagReferenceBinder;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Objects;

/**
 * This class enables the evaluation of Ignition {@link Expression}s in an authentication context.
 */
public class AttributeMapperExpression {
  // A single parser shared between instances
  private static final ELParserHarness PARSER = new ELParserHarness();

  // Thread-local AttributeSource to enable a single ExpressionParseContext to be used for multiple simultaneous
  // evaluation requests
  private static final ThreadLocal<AttributeSource> ATTRIBUTE_SOURCE = new ThreadLocal<>();

  private final GatewayContext gatewayContext;
  private final Expression expression;

  private AttributeMapperExpression(GatewayContext gatewayContext, Expression expression) {
    this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext cannot be null");
    this.expression = Objects.requireNonNull(expression, "expression cannot be null");
  }

  /**
   * Creates a new "attribute mapper" expression by parsing the given expression source text according to the given
   * gateway context.
   *
   * @param gatewayContext The binding gateway context
   * @param source         The source text of the expression to parse
   * @return A new "attribute mapper" expression
   * @throws Exception If an exception occurs when parsing the given expression source text
   */
  public static AttributeMapperExpression create(GatewayContext gatewayContext, String source) throws Exception {
    // The binder is built with no tag provider argument and only the gateway's expression function
    // factory, so expressions parsed here read tags through it but get no other binding source.
    TagReferenceBinder tagReferenceBinder = TagReferenceBinder.newReadBinder(
      null,
      gatewayContext.getExpressionFunctionFactory()
    );

    // The supplier reads the thread-local at evaluation time, not at parse time, so one parse
    // context serves every later call to execute on any thread.
    ExpressionParseContext parseContext = new AttributeMapperExpressionParseContext(
      tagReferenceBinder,
      tagReferenceBinder.getFunctionFactory(),
      ATTRIBUTE_SOURCE::get
    );

    Expression expression;
    // Access to the shared parser is serialized
    synchronized (PARSER) {
      // The parsed expression keeps this parse context, and with it the thread-local supplier, for
      // its whole life.
      expression = PARSER.parse(source, parseContext);
    }

    return new AttributeMapperExpression(gatewayContext, expression);
  }

  /**
   * Executes this expression using the given attribute source.
   * <p>
   * This method is synchronized, so concurrent executions of the same instance block each other.
   *
   * @param attributeSource The attribute source context to use
   * @return The value emitted by this expression
   * @throws ExpressionException If an expression exception occurs
   */
  public synchronized QualifiedValue execute(AttributeSource attributeSource) throws ExpressionException {
    try {
      // The source must be set before connect and startup so any attribute lookup during
      // evaluation sees it; a null source fails here and the finally block still runs.
      ATTRIBUTE_SOURCE.set(Objects.requireNonNull(attributeSource, "attributeSource cannot be null"));
      expression.connect(gatewayContext, null);
      expression.startup();
      return expression.execute();
    } finally {
      // Teardown runs even when execution throws, and the thread-local is cleared last so a pooled
      // thread never carries a stale attribute source into the next request.
      expression.shutdown();
      expression.disconnect();
      ATTRIBUTE_SOURCE.remove();
    }
  }
}
