/*
 * Registers the built-in functions of an expression language, each under a name and a display
 * category, by calling the parent factory's addFunction from the constructor through a set of add*
 * methods. Each function class checks argument count and static argument types when an expression
 * is parsed (initArgs, or validateNumArgs and validateArgType), reports its result class through
 * getType, and evaluates its argument expressions inside execute only as far as it needs them.
 * Results are QualifiedValue objects whose quality is usually the worst quality among the
 * arguments actually evaluated, combined with DataQuality.worstOf. Several functions record a type
 * seen during validation in an instance field and later return it from getType, so an instance
 * holds state tied to one parsed call. The dateDiff, dateExtract and dateArithmetic functions
 * share one unit table, and the aggregate functions share static calculation and column tables.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.expressions.functions.AbstractPollingFunction;
import com.garvozo.ignition.common.expressions.functions.BaseFunction;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.expressions.functions.ScriptFunction;
import com.garvozo.ignition.common.expressions.functions.TagFunction;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.border.Border;

import org.apache.log4j.Logger;

public class DefaultFunctionFactory extends AbstractFunctionFactory {

	/**
	 * Returned by the single-argument math functions and getBit when a numeric argument evaluates
	 * to null; its null value and EXPRESSION_EVAL_ERROR quality replace the argument's own
	 * quality, and every such call returns this same object.
	 */
	private static final QualifiedValue NULL_ARGUMENT_RETURN =
			new BasicQualifiedValue(null, DataQuality.EXPRESSION_EVAL_ERROR);

	/**
	 * Return a shared FunctionFactory instance.
	 */
	@Deprecated
	public synchronized static FunctionFactory getSharedInstance() {
		// The method is synchronized on the class, so concurrent first callers cannot build two
		// factories; the first call pays for registering every default function.
		if (_instance == null)
			_instance = new DefaultFunctionFactory();
		return _instance;
	}

	/**
	 * Holds the factory created by getSharedInstance; it stays null until that method is first
	 * called and nothing in this class resets it.
	 */
	private static FunctionFactory _instance;

	/**
	 * Protected constructor.
	 */
	protected DefaultFunctionFactory() {
		// The constructor then calls addDefaultFunctions, which is protected and overridable, so a
		// subclass override runs before the subclass's own field initializers and must not rely on
		// them.
		super(null);
		addDefaultFunctions();
	}

	/**
	 * Add all of the default functions.
	 */
	protected void addDefaultFunctions() {
		// No function name is registered by more than one of these methods, so this order only
		// fixes the sequence in which the categories are filled.
		addMathFunctions();
		addStringFunctions();
		addColorFunctions();
		addLogicFunctions();
		addDateFunctions();
		addCastFunctions();
		addAggregateFunctions();
		addAdvancedFunctions();
	}

	/**
	 * Add advanced expression functions.
	 */
	protected void addAdvancedFunctions() {
		// Every registration creates a new function object, so no two names share one instance,
		// even where two names are aliases for the same behavior.
		String category = "Advanced";
		addFunction("tag", category, new TagFunction());
		addFunction("runScript", category, new ScriptFunction());
		addFunction("forceQuality", category, new ForceQualityFunction());
		addFunction("sortDataset", category, new SortDatasetFunction());
	}

	/**
	 * Add casting functions.
	 */
	protected void addCastFunctions() {
		String category = "Type Casting";

		// The constructor argument is the key CastFunction looks up in its nameToTypes table, not
		// the registered name, which is why the alias toStr passes toString and toInteger passes
		// toInt; a key missing from that table makes getType throw.
		addFunction("toString", category, new CastFunction("toString"));
		addFunction("toStr", category, new CastFunction("toString"));
		addFunction("toInt", category, new CastFunction("toInt"));
		addFunction("toInteger", category, new CastFunction("toInt"));
		addFunction("toLong", category, new CastFunction("toLong"));
		addFunction("toBoolean", category, new CastFunction("toBoolean"));
		addFunction("toFloat", category, new CastFunction("toFloat"));
		addFunction("toDouble", category, new CastFunction("toDouble"));
		addFunction("toColor", category, new CastFunction("toColor"));
		addFunction("toDate", category, new CastFunction("toDate"));
		addFunction("toBorder", category, new CastFunction("toBorder"));
		addFunction("toFont", category, new CastFunction("toFont"));
		addFunction("toDataSet", category, new CastFunction("toDataSet"));
	}

	/**
	 * Add date functions.
	 */
	protected void addDateFunctions() {
		String category = "Date and Time";
		addFunction("dateFormat", category, new DateFormatFunction());
		addFunction("dateExtract", category, new DateExtractFunction());
		addFunction("dateArithmetic", category, new DateArithmeticFunction());
		addFunction("dateDiff", category, new DateDiffFunction());
		addFunction("timeBetween", category, new TimeBetweenFunction());
		addFunction("now", category, new NowFunction());
	}

	/**
	 * Add logic functions.
	 */
	protected void addLogicFunctions() {
		String category = "Logic";
		addFunction("if", category, new IfFunction());
		addFunction("switch", category, new SwitchFunction());
		addFunction("try", category, new TryFunction());
		addFunction("binEnum", category, new BinaryEnumFunction());
		addFunction("binEnc", category, new BinaryEncFunction());
		addFunction("lookup", category, new LookupFunction());
		addFunction("coalesce", category, new CoalesceFunction());
		addFunction("getBit", category, new GetBitFunction());
		addFunction("isNull", category, new IsNullFunction());
	}

	/**
	 * Add color functions
	 */
	protected void addColorFunctions() {
		String category = "Colors";
		addFunction("gradient", category, new GradientFunction());
		addFunction("color", category, new CreateColorFunction());
		// The mode constant selects Color.brighter or Color.darker inside ColorChanger.execute and
		// also picks the display name used in its error messages.
		addFunction("brighter", category, new ColorChanger(ColorChanger.BRIGHTER));
		addFunction("darker", category, new ColorChanger(ColorChanger.DARKER));
	}

	/**
	 * Add string functions.
	 */
	protected void addStringFunctions() {
		String category = "Strings";
		addFunction("concat", category, new ConcatFunction());
		addFunction("len", category, new LengthFunction());
		addFunction("substring", category, new SubstringFunction());
		// The string given here is compared with "left" when the function is evaluated; any other
		// value, "right" included, takes the right-hand branch.
		addFunction("left", category, new LeftOrRightFunction("left"));
		addFunction("right", category, new LeftOrRightFunction("right"));
		addFunction("replace", category, new ReplaceFunction());
		addFunction("repeat", category, new RepeatFunction());
		addFunction("numberFormat", category, new NumberFormatFunction());
		addFunction("stringFormat", category, new StringFormatFunction());
		addFunction("split", category, new SplitStringFunction());
		// true selects toUpperCase and false selects toLowerCase; both are the no-argument String
		// methods, so the default locale decides the mapping.
		addFunction("upper", category, new StringCaseFunction(true));
		addFunction("lower", category, new StringCaseFunction(false));
		addFunction("trim", category, new StringTrimFunction());
		// false searches with indexOf from the start and true with lastIndexOf from the end; the
		// flag also chooses the function name shown in the argument-count error.
		addFunction("indexOf", category, new IndexOfFunction(false));
		addFunction("lastIndexOf", category, new IndexOfFunction(true));
		addFunction("escapeXML", category, new EscapeXML());
		addFunction("escapeSQL", category, new EscapeSQL());
	}


	/**
	 * Add aggregate functions.
	 */
	protected void addAggregateFunctions() {
		String category = "Aggregates";
		// Each constructor argument is looked up case-sensitively in DataSetAggregateFunction's
		// calculations table during execute, so a new name added here needs a matching entry
		// there, or execute fails with a NullPointerException when fetching the calculation.
		addFunction("mean", category, new DataSetAggregateFunction("mean"));
		addFunction("sum", category, new DataSetAggregateFunction("sum"));
		addFunction("stdDev", category, new DataSetAggregateFunction("stdDev"));
		addFunction("median", category, new DataSetAggregateFunction("median"));
		addFunction("max", category, new DataSetAggregateFunction("max"));
		addFunction("min", category, new DataSetAggregateFunction("min"));
		addFunction("groupConcat", category, new AggregateConcatFunction());
		// DataSetDateAggregateFunction compares its name with minDate ignoring case and treats
		// every other name as a maximum, which is how maxDate selects the maximum branch.
		addFunction("maxDate", category, new DataSetDateAggregateFunction("maxDate"));
		addFunction("minDate", category, new DataSetDateAggregateFunction("minDate"));
	}

	/**
	 * Add math functions.
	 */
	protected void addMathFunctions() {
		String category = "Math";
		// These lower-case strings are both the registered names and, after todegrees and
		// toradians are mapped to camel case in execute, the Math method names looked up by
		// reflection; each must match a static Math method that takes a single double.
		String[] funcs = {
			"cos",
			"sin",
			"abs",
			"acos",
			"asin",
			"tan",
			"atan",
			"ceil",
			"floor",
			"exp",
			"log",
			"log10",
			"sqrt",
			"todegrees",
			"toradians"
		};

		// An IllegalArgumentException thrown while registering any of these names ends the loop
		// early, leaving the names after it unregistered, while round and pow below are still
		// added.
		try {
			for (int i = 0; i < funcs.length; i++)
				addFunction(funcs[i], category, new SingleArgMathFunction(funcs[i]));
		}
		catch (IllegalArgumentException ignored) {
		}

		// round and pow accept two arguments, so they have their own classes instead of the
		// reflective single-argument wrapper.
		addFunction("round", category, new RoundFunction());
		addFunction("pow", category, new PowerFunction());
	}

	/**
	 * SingleArgMathFunction
	 */
	public static class SingleArgMathFunction extends BaseFunction {

		/**
		 * Used unchanged as the function name in error messages and, after the two camel-case
		 * mappings in execute, as the reflective lookup key into Math.
		 */
		String name; // The expression function name

		/**
		 * Leaves name null; setName must be called before execute or getType, since both call
		 * equals on the name and would throw a NullPointerException.
		 */
		public SingleArgMathFunction() {
		}

		public SingleArgMathFunction(String name) {
			this.name = name;
		}

		public String getArgDocString() {
			return "number";
		}

		/**
		 * Evaluates the single argument, converts it to a Double and calls the Math method of the
		 * same name by reflection, carrying the argument's quality into the result. For cos with
		 * an Integer 0, the value becomes 0.0, Math.cos returns 1.0, and the result is 1.0 with
		 * the argument's quality. A null value returns NULL_ARGUMENT_RETURN; a value that is not a
		 * Number fails the cast with a ClassCastException.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv = args[0].execute();
			Object obj = qv.getValue();
			Double arg;
			if (obj instanceof Double)
				arg = (Double)obj;
			else if (obj == null)
				return NULL_ARGUMENT_RETURN;
			else
				arg = new Double(((Number)obj).doubleValue());

			// Math spells these two with capital letters while the registered names are all lower
			// case, so they are mapped here before the reflective lookup.
			String realName = name;
			if (realName.equals("todegrees"))
				realName = "toDegrees";
			else if (realName.equals("toradians"))
				realName = "toRadians";

			try {
				// The method is looked up again on every evaluation; any failure, an unknown name
				// included, is wrapped in a RuntimeException rather than an ExpressionException.
				Method m = Math.class.getDeclaredMethod(realName, dArgType);
				// The receiver is null because Math's methods are static; the double result comes
				// back boxed as a Double.
				return new BasicQualifiedValue(m.invoke(null, new Object[]{arg}), qv.getQuality());
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Naming double.class as the only parameter type selects the double overload, which
		 * matters for abs, since Math also declares int, long and float versions of it.
		 */
		private static final Class<?>[] dArgType = new Class<?>[]{double.class};

		/**
		 * Runs at parse time on static types: exactly one argument, and its type must pass
		 * TypeUtilities.isProperNumber, otherwise a TypeMismatchException naming Number.
		 */
		public void initArgs(Expression[] args) {
			if (args.length != 1)
				throw new RuntimeException("Function '" + name + "(number)' takes exactly 1 argument.");
			else if (!TypeUtilities.isProperNumber(args[0].getType()))
				throw new TypeMismatchException(args[0], Number.class);
		}

		/**
		 * Only a name equal to round reports Long; every name registered by addMathFunctions
		 * reports Double, matching the boxed result of the double overloads.
		 */
		public Class<?> getType() {
			if (name.equals("round"))
				return Long.class;
			else
				return Double.class;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * ConcatFunction
	 */
	public static class ConcatFunction extends BaseFunction {

		public String getArgDocString() {
			return "string1, string2, ...";
		}

		/**
		 * Evaluates every argument in order, appends TypeUtilities.toString of each value and
		 * lowers the quality to the worst seen. With no arguments the loop is skipped and the
		 * result is an empty string with GOOD_DATA quality; with "ab" and "cd" it is "abcd".
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			StringBuffer sb = new StringBuffer();
			Quality quality = DataQuality.GOOD_DATA;
			for (int i = 0; i < args.length; i++) {
				QualifiedValue qv = args[i].execute();
				sb.append(TypeUtilities.toString(qv.getValue()));
				quality = DataQuality.worstOf(quality, qv.getQuality());
			}
			return new BasicQualifiedValue(sb.toString(), quality);
		}

		/**
		 * No count or type checks are made, so concat accepts zero or more arguments of any type.
		 */
		public void initArgs(Expression[] args) {
			// Allow anything for arguments
		}

		public Class<?> getType() {
			return String.class;
		}
	}

	/**
	 * SplitStringFunction
	 */
	public static class SplitStringFunction extends BaseFunction {

		/**
		 * Splits the first argument's text using the second argument as a regular expression and
		 * returns the pieces as a dataset with one column named parts of type String.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			List<String> names = new ArrayList<String>(1);
			names.add("parts");
			List<Class<?>> types = new ArrayList<Class<?>>(1);
			types.add(String.class);

			QualifiedValue qv1 = args[0].execute();
			QualifiedValue qv2 = args[1].execute();
			Quality quality = DataQuality.worstOf(qv1.getQuality(), qv2.getQuality());
			// Both values are converted with toString directly, so a null string or pattern fails
			// here with a NullPointerException; because the pattern is a regular expression, a
			// literal dot has to be escaped, as "." alone matches every character.
			String s = qv1.getValue().toString();
			String regex = qv2.getValue().toString();
			// A limit of 0, the default, drops trailing empty pieces, a negative limit keeps them
			// all and a positive one caps the number of pieces, as String.split defines. For
			// "a,b,," split on "," the result is a and b, while a limit of -1 gives a, b and two
			// empty strings.
			int limit = 0;
			if (args.length == 3) {
				QualifiedValue qv3 =args[2].execute();
				// The limit is cast to Number and truncated by intValue, so 2.9 acts as 2; a null
				// limit fails with a NullPointerException.
				limit = ((Number)qv3.getValue()).intValue();
				quality = DataQuality.worstOf(quality, qv3.getQuality());
			}
			String[] parts = s.split(regex, limit);
			// The array is indexed [0][i], the same shape the aggregate functions below build when
			// they wrap loose arguments as a single-column dataset with one entry per row.
			Object[][] data = new Object[1][parts.length];
			for (int i = 0; i < parts.length; i++)
				data[0][i] = parts[i];
			return new BasicQualifiedValue(new BasicDataset(names, types, data), quality);
		}


		/**
		 * The first two arguments must have a static type exactly equal to String, so an
		 * expression typed as Object is rejected even if it yields a string when run.
		 */
		public void initArgs(Expression[] args) {
			if (args.length != 2 && args.length != 3)
				throw new RuntimeException("Function split(string, regex, [limit]) takes 2-3 arguments.");
			else if (args[0].getType() != String.class)
				throw new RuntimeException("First argument to 'split' must be a string.");
			else if (args[1].getType() != String.class)
				throw new RuntimeException("Second argument to 'split' must be a string.");
			else if (args.length == 3 && !TypeUtilities.isProperNumber(args[2].getType()))
				throw new RuntimeException("The third argument to 'split' must be a number.");
		}

		public String getArgDocString() {
			return "string, regex, [limit]";
		}

		public Class<?> getType() {
			return Dataset.class;
		}
	}

	/**
	 * GetBitFunction.
	 */
	public static class GetBitFunction extends AbstractFunction {

		public static final String FUNC_NAME = "getBit";

		protected String getFunctionDisplayName() {
			return FUNC_NAME;
		}

		/**
		 * Both arguments, the number and the bit position, must pass TypeUtilities.isProperNumber
		 * at parse time.
		 */
		protected boolean validateArgType(int argNum, Class<?> type) {
			return TypeUtilities.isProperNumber(type);
		}

		protected boolean validateNumArgs(int num) {
			return num == 2;
		}

		/**
		 * Shifts the value right by the position with an unsigned shift and tests the lowest bit,
		 * since Long.lowestOneBit(1) is 1. For 6 (binary 110) at position 1 the shift gives 3 and
		 * the result is 1, while position 0 gives 0. Java uses only the low six bits of a long
		 * shift distance, so position 64 reads the same bit as position 0, and a negative number
		 * reads 1 at position 63.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			QualifiedValue qv2 = args[1].execute();
			Quality quality = DataQuality.worstOf(qv1.getQuality(), qv2.getQuality());
			Number val = (Number)qv1.getValue();
			Number pos = (Number)qv2.getValue();


			// Quality has already been computed, but a null value or position discards it and
			// returns the shared error result instead.
			if (val == null)
				return NULL_ARGUMENT_RETURN;

			if (pos == null)
				return NULL_ARGUMENT_RETURN;

			long l = val.longValue();
			int p = pos.intValue();

			l = l >>> p;
			return new BasicQualifiedValue((l & Long.lowestOneBit(1)) == Long.lowestOneBit(1) ? 1 : 0, quality);
		}

		public String getArgDocString() {
			return "number, position";
		}

		public Class<?> getType() {
			return Integer.class;
		}
	}

	/**
	 * IsNullFunction.
	 */
	public static class IsNullFunction extends AbstractFunction {
		public static final String FUNCTION_NAME = "isNull";

		protected String getFunctionDisplayName() {
			return FUNCTION_NAME;
		}

		/**
		 * Only the argument's value is examined; the result is built with the one-argument
		 * BasicQualifiedValue constructor, so the argument's quality is not carried into it.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue val = args[0].execute();
			return new BasicQualifiedValue(new Boolean(val.getValue() == null));
		}

		public String getArgDocString() {
			return "value";
		}

		public Class<?> getType() {
			return Boolean.class;
		}

		/**
		 * Exactly one argument is accepted.
		 */
		protected boolean validateNumArgs(int num) {
			return num == 1;
		}
	}

	/**
	 * RepeatFunction
	 */
	public static class RepeatFunction extends BaseFunction {

		/**
		 * Appends the first value's text count times. The count is truncated by intValue and
		 * clamped at zero, so repeat("ab", 3) gives "ababab" while a count of -1 or 0.5 gives an
		 * empty string. A null string fails with a NullPointerException at toString.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			QualifiedValue qv2 = args[1].execute();
			Quality quality = DataQuality.worstOf(qv1.getQuality(), qv2.getQuality());
			String s = qv1.getValue().toString();
			int repeat = ((Number)qv2.getValue()).intValue();

			if (repeat < 0)
				repeat = 0;

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < repeat; i++)
				sb.append(s);

			return new BasicQualifiedValue(sb.toString(), quality);
		}

		/**
		 * Only the count is type-checked; the first argument may be of any type because execute
		 * converts it with toString.
		 */
		public void initArgs(Expression[] args) {
			if (args.length == 2) {
				if (!TypeUtilities.isProperNumber(args[1].getType()))
					throw new RuntimeException("The second argument to 'repeat' must be a number.");
			}
			else
				throw new RuntimeException("Function repeat(string, count) takes 2 arguments.");
		}

		public Class<?> getType() {
			return String.class;
		}

		public String getArgDocString() {
			return "string, count";
		}
	}

	/**
	 * Function for locating a substring within a first string (case-sensitive).
	 * Can search forwards or backwards based on a flag.
	 */
	public static class IndexOfFunction extends BaseFunction {
		/**
		 * Set by the factory: true for lastIndexOf, false for indexOf; setReverse changes both the
		 * search direction and the name shown in the count error.
		 */
		boolean reverse = false;

		public IndexOfFunction(boolean reverse) {
			this.reverse = reverse;
		}

		public IndexOfFunction() {
			this(false);
		}

		/**
		 * Searches the first value's text for the second value's text, case-sensitively, and
		 * returns the Java index, or -1 when absent. For "banana" and "an" indexOf gives 1 and
		 * lastIndexOf gives 3; an empty substring gives 0 forward and the string's length in
		 * reverse. Null values fail at toString with a NullPointerException.
		 */
		public QualifiedValue execute(Expression[] args)
				throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			QualifiedValue qv2 = args[1].execute();

			Quality quality =
					DataQuality.worstOf(qv1.getQuality(), qv2.getQuality());
			String target = qv1.getValue().toString();
			String val = qv2.getValue().toString();

			int ret;
			if (reverse) {
				ret = target.lastIndexOf(val);
			} else {
				ret = target.indexOf(val);
			}
			return new BasicQualifiedValue(ret, quality);
		}

		/**
		 * Only the count is checked; argument types are free because both values are converted
		 * with toString.
		 */
		public void initArgs(Expression[] args) {
			if (args.length != 2) {
				throw new RuntimeException(
						"Function " + (reverse ? "lastIndexOf" : "indexOf") +
								"(string, string) takes 2 arguments.");
			}
		}

		public Class<?> getType() {
			return Integer.class;
		}

		public String getArgDocString() {
			return "string, substring";
		}

		public boolean isReverse() {
			return reverse;
		}

		public void setReverse(boolean reverse) {
			this.reverse = reverse;
		}
	}

	/**
	 * StringTrimFunction
	 */
	public static class StringTrimFunction extends BaseFunction {

		/**
		 * A null value passes through as null with its quality; otherwise String.trim removes
		 * leading and trailing characters at or below the space character.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			String s = null;
			if (qv1.getValue() != null)
				s = qv1.getValue().toString().trim();
			return new BasicQualifiedValue(s, qv1.getQuality());
		}

		public void initArgs(Expression[] args) {
			if (args.length != 1)
				throw new RuntimeException("Function trim(string) takes 1 argument.");
		}

		public String getArgDocString() {
			return "string";
		}

		public Class<?> getType() {
			return String.class;
		}
	}

	/**
	 * EscapeSQL function
	 */
	public static class EscapeSQL extends BaseFunction {
		/**
		 * Returns an empty string for a null value, otherwise doubles each single quote and then
		 * each backslash, so it's becomes it''s and a\b becomes a\\b. The two replacements do not
		 * interact, since the first inserts no backslashes. The argument's quality is kept.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			String s;
			Object obj = qv1.getValue();
			if (obj == null) {
				s = "";
			} else {
				s = obj.toString();
				s = s.replace("'", "''");
				s = s.replace("\\", "\\\\");
			}
			return new BasicQualifiedValue(s, qv1.getQuality());
		}

		public void initArgs(Expression[] args) {
			if (args.length != 1)
				throw new RuntimeException("Function escapeSQL(string) takes 1 argument.");
		}

		public String getArgDocString() {
			return "string";
		}

		public Class<?> getType() {
			return String.class;
		}

	}

	/**
	 * EscapeXML function
	 */
	public static class EscapeXML extends BaseFunction {

		/**
		 * A null value becomes an empty string; otherwise the text is passed to
		 * XMLUtil.quoteCharacters, and the argument's quality is kept either way.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			String s;
			Object obj = qv1.getValue();
			if (obj == null) {
				s = "";
			} else {
				s = obj.toString();
				s = XMLUtil.quoteCharacters(s);
			}
			return new BasicQualifiedValue(s, qv1.getQuality());
		}

		public void initArgs(Expression[] args) {
			if (args.length != 1)
				throw new RuntimeException("Function escapeXML(string) takes 1 argument.");
		}

		public String getArgDocString() {
			return "string";
		}

		public Class<?> getType() {
			return String.class;
		}
	}

	/**
	 * StringCaseFunction converts a string to all upper or lower case.
	 */
	public static class StringCaseFunction extends BaseFunction {

		/**
		 * Defaults to false, so an instance built with the no-argument constructor lowercases
		 * until setUpper is called.
		 */
		boolean upper = false;

		public StringCaseFunction(boolean upper) {
			this.upper = upper;
		}

		public StringCaseFunction() {
		}

		/**
		 * Converts the argument's text with the no-argument toUpperCase or toLowerCase, which use
		 * the default locale; a null value fails at toString with a NullPointerException, and the
		 * argument's quality is kept.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			String s = qv1.getValue().toString();

			if (upper)
				s = s.toUpperCase();
			else
				s = s.toLowerCase();

			return new BasicQualifiedValue(s, qv1.getQuality());
		}

		public void initArgs(Expression[] args) {
			if (args.length != 1)
				throw new RuntimeException("Function " + (upper ? "upper(string)" : "lower(string)") +
						" takes 1 argument.");
		}

		public String getArgDocString() {
			return "string";
		}

		public Class<?> getType() {
			return String.class;
		}

		public boolean isUpper() {
			return upper;
		}

		public void setUpper(boolean upper) {
			this.upper = upper;
		}
	}


	/**
	 * Function implementation to replace all occurrences of a substring.
	 */
	public static class ReplaceFunction extends AbstractFunction {
		/**
		 * Converts all three values with TypeUtilities.toString and calls String.replace, which
		 * swaps every literal occurrence without regular expressions. For "a.b.c" with "." and "-"
		 * the result is "a-b-c"; an empty search string inserts the replacement around every
		 * character, so "ab" with "" and "-" gives "-a-b-". Quality is the worst of the three
		 * arguments.
		 */
		public QualifiedValue execute(Expression[] args)
				throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			QualifiedValue qv2 = args[1].execute();
			QualifiedValue qv3 = args[2].execute();
			Quality quality = DataQuality.worstOf(qv1.getQuality(),
					qv2.getQuality());
			quality = DataQuality.worstOf(quality, qv3.getQuality());

			String source = TypeUtilities.toString(qv1.getValue());
			String find = TypeUtilities.toString(qv2.getValue());
			String replace = TypeUtilities.toString(qv3.getValue());

			String ret = source.replace(find, replace);

			return new BasicQualifiedValue(ret, quality);
		}

		/**
		 * Exactly three arguments; validateArgType below accepts every type because all values are
		 * converted to text.
		 */
		protected boolean validateNumArgs(int num) {
			return num == 3;
		}

		protected boolean validateArgType(int argNum, Class<?> type) {
			return true; // Any type is valid
		}

		protected String getFunctionDisplayName() {
			return "replace";
		}

		public String getArgDocString() {
			return "string, string, string";
		}

		public Class<?> getType() {
			return String.class;
		}
	}

	/**
	 * Function for returning a 'left' or 'right' string of some number of
	 * characters.  <b>name</b> should be either <b>"left"</b> or <b>"right"</b>.
	 */
	public static class LeftOrRightFunction extends AbstractFunction {
		public static final String LEFT = "left";
		public static final String RIGHT = "right";

		/**
		 * Compared with "left" in execute, where any other value selects the right-hand branch; it
		 * is also the display name in validation errors. The deprecated no-argument constructor
		 * leaves it null, and execute then throws a NullPointerException at that comparison until
		 * setName is called.
		 */
		String name;

		/**
		 * Don't use this constructor.  Use the standard constructor instead.
		 */
		@Deprecated
		public LeftOrRightFunction() {
		}

		public LeftOrRightFunction(String name) {
			this.name = name;
		}

		/**
		 * Treats a null string as empty, clamps the count at zero and never takes more characters
		 * than the string has. For "hello" with 3, left gives "hel" and right gives "llo"; with 10
		 * both give "hello", and with -2 both give an empty string.
		 */
		public QualifiedValue execute(Expression[] args)
				throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			QualifiedValue qv2 = args[1].execute();
			Quality quality = DataQuality.worstOf(qv1.getQuality(),
					qv2.getQuality());

			String s;
			if (qv1.getValue() == null)
				s = "";
			else
				s = qv1.getValue().toString();

			Integer count = TypeUtilities.toInteger(qv2.getValue());

			count = Math.max(0, count);
			String ret;

			if (name.equals("left")) {
				ret = s.substring(0, Math.min(count, s.length()));
			} else {
				ret = s.substring(Math.max(0, s.length() - count),
						s.length());
			}
			return new BasicQualifiedValue(ret, quality);
		}

		protected boolean validateNumArgs(int num) {
			return num == 2;
		}

		/**
		 * The string argument may be of any type; the count must satisfy TypeUtilities.isNumber,
		 * and any third position is rejected.
		 */
		protected boolean validateArgType(int argNum, Class<?> type) {
			if (argNum == 0)
				return true;
			else if (argNum == 1)
				return TypeUtilities.isNumber(type);
			else
				return false;
		}

		protected String getFunctionDisplayName() {
			return name;
		}

		public String getArgDocString() {
			return "string, charCount";
		}

		public Class<?> getType() {
			return String.class;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Function for returning a substring with <b>begin</b> and <b>end</b>
	 * character indices.
	 */
	public static class SubstringFunction extends BaseFunction {
		/**
		 * Follows String.substring: the start index is inclusive and the optional end exclusive,
		 * both truncated by intValue. For "expression" with 2 and 5 the result is "pre"; with only
		 * 2 it is "pression". An index outside the string throws StringIndexOutOfBoundsException,
		 * a null string or index throws a NullPointerException, and the end argument is evaluated
		 * only when present.
		 */
		public QualifiedValue execute(Expression[] args)
				throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			QualifiedValue qv2 = args[1].execute();
			Quality quality = DataQuality.worstOf(qv1.getQuality(),
					qv2.getQuality());

			String s = qv1.getValue().toString();
			Number begin = (Number)qv2.getValue();

			String ret;

			if (args.length == 2) {
				ret = s.substring(begin.intValue());
			} else {
				QualifiedValue qv3 = args[2].execute();
				Number end = (Number)qv3.getValue();
				quality = DataQuality.worstOf(quality, qv3.getQuality());
				ret = s.substring(begin.intValue(), end.intValue());
			}

			return new BasicQualifiedValue(ret, quality);
		}

		/**
		 * The first argument's type is not checked, since execute uses toString; the indices must
		 * pass TypeUtilities.isProperNumber.
		 */
		public void initArgs(Expression[] args) {
			if (args.length < 2 || args.length > 3) {
				throw new RuntimeException(
						"Function substring(string, startIndex, [endIndex])" +
								" takes 2-3 arguments.");
			} else if (!TypeUtilities.isProperNumber(args[1].getType())) {
				throw new RuntimeException(
						"The second argument to " +
								"'substring(string, startIndex, [endIndex])'" +
								" must be a number.");
			} else if (args.length == 3 && !TypeUtilities.isProperNumber(
					args[2].getType())) {
				throw new RuntimeException(
						"The third argument to " +
								"'substring(string, startIndex, [endIndex])'" +
								" must be a number.");
			}
		}

		public String getArgDocString() {
			return "string, startIndex, [endIndex]";
		}

		public Class<?> getType() {
			return String.class;
		}
	}

	/**
	 * CoalesceFunction.
	 */
	public static class CoalesceFunction extends AbstractFunction {
		public static final String FUNC_NAME = "coalesce";

		/**
		 * Overwritten on every validateArgType call, so after validation it holds the type passed
		 * in the most recent call, and getType reports that type.
		 */
		private Class<?> type = Object.class;

		protected String getFunctionDisplayName() {
			return "coalesce";
		}

		/**
		 * Evaluates arguments left to right and returns the first QualifiedValue whose value is
		 * non-null exactly as produced, quality included; later arguments are not evaluated. If
		 * every value is null, the result is null with GOOD_DATA quality, and the arguments'
		 * qualities are dropped.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			for (int i = 0; i < args.length; i++) {
				QualifiedValue qv = args[i].execute();
				if (qv.getValue() != null)
					return qv;
			}
			return new BasicQualifiedValue(null, DataQuality.GOOD_DATA);
		}

		protected boolean validateArgType(int argNum, Class<?> type) {
			this.type = type;
			return true;
		}

		public String getArgDocString() {
			return "value1, value2, ...";
		}

		public Class<?> getType() {
			return type;
		}

		public void setType(Class<?> type) {
			this.type = type;
		}
	}

	/**
	 * GradientFunction implementation.
	 */
	public static class GradientFunction extends BaseFunction {

		/**
		 * Interpolates each channel, alpha included, linearly from c1 toward c2 after clamping
		 * percentage to 0..1; the int cast truncates toward zero. From (0,0,0,255) to
		 * (200,100,50,255) at 0.25, red is 0 - 0.25 * (0 - 200) = 50, green 25, blue 12.5
		 * truncated to 12, and alpha stays 255.
		 */
		public static Color blend(Color c1, Color c2, double percentage) {
			percentage = Math.max(0, Math.min(1, percentage));
			int r = (int)(c1.getRed() -
					(percentage * (c1.getRed() - c2.getRed())));
			int g = (int)(c1.getGreen() -
					(percentage * (c1.getGreen() - c2.getGreen())));
			int b = (int)(c1.getBlue() -
					(percentage * (c1.getBlue() - c2.getBlue())));
			int a = (int)(c1.getAlpha() -
					(percentage * (c1.getAlpha() - c2.getAlpha())));
			return new Color(r, g, b, a);
		}

		/**
		 * Returns the low color at or below low and the high color at or above high, otherwise
		 * blends by the value's position in the range; value 25 with low 0 and high 100 gives
		 * position 0.25. All five arguments are evaluated first and the worst quality applies.
		 * Numbers are cast and unboxed directly, so a null numeric argument fails with a
		 * NullPointerException.
		 */
		public QualifiedValue execute(Expression[] args)
				throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			QualifiedValue qv2 = args[1].execute();
			QualifiedValue qv3 = args[2].execute();
			QualifiedValue qv4 = args[3].execute();
			QualifiedValue qv5 = args[4].execute();
			Quality quality = DataQuality.worstOfAll(qv1.getQuality(), qv2.getQuality(), qv3.getQuality(), qv4.getQuality(),
					qv5.getQuality());
			double value = ((Number)qv1.getValue()).doubleValue();
			double lo = ((Number)qv2.getValue()).doubleValue();
			double hi = ((Number)qv3.getValue()).doubleValue();
			Color c1 = (Color)qv4.getValue();
			Color c2 = (Color)qv5.getValue();

			if (value <= lo)
				return new BasicQualifiedValue(c1, quality);
			else if (value >= hi)
				return new BasicQualifiedValue(c2, quality);

			// Keeps the division below from running with a zero or negative span.
			if (lo >= hi)
				return new BasicQualifiedValue(Color.black, quality);

			double percentage = (value - lo) / (hi - lo);
			Color newColor = blend(c1, c2, percentage);

			return new BasicQualifiedValue(newColor, quality);
		}

		/**
		 * Checks the five static types at parse time: three numbers by
		 * TypeUtilities.isProperNumber, then two arguments whose type is exactly Color.
		 */
		public void initArgs(Expression[] args) {
			if (args.length != 5)
				throw new RuntimeException(
						"Function gradient(value, low, high, lowColor, highColor) takes exactly 5 arguments.");
			else if (!TypeUtilities.isProperNumber(args[0].getType()))
				throw new RuntimeException("The first argument to 'gradent' must be a number.");
			else if (!TypeUtilities.isProperNumber(args[1].getType()))
				throw new RuntimeException("The second argument to 'gradent' must be a number.");
			else if (!TypeUtilities.isProperNumber(args[2].getType()))
				throw new RuntimeException("The third argument to 'gradent' must be a number.");
			else if (args[3].getType() != Color.class)
				throw new RuntimeException("The fourth argument to 'gradent' must be a color.");
			else if (args[4].getType() != Color.class)
				throw new RuntimeException("The fifth argument to 'gradent' must be a color.");
		}

		public String getArgDocString() {
			return "number, low, high, lowColor, highColor";
		}

		public Class<?> getType() {
			return Color.class;
		}
	}

	/**
	 * CreateColorFunction.
	 */
	public static class CreateColorFunction extends AbstractFunction {
		public static final String FUNC_NAME = "color";

		protected String getFunctionDisplayName() {
			return "color";
		}

		/**
		 * Builds a Color from truncated integer channels, with alpha 255, fully opaque, unless a
		 * fourth argument is given, in which case it is evaluated and its quality included.
		 * java.awt.Color rejects any channel outside 0..255 with an IllegalArgumentException, so
		 * 256 or -1 fails here rather than wrapping, and a null channel fails with a
		 * NullPointerException.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			QualifiedValue qv2 = args[1].execute();
			QualifiedValue qv3 = args[2].execute();
			Quality quality = DataQuality.worstOfAll(qv1.getQuality(), qv2.getQuality(), qv3.getQuality());

			Number nR = (Number)qv1.getValue();
			Number nG = (Number)qv2.getValue();
			Number nB = (Number)qv3.getValue();

			int r = nR.intValue();
			int g = nG.intValue();
			int b = nB.intValue();
			int a = 255;
			if (args.length == 4) {
				QualifiedValue qv4 = args[3].execute();
				quality = DataQuality.worstOf(quality, qv4.getQuality());
				a = ((Number)qv4.getValue()).intValue();
			}
			return new BasicQualifiedValue(new Color(r, g, b, a), quality);
		}

		public Class<?> getType() {
			return Color.class;
		}

		/**
		 * Every argument, the optional alpha included, must pass TypeUtilities.isProperNumber.
		 */
		protected boolean validateArgType(int argNum, Class<?> type) {
			return TypeUtilities.isProperNumber(type);
		}

		protected boolean validateNumArgs(int num) {
			return num == 3 || num == 4;
		}

		public String getArgDocString() {
			return "red, green, blue, [alpha]";
		}
	}

	/**
	 * RoundFunction
	 */
	public static class RoundFunction extends BaseFunction {

		// This will either be Double or Long depending on the number of arguments
		Class<?> type = Double.class;

		/**
		 * With one argument, Math.round returns a Long, rounding halves toward positive infinity:
		 * 2.5 gives 3 and -2.5 gives -2. With two, the double is converted exactly to a
		 * BigDecimal, rounded half up to the given places and returned as a Double. Because the
		 * exact binary value is used, 2.675, stored slightly below that, rounds to 2.67 at two
		 * places; negative places round left of the point, so 1234.5 at -2 gives 1200.0.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			Number num = (Number)qv1.getValue();
			if (args.length == 1) {
				return new BasicQualifiedValue(new Long(Math.round(num.doubleValue())), qv1.getQuality());
			} else {
				QualifiedValue qv2 = args[1].execute();
				Number places = (Number)qv2.getValue();
				int iPlaces = places.intValue();
				BigDecimal bd = new BigDecimal(num.doubleValue());
				bd = bd.setScale(iPlaces, BigDecimal.ROUND_HALF_UP);
				return new BasicQualifiedValue(new Double(bd.doubleValue()), DataQuality.worstOf(qv1.getQuality(), qv2.getQuality()));
			}
		}

		/**
		 * Returns a fresh instance whose type is the default Double; initArgs on the copy sets the
		 * type for its own argument count.
		 */
		public Function copy() {
			return new RoundFunction();
		}

		/**
		 * The result type is chosen from the argument count before the type checks, matching
		 * execute: Long for one argument, Double for two.
		 */
		public void initArgs(Expression[] args) {
			if (args.length == 1) {
				type = Long.class;
			} else if (args.length == 2) {
				type = Double.class;
			} else {
				throw new RuntimeException("Function 'round(number, [decimals])' takes exactly 1 or 2 arguments.");
			}
			if (!TypeUtilities.isProperNumber(args[0].getType())) {
				throw new TypeMismatchException(args[0], Number.class);
			} else if (args.length == 2 && !TypeUtilities.isProperNumber(args[1].getType())) {
				throw new TypeMismatchException(args[1], Integer.class);
			}
		}

		public String getArgDocString() {
			return "number, [decimals]";
		}

		public Class<?> getType() {
			return type;
		}

		public void setType(Class<?> type) {
			this.type = type;
		}
	}

	/**
	 * PowerFunction
	 */
	public static class PowerFunction extends BaseFunction {

		/**
		 * Passes both values as doubles to Math.pow and returns a Double with the worse of the two
		 * qualities; 2 and 10 give 1024.0, and a negative base with a fractional exponent gives
		 * NaN. A null value fails with a NullPointerException.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			Number num1 = (Number)qv1.getValue();
			QualifiedValue qv2 = args[1].execute();
			Number num2 = (Number)qv2.getValue();

			return new BasicQualifiedValue(Double.valueOf(Math.pow(num1.doubleValue(), num2.doubleValue())),
					DataQuality.worstOf(qv1.getQuality(), qv2.getQuality()));
		}

		/**
		 * Exactly two arguments, each accepted by TypeUtilities.isProperNumber, otherwise a
		 * TypeMismatchException naming Number.
		 */
		public void initArgs(Expression[] args) {
			if (args.length != 2) {
				throw new RuntimeException("Function 'pow(number, number)' takes exactly 2 arguments.");
			} else if (!TypeUtilities.isProperNumber(args[0].getType())) {
				throw new TypeMismatchException(args[0], Number.class);
			} else if (!TypeUtilities.isProperNumber(args[1].getType())) {
				throw new TypeMismatchException(args[1], Number.class);
			}
		}

		public Function copy() {
			return new PowerFunction();
		}


		public Class<?> getType() {
			return Double.class;
		}

		public String getArgDocString() {
			return "number, number";
		}
	}


	/**
	 * SwitchFunction.
	 */
	public static class SwitchFunction extends AbstractFunction {
		public static final String FUNC_NAME = "switch";

		/**
		 * Result type taken from the first return argument during validation; every later return
		 * and the default must be assignable to it.
		 */
		private Class<?> type = Object.class;
		/**
		 * Static type of the switch value, recorded when argument 0 is validated and used to check
		 * each case.
		 */
		private Class<?> caseType;

		/**
		 * Argument count stored by validateNumArgs; validateArgType reads it to tell cases from
		 * returns, so it relies on validateNumArgs having run first for the same call.
		 */
		int length;

		protected String getFunctionDisplayName() {
			return "switch";
		}

		/**
		 * Arguments are laid out as value, N cases, N returns, default, so length is 2N + 2.
		 * Positions 1 to length/2 - 1 are cases checked against the value's type, position
		 * length/2 is the first return and fixes the result type, and the rest up to length - 1
		 * are the other returns and the default, all checked against it. With six arguments N is
		 * 2: cases at 1 and 2, returns at 3 and 4, default at 5.
		 */
		protected boolean validateArgType(int argNum, Class<?> type) {
			if (argNum == 0) {
				this.caseType = type;
				return true;
			} else if (argNum < length / 2) {
				return TypeUtilities.isAssignable(caseType, type);
			} else if (argNum == length / 2) {
				this.type = type;
				return true;
			} else if (argNum > length / 2 && argNum < length - 1) {
				return TypeUtilities.isAssignable(this.type, type);
			} else {
				return TypeUtilities.isAssignable(this.type, type);
			}

		}

		/**
		 * A fresh instance starts with Object as its type, no case type and a zero length until it
		 * is validated again.
		 */
		public Function copy() {
			return new SwitchFunction();
		}

		/**
		 * An even count of at least four means the value, the default and at least one case with
		 * its return.
		 */
		protected boolean validateNumArgs(int num) {
			length = num;
			return num >= 4 && num % 2 == 0;
		}

		/**
		 * Evaluates the value, then each case in order until one equals it by
		 * TypeUtilities.equals, and returns the return argument N positions later, where N is
		 * (length - 2) / 2. For switch(x, 1, 2, "a", "b", "z") with x = 2, the match is at index 2
		 * and the result is args[4], "b". Quality covers the value, every case evaluated up to the
		 * match and the chosen return; the other returns are not evaluated.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			// The local count comes from the actual argument array rather than the field set
			// during validation.
			int length = args.length;

			QualifiedValue switchQV = args[0].execute();
			Quality quality = switchQV.getQuality();
			Object switchVal = switchQV.getValue();
			for (int i = 1; i < length / 2; i++) {
				QualifiedValue caseQV = args[i].execute();
				quality = DataQuality.worstOf(quality, caseQV.getQuality());
				Object caseCheck = caseQV.getValue();
				if (TypeUtilities.equals(switchVal, caseCheck)) {
					int dist = (length - 2) / 2;
					QualifiedValue valQV = args[i + dist].execute();
					quality = DataQuality.worstOf(quality, valQV.getQuality());
					return new BasicQualifiedValue(valQV.getValue(), quality);
				}
			}
			// No case matched, so the last argument is the default; its quality joins that of the
			// value and of every case.
			QualifiedValue fallbackQV = args[length - 1].execute();
			quality = DataQuality.worstOf(quality, fallbackQV.getQuality());
			return new BasicQualifiedValue(fallbackQV.getValue(), quality);

		}

		public String getArgDocString() {
			return "value, case1, ...caseN, return1, ...returnN, returnDefault";
		}

		public Class<?> getType() {
			return type;
		}

		public void setType(Class<?> type) {
			this.type = type;
		}

		public Class<?> getCaseType() {
			return caseType;
		}

		public void setCaseType(Class<?> type) {
			this.caseType = type;
		}
	}

	/**
	 * ForceQualityFunction.
	 */
	public static class ForceQualityFunction extends AbstractFunction {
		public static final String FUNC_NAME = "forceQuality";

		/**
		 * Set from the first argument's static type during validation, so the function reports the
		 * type of the value it passes through.
		 */
		private Class<?> type = Object.class;

		protected String getFunctionDisplayName() {
			return "forceQuality";
		}

		/**
		 * Keeps the first argument's value and replaces its quality: GOOD_DATA with one argument,
		 * or the quality DataQuality.getQualityFor returns for the second value coerced to
		 * Integer. The qualities of both arguments are discarded. The second argument's static
		 * type is checked again here, and any other shape ends in a RuntimeException.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();

			if (args.length == 1) {
				return new BasicQualifiedValue(qv1.getValue(), DataQuality.GOOD_DATA);
			} else if (args.length == 2 && TypeUtilities.isProperNumber(args[1].getType())) {
				QualifiedValue qv2 = args[1].execute();
				Integer num = (Integer)TypeUtilities.coerce(qv2.getValue(), Integer.class);
				Quality quality = DataQuality.getQualityFor(num);
				return new BasicQualifiedValue(qv1.getValue(), quality);
			} else {
				throw new RuntimeException("'forceQuality' function expected one argument, or two arguments with an " +
						"integral second argument.");
			}
		}

		public Function copy() {
			return new ForceQualityFunction();
		}

		public String getArgDocString() {
			return "value, [qualityCode]";
		}

		public Class<?> getType() {
			return type;
		}

		/**
		 * Position 0 accepts any type and records it, position 1 must be a proper number, and any
		 * further position is rejected.
		 */
		protected boolean validateArgType(int argNum, Class<?> type) {
			if (argNum == 0) {
				setType(type);
				return true;
			} else if (argNum == 1) {
				return TypeUtilities.isProperNumber(type);
			}
			return false;
		}

		protected boolean validateNumArgs(int num) {
			return num == 1 || num == 2;
		}

		public void setType(Class<?> type) {
			this.type = type;
		}
	}

	/**
	 * SortDataset.
	 */
	public static class SortDatasetFunction extends AbstractFunction {
		public final static String FUNC_NAME = "sortDataset";
		public final static String DOC_STRING = "dataset, keyColumn, [ascending]";

		public final static Class<?> RETURN_TYPE = Dataset.class;

		/**
		 * Coerces the first value to a Dataset, resolves the key column and sorts through
		 * DatasetUtilities.sort, ascending unless a third argument coerces to false. The key is an
		 * index when the runtime class of its value passes TypeUtilities.isNumber and otherwise a
		 * name looked up with getColumnIndex; a null key value fails with a NullPointerException
		 * at getClass. Quality is the worst of the arguments evaluated.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			boolean ascending = true;

			QualifiedValue datasetValue = args[0].execute();
			Dataset dataset = (Dataset)TypeUtilities.coerce(datasetValue.getValue(), Dataset.class);
			Quality quality = datasetValue.getQuality();

			QualifiedValue keyColumnValue = args[1].execute();
			int keyColumn;
			if (TypeUtilities.isNumber(keyColumnValue.getValue().getClass())) {
				keyColumn = ((Integer)TypeUtilities.coerce(keyColumnValue.getValue(), Integer.class)).intValue();
			} else {
				String columnName = TypeUtilities.toString(keyColumnValue.getValue());
				keyColumn = dataset.getColumnIndex(columnName);
			}
			quality = DataQuality.worstOf(quality, keyColumnValue.getQuality());

			if (args.length == 3) {
				QualifiedValue ascendingValue = args[2].execute();
				ascending = ((Boolean)TypeUtilities.coerce(ascendingValue.getValue(), Boolean.class)).booleanValue();
				quality = DataQuality.worstOf(quality, ascendingValue.getQuality());
			}

			Dataset sorted = DatasetUtilities.sort(dataset, keyColumn, ascending);
			return new BasicQualifiedValue(sorted, quality);
		}

		protected boolean validateNumArgs(int num) {
			return num == 2 || num == 3;
		}

		/**
		 * Position 0 must accept a Dataset, position 1 an Integer or a String, and position 2 a
		 * Boolean; both arrays have three entries, matching the maximum of three arguments allowed
		 * by validateNumArgs.
		 */
		protected boolean validateArgType(int argNum, Class<?> type) {
			Class<?>[] validArgTypes1 = new Class<?>[]{Dataset.class, Integer.class, Boolean.class};
			Class<?>[] validArgTypes2 = new Class<?>[]{Dataset.class, String.class, Boolean.class};
			return TypeUtilities.isAssignable(validArgTypes1[argNum], type) ||
			       TypeUtilities.isAssignable(validArgTypes2[argNum], type);
		}

		protected String getFunctionDisplayName() {
			return FUNC_NAME;
		}

		public String getArgDocString() {
			return DOC_STRING;
		}

		public Class<?> getType() {
			return RETURN_TYPE;
		}
	}

	/**
	 * TryFunction.
	 */
	public static class TryFunction extends AbstractFunction {
		public static final String FUNC_NAME = "try";

		/**
		 * Set from the first argument's static type; the failover must be assignable to it.
		 */
		private Class<?> type = Object.class;

		protected String getFunctionDisplayName() {
			return "try";
		}

		/**
		 * Returns the first argument's result unchanged if it evaluates without throwing. Any
		 * Throwable, Errors included, is caught and logged at debug level, and the failover
		 * argument is evaluated and returned as produced, quality included; an exception from the
		 * failover itself propagates. The failover is evaluated only on failure.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			try {
				return args[0].execute();
			} catch (Throwable t) {
				Logger.getLogger(TryFunction.class).debug(t);
				QualifiedValue tv = args[1].execute();
				return tv;
			}
		}

		protected boolean validateArgType(int argNum, Class<?> type) {
			if (argNum == 0) {
				setType(type);
				return true;
			}
			return TypeUtilities.isAssignable(this.type, type);
		}

		protected boolean validateNumArgs(int num) {
			return num == 2;
		}

		public Function copy() {
			return new TryFunction();
		}

		public String getArgDocString() {
			return "expression, failover";
		}

		public Class<?> getType() {
			return type;
		}

		public void setType(Class<?> type) {
			this.type = type;
		}
	}

	/**
	 * IfFunction.
	 */
	public static class IfFunction extends AbstractFunction {
		public static final String FUNC_NAME = "if";

		private Class<?> type = Object.class;

		protected String getFunctionDisplayName() {
			return "if";
		}

		/**
		 * Evaluates the condition and then only the chosen branch. A numeric condition is true
		 * when its intValue is non-zero, so 0.5 truncates to 0 and counts as false, and a null
		 * number is false; a boolean condition goes through TypeUtilities.toBool, with null false.
		 * The test follows the condition's static type, and the result carries the worse of the
		 * condition's and branch's quality.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			boolean condition;
			if (TypeUtilities.isProperNumber(args[0].getType())) {
				Number n = (Number)qv1.getValue();
				condition = n != null && n.intValue() != 0;
			} else if (TypeUtilities.isBoolean(args[0].getType())) {
				Boolean b = TypeUtilities.toBool(qv1.getValue());
				condition = b != null && b.booleanValue();
			} else {
				throw new RuntimeException("'if' function expected a boolean or numeric first argument, but got a " +
						args[0].getType());
			}

			int retIdx = condition ? 1 : 2;
			QualifiedValue retQV = args[retIdx].execute();
			Quality quality = DataQuality.worstOf(qv1.getQuality(), retQV.getQuality());
			return new BasicQualifiedValue(retQV.getValue(), quality);
		}

		public Function copy() {
			return new IfFunction();
		}

		public String getArgDocString() {
			return "condition, trueReturn, falseReturn";
		}

		public Class<?> getType() {
			return type;
		}

		/**
		 * Position 0 must be numeric or boolean, position 1 fixes the result type, and position 2
		 * must be assignable to it.
		 */
		protected boolean validateArgType(int argNum, Class<?> type) {
			if (argNum == 0) {
				return TypeUtilities.isProperNumber(type) || TypeUtilities.isBoolean(type);
			} else if (argNum == 1) {
				setType(type);
				return true;
			}
			return TypeUtilities.isAssignable(this.type, type);
		}

		protected boolean validateNumArgs(int num) {
			return num == 3;
		}

		public void setType(Class<?> type) {
			this.type = type;
		}
	}

	/**
	 * Function implementation casts a value from one type to another.
	 */
	public static class CastFunction extends BaseFunction {
		/**
		 * Key into nameToTypes that decides the target type; it is the constructor argument, not
		 * necessarily the registered name.
		 */
		String name;

		/**
		 * Maps each cast key to its target class; getType reads it on every call, and a name
		 * missing from it makes getType throw.
		 */
		private final static Map<String, Class<?>> nameToTypes;

		static {
			nameToTypes = new HashMap<String, Class<?>>();
			nameToTypes.put("toString", String.class);
			nameToTypes.put("toInt", Integer.class);
			nameToTypes.put("toLong", Long.class);
			nameToTypes.put("toBoolean", Boolean.class);
			nameToTypes.put("toFloat", Float.class);
			nameToTypes.put("toDouble", Double.class);
			nameToTypes.put("toDate", Date.class);
			nameToTypes.put("toColor", Color.class);
			nameToTypes.put("toBorder", Border.class);
			nameToTypes.put("toFont", Font.class);
			nameToTypes.put("toDataSet", Dataset.class);
		}

		public CastFunction() {
		}

		public CastFunction(String name) {
			this.name = name;
		}

		public String getArgDocString() {
			return "value, [failover]";
		}

		/**
		 * Coerces the first value to the target type with TypeUtilities.coerce, keeping its
		 * quality. A null value returns the failover coerced to that type when there is one, or
		 * the null QualifiedValue unchanged when not. A ClassCastException from the conversion
		 * switches to the failover, or to an ExpressionException suggesting one; other exceptions
		 * propagate. The failover is evaluated only when needed, and its quality replaces the
		 * first argument's; toInt(null, 0) yields 0 coerced to Integer.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			Object obj = qv1.getValue();

			try {
				if (obj == null) {
					if (args.length == 2) {
						QualifiedValue qv2 = args[1].execute();
						Object obj2 = qv2.getValue();
						Object retval2;
						try {
							retval2 = TypeUtilities.coerce(obj2, getType());
						}
						catch (Exception e2) {
							throw new ExpressionException
									("Unable to cast failover value: '" + obj2 + "' to a(n) " +
											TypeUtilities.getLastNameComponent(getType().getName()));
						}
						return new BasicQualifiedValue(retval2, qv2.getQuality());
					} else
						return qv1;
				}

				Object retVal;
				// A PyDataSet value for the Dataset target is converted by
				// DatasetUtilities.toDataSet instead of the generic coercion.
				if (getType() == Dataset.class && obj instanceof DatasetUtilities.PyDataSet) {
					retVal = DatasetUtilities.toDataSet((DatasetUtilities.PyDataSet)obj);
				} else
					retVal = TypeUtilities.coerce(obj, getType());

				return new BasicQualifiedValue(retVal, qv1.getQuality());
			}
			catch (ClassCastException e) {
				if (args.length == 2) {
					QualifiedValue qv2 = args[1].execute();
					Object obj2 = qv2.getValue();
					Object retval2;
					try {
						retval2 = TypeUtilities.coerce(obj2, getType());
					}
					catch (Exception e2) {
						throw new ExpressionException
								("Unable to cast value: '" + obj + "' to a(n) " +
										TypeUtilities.getLastNameComponent(getType().getName()) + "\n" +
										"Unable to cast failover value: '" + obj2 + "' to a(n) " +
										TypeUtilities.getLastNameComponent(getType().getName()));
					}
					return new BasicQualifiedValue(retval2, qv2.getQuality());
				} else
					throw new ExpressionException("Unable to cast value: '" + obj + "' to a(n) " +
							TypeUtilities.getLastNameComponent(getType().getName()) + ". Try using a failover parameter in your cast function.");
			}
		}

		/**
		 * One or two arguments of any type; the failover is optional.
		 */
		public void initArgs(Expression[] args) {
			if (args.length < 1 || args.length > 2)
				throw new RuntimeException("Function '" + name + "(value, [failover])' takes exactly 1 or 2 arguments.");
		}

		/**
		 * The target type is looked up on every call rather than cached, so setName takes effect
		 * at once; an unknown name throws a RuntimeException.
		 */
		public Class<?> getType() {
			Class<?> cls = nameToTypes.get(name);
			if (cls == null)
				throw new RuntimeException("Error in cast function. Function name '" + name + "' unknown.");
			return cls;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Function for formatting numbers as strings.
	 */
	public static class NumberFormatFunction extends AbstractFunction {
		public static final String FUNC_NAME = "numberFormat";

		protected String getFunctionDisplayName() {
			return "numberFormat";
		}

		public Function copy() {
			return new NumberFormatFunction();
		}

		/**
		 * Formats the number with a new DecimalFormat built from the pattern on each call, using
		 * the default locale's symbols; the number passes through doubleValue, so longs beyond
		 * 2^53 lose precision. For 1234.5 with "#,##0.00" an English-style locale gives
		 * "1,234.50". A null number or pattern yields null with quality no better than
		 * TYPE_CONVERSION_ERROR, and an invalid pattern makes applyPattern throw
		 * IllegalArgumentException.
		 */
		public QualifiedValue execute(Expression[] args)
				throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();

			if (TypeUtilities.isProperNumber(args[0].getType())) {
				if (args[1].getType() == String.class) {
					QualifiedValue qv2 = args[1].execute();
					Quality quality = DataQuality.worstOf(qv1.getQuality(),
							qv2.getQuality());
					Number num = (Number)qv1.getValue();
					String pattern = (String)qv2.getValue();

					if (num == null || pattern == null) {
						return new BasicQualifiedValue(null, DataQuality.worstOf(DataQuality.TYPE_CONVERSION_ERROR,
								quality));
					}

					DecimalFormat format = new DecimalFormat();
					format.applyPattern(pattern);
					return new BasicQualifiedValue(format.format(num.doubleValue()), quality);
				} else {
					throw new RuntimeException("'numberFormat' function expected a 'string' " +
							"second argument, but got a " + args[1].getType());
				}
			} else {
				throw new RuntimeException("'numberFormat' function expected a numeric first " +
						"argument, but got a " + args[0].getType());
			}
		}

		public String getArgDocString() {
			return "number, pattern";
		}

		public Class<?> getType() {
			return String.class;
		}

		protected boolean validateNumArgs(int num) {
			return num == 2;
		}

		/**
		 * The number must pass TypeUtilities.isProperNumber and the pattern must be exactly of
		 * type String; no third position is allowed.
		 */
		protected boolean validateArgType(int argNum, Class<?> type) {
			if (argNum == 0)
				return TypeUtilities.isProperNumber(type);
			else if (argNum == 1)
				return type == String.class;
			else
				return false;
		}
	}


	/**
	 * Performs like a string Format statement and customizes the layout of the string
	 */

	public static class StringFormatFunction extends AbstractFunction {
		public static final String FUNCTION_NAME = "stringFormat";

		public StringFormatFunction() {
		}

		/**
		 * Formats with String.format in the default locale, passing every argument after the first
		 * as a format argument in order; "%s-%d" with "a" and 5 gives "a-5". The minimum count is
		 * checked here at evaluation time because validateNumArgs is not overridden, and a
		 * conversion that does not fit its argument throws an IllegalFormatException subclass.
		 * Quality is the worst of all arguments.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			if (args == null || args.length < 2)
				throw new RuntimeException(String.format("%s expects at least 2 arguments.", FUNCTION_NAME));

			QualifiedValue formatValue = args[0].execute();
			String format = TypeUtilities.toString(formatValue.getValue());
			Quality quality = formatValue.getQuality();

			Object[] formatArgs = new Object[args.length - 1];
			for (int i = 1; i < args.length; i++) {
				QualifiedValue argValue = args[i].execute();
				formatArgs[i - 1] = argValue.getValue();
				quality = DataQuality.worstOf(quality, argValue.getQuality());
			}

			String value = String.format(format, formatArgs);
			QualifiedValue qualifiedValue = new BasicQualifiedValue(value, quality);

			return qualifiedValue;
		}

		/**
		 * Only the format string's type is fixed here; other positions follow the parent class's
		 * rule.
		 */
		protected boolean validateArgType(int argNum, Class<?> type) {
			if (argNum == 0)
				return type == String.class;

			return super.validateArgType(argNum, type);
		}

		public Class<?> getType() {
			return String.class;
		}

		public String getArgDocString() {
			return "format, args...";
		}

		protected String getFunctionDisplayName() {
			return FUNCTION_NAME;
		}
	}


	/**
	 * DateDiffFunction.
	 */
	public static class DateDiffFunction extends AbstractFunction {
		public static final String FUNC_NAME = "dateDiff";

		protected String getFunctionDisplayName() {
			return "dateDiff";
		}

		/**
		 * Returns the signed time from the first date to the second as a Double, positive when the
		 * second is later. The difference is taken in seconds, with a null date counted as time 0,
		 * then scaled: 5400 seconds is 90.0 minutes and 36 hours is 1.5 days. Seconds stay
		 * unscaled, and month and year compare calendar fields instead.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			if (args[0].getType() == Date.class) {
				if (args[1].getType() == Date.class) {
					if (args[2].getType() == String.class) {
						QualifiedValue qv1 = args[0].execute();
						QualifiedValue qv2 = args[1].execute();
						QualifiedValue qv3 = args[2].execute();
						Quality quality =
								DataQuality.worstOfAll(qv1.getQuality(), qv2.getQuality(), qv3.getQuality());
						Date date1 = (Date)qv1.getValue();
						Date date2 = (Date)qv2.getValue();
						String units = ((String)qv3.getValue()).toLowerCase();

						// Allow plural units
						if (units.length() > 2 && units.endsWith("s"))
							units = units.substring(0, units.length() - 1);

						// The trailing s is removed only when the unit is longer than two
						// characters, so ms survives while hours becomes hour and mins becomes
						// min; the result is looked up in the table shared with dateArithmetic and
						// dateExtract.
						Integer calUnit = DateArithmeticFunction.UNITS.get(units);
						if (calUnit == null) {
							throw new RuntimeException("Error in 'dateDiff' function. Date unit: '" +
									units + "' unknown.");
						}

						// Both times become fractional seconds, so each unit below is one
						// multiplication or division of a single difference.
						double t1 = TypeUtilities.toDouble(date1 == null ? 0 : date1.getTime()) / 1000;
						double t2 = TypeUtilities.toDouble(date2 == null ? 0 : date2.getTime()) / 1000;
						double diff = t2 - t1; // In seconds

						// Now constrain to units
						if (calUnit == Calendar.MILLISECOND)
							diff *= 1000;
						else if (calUnit == Calendar.MINUTE) // In minutes
							diff /= 60;
						else if (calUnit == Calendar.HOUR_OF_DAY) // In hours
							diff /= 3600;
						else if (calUnit == Calendar.DAY_OF_MONTH) // In days
							diff /= 86400;
						else if (calUnit == Calendar.WEEK_OF_YEAR) // In weeks
							diff /= 604800;
						else if (calUnit == Calendar.MONTH || calUnit == Calendar.YEAR) {
							// Month and year differences use the default time zone's calendar and
							// ignore days and times: the last day of one month to the first of the
							// next counts as 1 month, and the last day of one year to the first of
							// the next counts as 1 year. A null date here makes setTime throw a
							// NullPointerException.
							Calendar c1 = Calendar.getInstance();
							c1.setTime(date1);
							Calendar c2 = Calendar.getInstance();
							c2.setTime(date2);

							int year1 = c1.get(Calendar.YEAR);
							int year2 = c2.get(Calendar.YEAR);
							int month1 = c1.get(Calendar.MONTH);
							int month2 = c2.get(Calendar.MONTH);

							if (calUnit == Calendar.MONTH) {
								// Whole years count twelve months each and the zero-based month
								// numbers adjust them, so November of one year (10) to February of
								// the next (1) gives 12 + (1 - 10) = 3.
								diff = (year2 - year1)*12;
								diff += month2 - month1;
							} else // must be years
								diff = year2 - year1;
						}

						return new BasicQualifiedValue(diff, quality);
					} else {
						throw new RuntimeException("'dateDiff' function expected a 'string' third argument" +
								", but got a " + args[2].getType());
					}
				} else {
					throw new RuntimeException("'dateDiff' function expected a 'date' second argument, " +
							"but got a " + args[1].getType());
				}
			} else {
				throw new RuntimeException("'dateDiff' function expected a 'date' first argument, " +
						"but got a " + args[0].getType());
			}
		}

		public String getArgDocString() {
			return "date, date, field";
		}

		public Class<?> getType() {
			return Double.class;
		}

		protected boolean validateNumArgs(int num) {
			return num == 3;
		}

		/**
		 * Both dates must have exactly the static type Date and the unit exactly String.
		 */
		protected boolean validateArgType(int argNum, Class<?> type) {
			if (argNum <= 1)
				return type == Date.class;
			else if (argNum == 2)
				return type == String.class;
			return false;
		}
	}


	/**
	 * DateExtractFunction
	 */
	public static class DateExtractFunction extends AbstractFunction {
		public static final String FUNC_NAME = "dateExtract";

		protected String getFunctionDisplayName() {
			return "dateExtract";
		}

		/**
		 * Returns the field of the date named by the unit, read with Calendar.get in the default
		 * time zone. Calendar numbers months from 0, so a January date gives 0 for month; hour
		 * maps to HOUR_OF_DAY, giving 0 to 23, and day maps to DAY_OF_MONTH. A null date fails at
		 * setTime with a NullPointerException.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			if (args[0].getType() == Date.class) {
				if (args[1].getType() == String.class) {
					QualifiedValue qv1 = args[0].execute();
					QualifiedValue qv2 = args[1].execute();
					Quality quality = DataQuality.worstOf(qv1.getQuality(), qv2.getQuality());

					Date date = (Date)qv1.getValue();
					String units = ((String)qv2.getValue()).toLowerCase();

					// Allow plural units
					if (units.length() > 2 && units.endsWith("s"))
						units = units.substring(0, units.length() - 1);

					// Plurals are trimmed the same way as in dateDiff, so units such as days and
					// years resolve.
					Integer calUnit = DateArithmeticFunction.UNITS.get(units);
					if (calUnit == null) {
						throw new RuntimeException("Error in 'dateExtract' function. Date unit: '" + units + "' unknown.");
					}
					Calendar c = Calendar.getInstance();
					c.setTime(date);

					int ret = c.get(calUnit);

					return new BasicQualifiedValue(ret, quality);
				} else {
					throw new RuntimeException("'dateExtract' function expected a 'string' second argument" +
							", but got a " + args[1].getType());
				}
			} else {
				throw new RuntimeException("'dateExtract' function expected a 'date' first argument, " +
						"but got a " + args[0].getType());
			}
		}

		public String getArgDocString() {
			return "date, field";
		}

		public Class<?> getType() {
			return Integer.class;
		}

		protected boolean validateNumArgs(int num) {
			return num == 2;
		}

		protected boolean validateArgType(int argNum, Class<?> type) {
			if (argNum == 0)
				return type == Date.class;
			else if (argNum == 1)
				return type == String.class;
			return false;
		}
	}

	/**
	 * ColorChangerFunction uses the Color.darker and Color.brighter functions to
	 * make Colors brighter or darker.
	 */
	public static class ColorChanger extends AbstractFunction {
		public static final int DARKER = 0;
		public static final int BRIGHTER = 1;

		/**
		 * Defaults to BRIGHTER, so the no-argument constructor yields a brightening function until
		 * setMode is called.
		 */
		int mode = BRIGHTER;

		public ColorChanger(int mode) {
			this.mode = mode;
		}

		public ColorChanger() {
		}

		/**
		 * A mode other than the two constants throws IllegalArgumentException, including from the
		 * error path in execute, which builds its message with this name.
		 */
		protected String getFunctionDisplayName() {
			switch (mode) {
				case BRIGHTER:
					return "brighter";
				case DARKER:
					return "darker";
				default:
					throw new IllegalArgumentException("Unknown mode");
			}
		}

		/**
		 * Applies java.awt.Color.brighter or darker to the argument and keeps its quality; darker
		 * scales each channel by 0.7 and brighter divides by it, capped at 255. The static type is
		 * checked again here, and a null color fails with a NullPointerException.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			if (args[0].getType() == Color.class) {
				QualifiedValue qv = args[0].execute();

				Color ret;
				switch (mode) {
					case BRIGHTER:
						ret = ((Color)qv.getValue()).brighter();
						break;
					case DARKER:
						ret = ((Color)qv.getValue()).darker();
						break;
					default:
						throw new IllegalArgumentException("Unknown mode");
				}
				return new BasicQualifiedValue(ret, qv.getQuality());
			} else {
				throw new RuntimeException("'" + getFunctionDisplayName() + "' function expected a 'color' argument" +
						", but got a " + args[0].getType());
			}
		}

		public String getArgDocString() {
			return "color";
		}

		public Class<?> getType() {
			return Color.class;
		}

		protected boolean validateNumArgs(int num) {
			return num == 1;
		}

		protected boolean validateArgType(int argNum, Class<?> type) {
			if (argNum == 0)
				return type == Color.class;
			return false;
		}

		public int getMode() {
			return mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}
	}


	/**
	 * Tests whether a time lies between a start and an end; the three values are converted with
	 * TypeUtilities.toDate, so string arguments are accepted as well as dates.
	 */
	public static class TimeBetweenFunction extends AbstractFunction {
		public static final String FUNC_NAME = "timeBetween";

		protected String getFunctionDisplayName() {
			return "timeBetween";
		}

		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue time, start, end;
			time = args[0].execute();
			start = args[1].execute();
			end = args[2].execute();

			Quality qual = DataQuality.worstOfAll(time.getQuality(), start.getQuality(), end.getQuality());
			// Any quality other than good on any of the three inputs returns false with that
			// quality before any value is converted.
			if (!qual.isGood())
				return new BasicQualifiedValue(false, qual);

			Date t = TypeUtilities.toDate(time.getValue());
			Date s = TypeUtilities.toDate(start.getValue());
			Date e = TypeUtilities.toDate(end.getValue());

			// A value TypeUtilities.toDate cannot convert yields an ExpressionException rather
			// than false.
			if (t == null || s == null || e == null)
				throw new ExpressionException("One or more parameters could not be parsed into a date.");

			//If both start and end fall on 1970-01-01, only the time of day is compared:
			//their date portion is moved to the date of the checked time.
			final int smallestYear = 1970;
			final int smallestDOY = 1;
			// The calendars use the default time zone, so the first-day test below is made in
			// local time.
			Calendar calendarS = Calendar.getInstance();
			Calendar calendarE = Calendar.getInstance();
			Calendar calendarT = Calendar.getInstance();
			calendarS.setTime(s);
			calendarE.setTime(e);
			calendarT.setTime(t);

			if (calendarS.get(Calendar.YEAR) == smallestYear && calendarS.get(Calendar.DAY_OF_YEAR) == smallestDOY && calendarE.get(Calendar.YEAR) == smallestYear &&
					calendarE.get(Calendar.DAY_OF_YEAR) == smallestDOY) {

				calendarS.set(Calendar.YEAR, calendarT.get(Calendar.YEAR));
				calendarS.set(Calendar.DAY_OF_YEAR, calendarT.get(Calendar.DAY_OF_YEAR));
				s = calendarS.getTime();
				calendarE.set(Calendar.YEAR, calendarT.get(Calendar.YEAR));
				calendarE.set(Calendar.DAY_OF_YEAR, calendarT.get(Calendar.DAY_OF_YEAR));
				e = calendarE.getTime();
			}

			// Both bounds are inclusive, so a time equal to start or end gives true; quality is
			// GOOD_DATA because any other combined quality returned earlier.
			return new BasicQualifiedValue(t.getTime() >= s.getTime() && t.getTime() <= e.getTime(), DataQuality.GOOD_DATA);
		}

		public String getArgDocString() {
			return "date,date,date";
		}

		public Class<?> getType() {
			return Boolean.class;
		}

		protected boolean validateNumArgs(int num) {
			return num == 3;
		}

		/**
		 * Accepts any static type to which a Date or a String can be assigned, which includes
		 * Date, String and Object, so loosely typed expressions pass the parse-time check.
		 */
		protected boolean validateArgType(int argNum, Class<?> type) {
			return type.isAssignableFrom(Date.class) || type.isAssignableFrom(String.class);
		}
	}


	/**
	 * DateArithmeticFunction
	 */
	public static class DateArithmeticFunction extends AbstractFunction {
		public static final String FUNC_NAME = "dateArithmetic";
		/**
		 * Unit names mapped to Calendar fields, shared by dateArithmetic, dateDiff and
		 * dateExtract; it is public and mutable, so an entry added while running is visible to all
		 * three, though dateDiff only scales the fields it tests explicitly.
		 */
		public static final Map<String, Integer> UNITS = Collections
				.synchronizedMap(new HashMap<String, Integer>());

		static {
			UNITS.put("ms", Calendar.MILLISECOND);
			UNITS.put("second", Calendar.SECOND);
			UNITS.put("sec", Calendar.SECOND);
			UNITS.put("minute", Calendar.MINUTE);
			UNITS.put("min", Calendar.MINUTE);
			UNITS.put("hour", Calendar.HOUR_OF_DAY);
			UNITS.put("hr", Calendar.HOUR_OF_DAY);
			UNITS.put("day", Calendar.DAY_OF_MONTH);
			UNITS.put("dayofweek", Calendar.DAY_OF_WEEK);
			UNITS.put("dayofyear", Calendar.DAY_OF_YEAR);
			UNITS.put("week", Calendar.WEEK_OF_YEAR);
			UNITS.put("month", Calendar.MONTH);
			UNITS.put("year", Calendar.YEAR);
		}

		protected String getFunctionDisplayName() {
			return "dateArithmetic";
		}

		/**
		 * Adds a whole quantity of the named unit to the date with Calendar.add in the default
		 * time zone and returns the new Date. The quantity is truncated by intValue, so 1.5 hours
		 * adds one hour, and -2 days moves two days back. Calendar.add pins the day when a month
		 * is too short, so one month after the 31st lands on the last day of the next month.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			if (args[0].getType() == Date.class) {
				if (TypeUtilities.isProperNumber(args[1].getType())) {
					if (args[2].getType() == String.class) {
						QualifiedValue qv1 = args[0].execute();
						QualifiedValue qv2 = args[1].execute();
						QualifiedValue qv3 = args[2].execute();
						Quality quality = DataQuality.worstOfAll(qv1.getQuality()
								, qv2.getQuality(), qv3.getQuality());

						Date date = (Date)qv1.getValue();
						Number quantity = (Number)qv2.getValue();
						String units = ((String)qv3.getValue()).toLowerCase();

						// Allow plural units
						if (!UNITS.containsKey(units) && units.endsWith("s"))
							units = units.substring(0, units.length() - 1);

						// Unlike dateDiff, the trailing s is removed only when the name is not
						// already a key, so ms stays while seconds, days and hours lose it.
						Integer calUnit = UNITS.get(units);
						if (calUnit == null) {
							throw new RuntimeException("Error in 'dateArithmetic'" +
									" function. Date unit: '" + units + "' unknown.");
						}
						Calendar c = Calendar.getInstance();
						c.setTime(date);

						c.add(calUnit, quantity.intValue());

						return new BasicQualifiedValue(c.getTime(), quality);
					} else {
						throw new RuntimeException("'dateArithmetic' function expected a 'string' third argument" +
								", but got a " + args[2].getType());
					}
				} else {
					throw new RuntimeException("'dateArithmetic' function expected a 'numeric' second" +
							" argument, but got a " + args[1].getType());
				}
			} else {
				throw new RuntimeException("'dateArithmetic' function expected a 'date' first argument, " +
						"but got a " + args[0].getType());
			}
		}

		public Class<?> getType() {
			return Date.class;
		}

		public String getArgDocString() {
			return "date, number, field";
		}

		protected boolean validateNumArgs(int num) {
			return num == 3;
		}

		protected boolean validateArgType(int argNum, Class<?> type) {
			if (argNum == 0)
				return type == Date.class;
			else if (argNum == 1)
				return TypeUtilities.isProperNumber(type);
			else if (argNum == 2)
				return type == String.class;

			return false;
		}
	}


	/**
	 * DateFormatFunction
	 */
	public static class DateFormatFunction extends AbstractFunction {
		public static final String FUNC_NAME = "dateFormat";
		/**
		 * Named shortcut patterns matched by exact, case-sensitive key before the pattern is
		 * applied; the map is public and synchronized, so entries added while running apply to
		 * every later call.
		 */
		public static final Map<String, String> specialFormats = Collections
				.synchronizedMap(new HashMap<String, String>());

		static {
			specialFormats.put("%mysql", "yyyy-MM-dd HH-mm-ss");
			specialFormats.put("%postgresql", "yyyy-MM-dd HH:mm:ss");
		}

		protected String getFunctionDisplayName() {
			return "dateFormat";
		}

		public Function copy() {
			return new DateFormatFunction();
		}

		/**
		 * Formats the date with a new SimpleDateFormat per call, using the default locale and time
		 * zone, after swapping a shortcut key such as %postgresql for its stored pattern. A
		 * pattern that is neither a key nor a valid SimpleDateFormat pattern makes applyPattern
		 * throw IllegalArgumentException.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			if (args[0].getType() == Date.class) {
				if (args[1].getType() == String.class) {
					QualifiedValue qv1 = args[0].execute();
					QualifiedValue qv2 = args[1].execute();
					Quality quality = DataQuality.worstOf(qv1.getQuality(), qv2.getQuality());

					Date date = (Date)qv1.getValue();
					String pattern = (String)qv2.getValue();

					// Check for special formats
					if (specialFormats.containsKey(pattern))
						pattern = specialFormats.get(pattern);

					SimpleDateFormat dateFormat = new SimpleDateFormat();
					dateFormat.applyPattern(pattern);

					return new BasicQualifiedValue(dateFormat.format(date), quality);
				} else {
					throw new RuntimeException("'dateFormat' function expected a 'string' second argument" +
							", but got a " + args[1].getType());
				}
			} else {
				throw new RuntimeException("'dateFormat' function expected a 'date' first argument, " +
						"but got a " + args[0].getType());
			}
		}

		public String getArgDocString() {
			return "date, pattern";
		}

		public Class<?> getType() {
			return String.class;
		}

		protected boolean validateNumArgs(int num) {
			return num == 2;
		}

		protected boolean validateArgType(int argNum, Class<?> type) {
			if (argNum == 0)
				return type == Date.class;
			else if (argNum == 1)
				return type == String.class;

			return false;
		}
	}


	/**
	 * LookupFunction.
	 */
	public static class LookupFunction extends AbstractFunction {
		public static final String FUNC_NAME = "lookup";

		/**
		 * Set from the no-match argument's static type; a matched cell is coerced to it, so hits
		 * and misses report the same type.
		 */
		private Class<?> type = Object.class;

		protected String getFunctionDisplayName() {
			return "lookup";
		}

		public Function copy() {
			return new LookupFunction();
		}

		/**
		 * Position 0 must be a Dataset, position 2 fixes the result type, positions 3 and 4 take a
		 * column number or name, and position 1, the lookup value, accepts anything.
		 */
		protected boolean validateArgType(int argNum, Class<?> type) {
			if (argNum == 0) {
				return Dataset.class.isAssignableFrom(type);
			} else if (argNum == 2) {
				this.type = type;
				return true;
			} else if (argNum >= 3) {
				return TypeUtilities.isProperNumber(type) || type == String.class;
			}
			return true;
		}

		protected boolean validateNumArgs(int num) {
			return num >= 3 && num <= 5;
		}

		/**
		 * Scans rows top to bottom and returns the result column of the first row whose lookup
		 * column equals the lookup value by TypeUtilities.equals. Columns default to 0 and 1 and
		 * may be given by number or by name through getColumnIndex. With rows (A, 10) and (B, 20),
		 * looking up B returns 20 coerced to the no-match argument's type; on a miss that argument
		 * is evaluated and returned.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			QualifiedValue qv2 = args[1].execute();
			Quality quality = DataQuality.worstOf(qv1.getQuality(), qv2.getQuality());
			Dataset ds = (Dataset)qv1.getValue();
			Object lookupValue = qv2.getValue();
			int lookupCol = 0;
			int resultCol = 1;
			if (args.length > 3) {
				QualifiedValue qv4 = args[3].execute();
				quality = DataQuality.worstOf(quality, qv4.getQuality());
				Object arg = qv4.getValue();
				if (arg instanceof String)
					lookupCol = ds.getColumnIndex((String)arg);
				else
					lookupCol = ((Number)arg).intValue();
			}
			if (args.length > 4) {
				QualifiedValue qv5 = args[4].execute();
				quality = DataQuality.worstOf(quality, qv5.getQuality());
				Object arg = qv5.getValue();
				if (arg instanceof String)
					resultCol = ds.getColumnIndex((String)arg);
				else
					resultCol = ((Number)arg).intValue();
			}

			for (int i = 0; i < ds.getRowCount(); i++) {
				Object probe = ds.getValueAt(i, lookupCol);
				if (TypeUtilities.equals(lookupValue, probe)) {
					Object ret = ds.getValueAt(i, resultCol);

					// A null cell is returned as null without coercion.
					if (ret != null)
						ret = TypeUtilities.coerce(ret, type);

					return new BasicQualifiedValue(ret, quality);
				}
			}

			QualifiedValue qv3 = args[2].execute();
			quality = DataQuality.worstOf(quality, qv3.getQuality());
			return new BasicQualifiedValue(qv3.getValue(), quality);
		}

		public String getArgDocString() {
			return "dataset, lookupValue, noMatchValue, [lookupColumn], [resultColumn]";
		}

		public Class<?> getType() {
			return type;
		}

		public void setType(Class<?> type) {
			this.type = type;
		}
	}

	/**
	 * DataSetAggregateFunction based aggregate function which works specifically on date columns.
	 * These are MaxDate, and MinDate
	 */

	public static class DataSetDateAggregateFunction extends AbstractFunction {
		/**
		 * Compared with minDate ignoring case; every other value computes the maximum.
		 */
		protected String funcName;
		/**
		 * Column name and type of the one-column dataset built when dates are passed as separate
		 * arguments; these static lists are shared by every instance.
		 */
		protected static List<String> fakeDSNames = Arrays.asList("Date");
		protected static List<Class<?>> fakeDSTypes = new ArrayList<Class<?>>(1);

		static {
			fakeDSTypes.add(Date.class);
		}

		public DataSetDateAggregateFunction() {
		}

		public DataSetDateAggregateFunction(String name) {
			this.funcName = name;
		}

		protected String getFunctionDisplayName() {
			return funcName;
		}

		/**
		 * Two arguments with a Dataset first need a second argument typed exactly Integer or
		 * String; every other shape requires each argument to be exactly of type Date, so a single
		 * Dataset argument is rejected.
		 */
		public void initArgs(Expression[] args) {
			if (args.length < 1) {
				throw new RuntimeException("Function '" + getFunctionDisplayName() + "(" + getArgDocString() +
						")' does not work with " + args.length + " arguments.");
			} else if (args.length == 2 && Dataset.class.isAssignableFrom(args[0].getType())) {
				Class<?> secondType = args[1].getType();
				if (secondType == Integer.class || secondType == String.class) {
					// Valid for a DataSet
				} else {
					throw new RuntimeException("Type mismatch: Second argument for '" + getFunctionDisplayName() + "(" +
							getArgDocString() + ")' is an invalid type.");
				}
			} else {
				for (int i = 0; i < args.length; i++) {
					if (args[i].getType() != Date.class) {
						throw new RuntimeException("Type mismatch: Argument " + i + " for function '" +
								getFunctionDisplayName() + "(" + getArgDocString() + ")' needs to be a Date.");
					}
				}
			}
		}

		/**
		 * Accepts either a dataset plus a column, given by index or by a case-insensitive name, or
		 * a list of dates, which is copied into a one-column dataset with unconvertible values
		 * stored as null. The chosen column must hold Date values, and the loops below then keep
		 * the earliest or latest non-null date.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			Quality quality = qv1.getQuality();
			Object arg0 = qv1.getValue();
			Dataset ds;
			int colNum;

			if (arg0 instanceof Dataset) {
				ds = (Dataset)arg0;

				QualifiedValue qv2 = args[1].execute();
				quality = DataQuality.worstOf(quality, qv2.getQuality());
				Object arg1 = qv2.getValue();
				colNum = -1;
				if (arg1 instanceof Number) {
					colNum = ((Number)arg1).intValue();
				} else if (arg1 instanceof String) {
					String colName = (String)arg1;
					boolean found = false;
					for (int i = 0; i < ds.getColumnNames().size(); i++) {
						if (((String)ds.getColumnNames().get(i)).equalsIgnoreCase(colName)) {
							colNum = i;
							found = true;
							break;
						}
					}
					if (!found) {
						throw new IllegalArgumentException("The dataset given to the " + funcName +
								" aggreggate expression doesn't contain column '" + colName + "'");
					}
				} else {
					throw new IllegalArgumentException("The second argument to aggregate expression '" + funcName +
							"' isn't a column index or name.");
				}

				// An index outside 0..columnCount-1 is rejected here before any cell is read.
				if (colNum >= ds.getColumnCount() || colNum < 0) {
					throw new IllegalArgumentException("The dataset given to aggregate expression '" + funcName +
							"' doesn't have a column " + colNum);
				}
			}
			// These should be Dates
			else if (arg0 instanceof Date) {
				// Build a dataset out of the rest of the arguments
				Object[][] dates = new Object[1][args.length];
				// The remaining arguments are evaluated one by one; each null, or each value whose
				// coercion throws ClassCastException, is stored as null and later skipped.
				try {
					Date d = (Date)TypeUtilities.coerce(arg0, Date.class);
					dates[0][0] = d;
				}
				catch (ClassCastException e) {
					dates[0][0] = null;
				}

				for (int i = 1; i < args.length; i++) {
					QualifiedValue qv = args[i].execute();
					quality = DataQuality.worstOf(quality, qv.getQuality());
					Object o = qv.getValue();
					if (o == null)
						dates[0][i] = null;
					else {
						try {
							Date d = (Date)TypeUtilities.coerce(o, Date.class);
							dates[0][i] = d;
						}
						catch (ClassCastException e) {
							dates[0][i] = null;
						}
					}
				}
				ds = new BasicDataset(fakeDSNames, fakeDSTypes, dates);
				colNum = 0;
			} else {
				// A null first value also reaches this branch, since null is neither a Dataset nor
				// a Date.
				throw new IllegalArgumentException("First argument to an aggregate expression function must be a " +
						"Dataset or a Date");
			}

			Class<?> colType = ds.getColumnType(colNum);
			if (!Date.class.isAssignableFrom(colType)) {
				throw new IllegalArgumentException("Column " + colNum + " in aggregate expression '" + funcName +
						"' isn't a date.");
			}

			// Null cells are skipped and ties keep the first date found because the comparison is
			// strict; with no rows or only null cells the result is null.
			if (funcName.equalsIgnoreCase("minDate")) {
				Date min = null;
				for (int i = 0; i < ds.getRowCount(); i++) {
					Date date = (Date)ds.getValueAt(i, colNum);
					// We don't want to take null values into account when doing min or max
					if (date != null) {
						if (min == null || date.getTime() < min.getTime())
							min = date;
					}
				}
				return new BasicQualifiedValue(min, quality);
			} else {
				Date max = null;
				for (int i = 0; i < ds.getRowCount(); i++) {
					Date date = (Date)ds.getValueAt(i, colNum);
					if (date != null) {
						if (max == null || date.getTime() > max.getTime())
							max = date;
					}
				}
				return new BasicQualifiedValue(max, quality);
			}

		}

		public String getArgDocString() {
			return "dataset, columnIndex OR date, date...";
		}

		public Class<?> getType() {
			return Date.class;
		}

		public String getFuncName() {
			return funcName;
		}

		public void setFuncName(String funcName) {
			this.funcName = funcName;
		}
	}


	/**
	 * DataSetAggregateFunction.  As the name may imply, this class
	 * evaluates expressions to have data from a column of a dataset.  The
	 * function name is the name of the statistic to be generated, the the
	 * function signature is Function(DataSet, columnIndex) OR
	 * Function(number1, number2 ....)
	 */

	public static class DataSetAggregateFunction extends AbstractFunction {
		/**
		 * Key into calculations: one of sum, mean, stdDev, median, max or min, matched
		 * case-sensitively, otherwise execute throws a NullPointerException when fetching the
		 * calculation.
		 */
		protected String funcName;
		/**
		 * Static table of calculations keyed by function name, filled once in the static block
		 * below and shared by every instance.
		 */
		protected static Map<String, AggregateCalculation> calculations;
		/**
		 * Column name and Double type of the one-column dataset built from loose numeric
		 * arguments.
		 */
		protected static List<String> fakeDSNames = Arrays.asList("Value");
		protected static List<Class<?>> fakeDSTypes = new ArrayList<Class<?>>(1);

		static {
			fakeDSTypes.add(Double.class);
			calculations = new HashMap<String, DataSetAggregateFunction.AggregateCalculation>();

			// Adds every non-null, non-NaN value; an empty or all-null column sums to 0.0.
			calculations.put("sum", new SumBasedAggregate() {
				public double calculate(Dataset ds, int col) {
					return sum(ds, col);
				}
			});

			// Arithmetic mean of the non-null, non-NaN values, or 0.0 when there are none.
			calculations.put("mean", new MeanAggregate());

			// Population standard deviation: squared distances from the mean are divided by the
			// count, not the count minus one. For 2, 4, 4, 4, 5, 5, 7 and 9 the mean is 5, the
			// squares sum to 32, 32 / 8 = 4, and the result is 2.0.
			calculations.put("stdDev", new MeanAggregate() {
				public double calculate(Dataset ds, int col) {
					// The loop below skips NaN like the mean, so a NaN does not make the
					// deviation NaN.
					double mean = super.calculate(ds, col);
					int count = ds.getRowCount();
					int realCount = 0;
					double sum = 0;
					for (int r = 0; r < count; r++) {
						Number num = (Number)ds.getValueAt(r, col);
						if (num != null && !Double.isNaN(num.doubleValue())) {
							sum += Math.pow(num.doubleValue() - mean, 2);
							realCount++;
						}
					}
					if (realCount == 0)
						return 0.0;

					sum /= realCount;
					return Math.sqrt(sum);
				}
			});

			// Takes the middle sorted value, or the average of the two middle values for an even
			// count: 1, 3, 7, 9 gives (7 + 3) / 2 = 5.0 and 1, 3, 7 gives 3.0; with no values it
			// returns 0.0.
			calculations.put("median", new OrderedListBasedAggregate() {
				public double calculate(Dataset ds, int col) {
					List<Double> vals = list(ds, col);

					if (vals.size() > 0) {
						if (vals.size() % 2 == 0) { // Even number of values
							double n1 = vals.get(vals.size() / 2);
							double n2 = vals.get((vals.size() / 2) - 1);
							return (n1 + n2) / 2;
						}
						return vals.get(vals.size() / 2);
					}
					return 0.0;
				}
			});

			// Last element of the ascending list, or 0.0 when no values remain after nulls and NaN
			// are dropped.
			calculations.put("max", new OrderedListBasedAggregate() {
				public double calculate(Dataset ds, int col) {
					List<Double> vals = list(ds, col);

					if (vals.size() > 0)
						return vals.get(vals.size() - 1);
					return 0.0;
				}
			});

			// First element of the ascending list; with no values the result is 0.0,
			// indistinguishable from a real minimum of zero.
			calculations.put("min", new OrderedListBasedAggregate() {
				public double calculate(Dataset ds, int col) {
					List<Double> vals = list(ds, col);

					if (vals.size() > 0)
						return vals.get(0);
					return 0.0;
				}
			});
		}

		public DataSetAggregateFunction() {
		}

		public DataSetAggregateFunction(String name) {
			this.funcName = name;
		}

		protected String getFunctionDisplayName() {
			return funcName;
		}

		/**
		 * Two arguments with a Dataset first need a column typed exactly Integer or String; every
		 * other shape requires each argument to pass TypeUtilities.isNumber, so a single Dataset
		 * argument is rejected.
		 */
		public void initArgs(Expression[] args) {
			if (args.length < 1) {
				throw new RuntimeException("Function '" + getFunctionDisplayName() + "(" + getArgDocString() +
						")' does not work with " + args.length + " arguments.");
			} else if (args.length == 2 && Dataset.class.isAssignableFrom(args[0].getType())) {
				Class<?> secondType = args[1].getType();
				if (secondType == Integer.class || secondType == String.class) {
					// Valid for a DataSet
				} else {
					throw new RuntimeException("Type mismatch: Second argument for '" + getFunctionDisplayName() + "(" +
							getArgDocString() + ")' is an invalid type.");
				}
			} else {
				for (int i = 0; i < args.length; i++) {
					if (!TypeUtilities.isNumber(args[i].getType())) {
						throw new RuntimeException("Type mismatch: Argument " + i + " for function '" +
								getFunctionDisplayName() + "(" + getArgDocString() + ")' needs to be a number");
					}
				}
			}
		}

		/**
		 * Resolves either a numeric dataset column or a list of numbers wrapped in a one-column
		 * dataset, then applies the calculation named by funcName and returns a Double. Quality is
		 * the worst of all arguments evaluated. For mean(1, null, 3) the list holds 1.0, null and
		 * 3.0, the null is skipped and the result is 2.0.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			Quality quality = qv1.getQuality();
			Object arg0 = qv1.getValue();
			Dataset ds;
			int colNum;
			if (arg0 instanceof Dataset) {
				ds = (Dataset)arg0;

				QualifiedValue qv2 = args[1].execute();
				quality = DataQuality.worstOf(quality, qv2.getQuality());
				Object arg1 = qv2.getValue();
				colNum = -1;
				if (arg1 instanceof Number) {
					colNum = ((Number)arg1).intValue();
				} else if (arg1 instanceof String) {
					String colName = (String)arg1;
					boolean found = false;
					for (int i = 0; i < ds.getColumnNames().size(); i++) {
						if (((String)ds.getColumnNames().get(i)).equalsIgnoreCase(colName)) {
							colNum = i;
							found = true;
							break;
						}
					}
					if (!found) {
						throw new IllegalArgumentException("The dataset given to the " + funcName +
								" aggreggate expression doesn't contain column '" + colName + "'");
					}
				} else {
					throw new IllegalArgumentException("The second argument to aggregate expression '" + funcName +
							"' isn't a column index or name.");
				}

				if (colNum >= ds.getColumnCount() || colNum < 0) {
					throw new IllegalArgumentException("The dataset given to aggregate expression '" + funcName +
							"' doesn't have a column " + colNum);
				}

				// Only the column's declared type is checked; each cell is still cast to Number
				// inside the calculation.
				Class<?> colType = ds.getColumnType(colNum);
				if (!TypeUtilities.isNumber(colType)) {
					throw new IllegalArgumentException("Column " + colNum + " in aggregate expression '" + funcName +
							"' isn't numeric.");
				}
			}

			// These should be actual numbers
			else {
				// Build a dataset out of the rest of the arguments
				Object[][] nums = new Object[1][args.length];
				// A null first value, or one whose coercion throws ClassCastException, becomes a
				// null entry rather than an error, so it is skipped by every calculation.
				if (arg0 == null)
					nums[0][0] = null;
				else {
					try {
						Double n = (Double)TypeUtilities.coerce(arg0, Double.class);
						nums[0][0] = n;
					}
					catch (ClassCastException e) {
						nums[0][0] = null;
					}
				}

				for (int i = 1; i < args.length; i++) {
					QualifiedValue qv = args[i].execute();
					quality = DataQuality.worstOf(quality, qv.getQuality());
					Object o = qv.getValue();

					if (o == null)
						nums[0][i] = null;
					else {
						try {
							Double n = (Double)TypeUtilities.coerce(o, Double.class);
							nums[0][i] = n;
						}
						catch (ClassCastException e) {
							nums[0][i] = null;
						}
					}
				}

				ds = new BasicDataset(fakeDSNames, fakeDSTypes, nums);
				colNum = 0;
			}

			return new BasicQualifiedValue(new Double(calculations.get(funcName).calculate(ds, colNum)), quality);
		}

		public String getArgDocString() {
			return "dataset, column OR number, number...";
		}

		public Class<?> getType() {
			return Double.class;
		}

		public String getFuncName() {
			return funcName;
		}

		public void setFuncName(String funcName) {
			this.funcName = funcName;
		}

		/**
		 * The single operation each entry of calculations implements: reduce one column of a
		 * dataset to a double.
		 */
		private interface AggregateCalculation {
			public double calculate(Dataset ds, int col);
		}

		/**
		 * Base for calculations built on the sum of the non-null, non-NaN cells.
		 */
		private abstract static class SumBasedAggregate implements AggregateCalculation {
			public double sum(Dataset ds, int col) {
				double sum = 0;
				int count = ds.getRowCount();
				for (int r = 0; r < count; r++) {
					Number num = (Number)ds.getValueAt(r, col);
					if (num != null && !Double.isNaN(num.doubleValue()))
						sum += num.doubleValue();
				}
				return sum;
			}
		}

		/**
		 * Base for calculations that need the non-null, non-NaN cells as doubles sorted ascending;
		 * the list is rebuilt and sorted on every call.
		 */
		private abstract static class OrderedListBasedAggregate implements AggregateCalculation {
			public List<Double> list(Dataset ds, int col) {
				List<Double> vals = new ArrayList<Double>(ds.getRowCount());
				int count = ds.getRowCount();
				for (int r = 0; r < count; r++) {
					Number num = (Number)ds.getValueAt(r, col);
					if (num != null && !Double.isNaN(num.doubleValue())) {
						vals.add(num.doubleValue());
					}
				}
				Collections.sort(vals);
				return vals;
			}
		}

		/**
		 * Returns 0.0 when no usable values exist; it is also the base of stdDev, which calls it
		 * to obtain the mean.
		 */
		private static class MeanAggregate implements AggregateCalculation {
			public double calculate(Dataset ds, int col) {
				double sum = 0;
				int count = ds.getRowCount();
				int realCount = 0;
				for (int r = 0; r < count; r++) {
					Number num = (Number)ds.getValueAt(r, col);
					if (num != null && !Double.isNaN(num.doubleValue())) {
						sum += num.doubleValue();
						realCount++;
					}
				}
				if (realCount == 0)
					return 0.0;

				return sum / realCount;
			}
		}
	}


	/**
	 * AggregateConcatFunction.
	 */
	public static class AggregateConcatFunction extends AbstractFunction {
		public static final String FUNC_NAME = "groupConcat";

		protected String getFunctionDisplayName() {
			return FUNC_NAME;
		}

		/**
		 * Position 0 must be a Dataset, position 1 a column typed exactly Integer or String, and
		 * the separator may be of any type.
		 */
		protected boolean validateArgType(int argNum, Class<?> type) {
			if (argNum == 0)
				return Dataset.class.isAssignableFrom(type);
			else if (argNum == 1)
				return type == Integer.class || type == String.class;
			else
				return true;
		}

		protected boolean validateNumArgs(int num) {
			return num == 3;
		}

		/**
		 * Joins the text of each non-null cell in the chosen column with the separator, which is
		 * empty when null. The separator follows each non-null cell that is not in the last row,
		 * so a column of "a", null, "c" with "," gives "a,c". Column names match ignoring case,
		 * and a first value that is not a Dataset throws IllegalArgumentException.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv1 = args[0].execute();
			Quality quality = qv1.getQuality();
			Object obj = qv1.getValue();
			if (obj instanceof Dataset) {
				Dataset ds = (Dataset)obj;
				int colNum;
				QualifiedValue qv2 = args[1].execute();
				quality = DataQuality.worstOf(quality, qv2.getQuality());
				Object arg1 = qv2.getValue();
				colNum = -1;
				if (arg1 instanceof Number) {
					colNum = ((Number)arg1).intValue();
				} else if (arg1 instanceof String) {
					String colName = (String)arg1;
					boolean found = false;
					for (int i = 0; i < ds.getColumnNames().size(); i++) {
						if (((String)ds.getColumnNames().get(i)).equalsIgnoreCase(colName)) {
							colNum = i;
							found = true;
							break;
						}
					}
					if (!found) {
						throw new IllegalArgumentException("The dataset given to the 'groupConcat' " +
								"aggreggate expression doesn't contain column '" + colName + "'");
					}
				} else {
					throw new IllegalArgumentException("The second argument to aggregate expression " +
							"'groupConcat' isn't a column index or name.");
				}

				if (colNum >= ds.getColumnCount() || colNum < 0) {
					throw new IllegalArgumentException("The dataset given to aggregate expression " +
							"'groupConcat' doesn't have a column " + colNum);
				}

				QualifiedValue qv3 = args[2].execute();
				quality = DataQuality.worstOf(quality, qv3.getQuality());
				obj = qv3.getValue();
				String between = (obj == null ? "" : obj.toString());

				StringBuilder sb = new StringBuilder();
				int count = ds.getRowCount();
				for (int i = 0; i < count; i++) {
					obj = ds.getValueAt(i, colNum);
					if (obj != null) {
						sb.append(obj.toString());
						if (i < count - 1)
							sb.append(between);
					}
				}
				return new BasicQualifiedValue(sb.toString(), quality);
			} else {
				throw new IllegalArgumentException("groupConcat expression expects a Dataset as the " +
						"first argument");
			}
		}

		public String getArgDocString() {
			return "dataset, column, separator";
		}

		public Class<?> getType() {
			return String.class;
		}
	}


	/**
	 * LengthFunction.
	 */
	public static class LengthFunction extends AbstractFunction {
		public static final String FUNC_NAME = "len";

		protected String getFunctionDisplayName() {
			return FUNC_NAME;
		}

		protected boolean validateArgType(int argNum, Class<?> type) {
			return type == String.class || Dataset.class.isAssignableFrom(type);
		}

		protected boolean validateNumArgs(int num) {
			return num == 1;
		}

		/**
		 * A null value counts as length 0 with its quality; strings give their character count and
		 * datasets their row count, so an empty string and an empty dataset both give 0.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			QualifiedValue qv = args[0].execute();
			Object obj = qv.getValue();
			if (obj == null) {
				return new BasicQualifiedValue(0, qv.getQuality());
			}
			if (obj instanceof String) {
				return new BasicQualifiedValue(((String)obj).length(), qv.getQuality());
			} else if (obj instanceof Dataset) {
				return new BasicQualifiedValue(((Dataset)obj).getRowCount(), qv.getQuality());
			}
			throw new IllegalArgumentException("Length expression only accepts Strings and DataSets.");
		}

		public Class<?> getType() {
			return Integer.class;
		}

		public String getArgDocString() {
			return "value";
		}
	}


	/**
	 * BinaryEncFunction.
	 */
	public static class BinaryEncFunction extends AbstractFunction {
		public static final String FUNC_NAME = "binEnc";

		int length;

		protected String getFunctionDisplayName() {
			return "binEnc";
		}

		/**
		 * Arguments must pass TypeUtilities.isNumber at parse time even though each value is
		 * coerced to Boolean when evaluated.
		 */
		protected boolean validateArgType(int argNum, Class<?> type) {
			return TypeUtilities.isNumber(type);
		}

		protected boolean validateNumArgs(int num) {
			length = num;
			return num >= 1;
		}


		/**
		 * Sets bit i of the result when argument i coerces to true, so true, false, true gives 1 +
		 * 4 = 5. Every argument is evaluated, and the quality is the worst among them.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			int result = 0;
			Quality quality = DataQuality.GOOD_DATA;
			for (int i = 0; i < args.length; i++) {
				QualifiedValue qv = args[i].execute();
				quality = DataQuality.worstOf(quality, qv.getQuality());
				Boolean b = (Boolean)TypeUtilities.coerce(qv.getValue(), Boolean.class);
				if (b) {
					result |= (1 << i );
				}
			}
			return new BasicQualifiedValue(new Integer(result), quality);
		}

		public Class<?> getType() {
			return Integer.class;
		}

		public String getArgDocString() {
			return "boolean1, boolean2, ...";
		}
	}


	/**
	 * BinaryEnumFunction.
	 */
	public static class BinaryEnumFunction extends AbstractFunction {
		public static final String FUNC_NAME = "binEnum";

		int length;

		protected String getFunctionDisplayName() {
			return "binEnum";
		}

		protected boolean validateArgType(int argNum, Class<?> type) {
			return TypeUtilities.isNumber(type);
		}

		protected boolean validateNumArgs(int num) {
			length = num;
			return num >= 1;
		}


		/**
		 * Returns the 1-based position of the first argument that coerces to true, or 0 when none
		 * does; for false, true, true the result is 2 and the third argument is not evaluated, so
		 * its quality does not count.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			Quality quality = DataQuality.GOOD_DATA;
			for (int i = 0; i < args.length; i++) {
				QualifiedValue qv = args[i].execute();
				quality = DataQuality.worstOf(quality, qv.getQuality());
				Boolean b = (Boolean)TypeUtilities.coerce(qv.getValue(), Boolean.class);
				if (b) {
					return new BasicQualifiedValue(new Integer(i + 1), quality);
				}
			}
			return new BasicQualifiedValue(new Integer(0), quality);
		}

		public String getArgDocString() {
			return "boolean1, boolean2, ...";
		}

		public Class<?> getType() {
			return Integer.class;
		}
	}


	/**
	 * NowFunction returns the current date based on the system computer clock.
	 */
	public static class NowFunction extends AbstractPollingFunction {
		protected String getFunctionDisplayName() {
			return "now";
		}

		/**
		 * Reads the optional poll rate on every evaluation, defaulting to 1000, passes it to
		 * setPollRate from the polling base class and returns the current system time. The result
		 * uses the one-argument BasicQualifiedValue constructor, so no argument quality is
		 * carried.
		 */
		public QualifiedValue execute(Expression[] args) throws ExpressionException {
			int rate = 1000;
			if (args.length > 0) {
				rate = ((Integer)TypeUtilities.coerce(args[0].execute().getValue(), Integer.class)).intValue();
			}
			setPollRate(rate);
			return new BasicQualifiedValue(new Date());
		}

		protected boolean validateArgType(int argNum, Class<?> type) {
			if (argNum == 0)
				return TypeUtilities.isProperNumber(type);
			else
				return false;
		}

		/**
		 * Zero or one argument; the optional one must be a proper number.
		 */
		protected boolean validateNumArgs(int num) {
			return num <= 1;
		}

		public String getArgDocString() {
			return "[pollRate]";
		}

		public Class<?> getType() {
			return Date.class;
		}

		/**
		 * The copy is a fresh instance; execute sets its poll rate again on each evaluation.
		 */
		public Function copy() {
			return new NowFunction();
		}
	}
}
