/*
 * Registers the built-in expression functions under names and categories, and defines most of them
 * as static nested classes. The constructor runs addDefaultFunctions, which calls one adder per
 * category. Each adder hands a name, a category string and a function instance to the inherited
 * addFunction. At evaluation, each function executes its argument Expressions inside execute,
 * usually folds their qualities with QualityCode.worstOf, and wraps the result in a
 * BasicQualifiedValue. Bad input commonly yields the shared EXPRESSION_EVAL_ERROR, or a derive of
 * it carrying a message, while the static helpers coerceNullSafe and unwrapWrappedType turn failed
 * casts into null and strip QualifiedValue and JSON wrappers.
 */
package com.garvozo.ignition.common.expressions;

import com.google.common.collect.Lists;
import com.google.common.escape.Escaper;
import com.google.common.eventbus.Subscribe;
import com.google.common.net.UrlEscapers;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.LocaleChangeEvent;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.expressions.functions.AbstractPollingFunction;
import com.garvozo.ignition.common.expressions.functions.BaseFunction;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.expressions.functions.HasChangedFunction;
import com.garvozo.ignition.common.expressions.functions.ScriptFunction;
import com.garvozo.ignition.common.expressions.functions.TagFunction;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.script.builtin.DateUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.border.Border;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.python.core.PyList;

/**
 * Factory for instantiating functions. Maintains a map of the function names to the concrete function classes. Includes
 * a listing of all available functions. Static inner classes follow the AbstractFunction definition.
 */
public class DefaultFunctionFactory extends AbstractFunctionFactory {

    /**
     * Holds the factory built by the first getSharedInstance call; it stays null until then and is
     * never replaced afterwards.
     */
    private static FunctionFactory _instance;
    /**
     * A null value with Error_ExpressionEval quality, shared by the nested functions. It is
     * returned directly when an input cannot be used, or passed through derive when a diagnostic
     * message should go with it.
     */
    private static final QualifiedValue EXPRESSION_EVAL_ERROR =
        new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);

    /**
     * Synchronized so two threads cannot both see a null _instance and each build a factory; the
     * first caller pays for registering the full function set.
     */
    @Deprecated
    public static synchronized FunctionFactory getSharedInstance() {
        if (_instance == null) {
            _instance = new DefaultFunctionFactory();
        }
        return _instance;
    }

    /**
     * Constructs a new FunctionFactory and creates instances of all known built-in functions.
     */
    protected DefaultFunctionFactory() {
        super(null);
        // Registration runs inside the constructor, so the factory is fully populated before any
        // caller can look a function up.
        addDefaultFunctions();
    }


    /**
     * Calls one adder per category. Each adder uses a single category label for all the functions
     * it registers, so moving a function to another category means moving its addFunction call.
     */
    private void addDefaultFunctions() {
        addMathFunctions();
        addStringFunctions();
        addColorFunctions();
        addLogicFunctions();
        addDateFunctions();
        addCastFunctions();
        addAggregateFunctions();
        addAdvancedFunctions();
        addJsonFunctions();
    }

    /**
     * Registers tag access, script invocation, quality overrides, dataset reshaping and runtime
     * inspection functions under the Advanced label.
     */
    private void addAdvancedFunctions() {
        String category = "Advanced";
        addFunction("tag", category, new TagFunction());

        // Scripting functions
        addFunction("runScript", category, new ScriptFunction());

        addFunction(ForceQualityFunction.FUNC_NAME, category, new ForceQualityFunction());
        addFunction(QualifiedValueFunction.FUNC_NAME, category, new QualifiedValueFunction());

        // Add data set functions.
        addFunction(SortDatasetFunction.FUNC_NAME, category, new SortDatasetFunction());
        // FUNC_NAME is private inside ColumnRearrangeFunction, but the enclosing class may still
        // read it because Java opens a nested class's private members to its outer class.
        addFunction(ColumnRearrangeFunction.FUNC_NAME, category, new ColumnRearrangeFunction());
        addFunction(ColumnRenameFunction.FUNC_NAME, category, new ColumnRenameFunction());

        // Type information functions
        addFunction("typeOf", category, new TypeOfFunction());
        addFunction("qualityOf", category, new QualityOfFunction());
        addFunction("timestampOf", category, new TimestampOfFunction());
    }


    /**
     * Adds the casting functions to this function factory.
     */
    private void addCastFunctions() {
        // Each alias gets its own CastFunction, but the string passed to the constructor is the
        // key into CastFunction.nameToTypes, not the registered name. toStr and toInteger
        // therefore convert exactly like toString and toInt, and their argument-count errors name
        // toString and toInt.
        String category = "Type Casting";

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
     * Adds the date functions to this function factory.
     */
    private void addDateFunctions() {
        // Functions registered here read their public names from each class's FUNC_NAME, so
        // renaming a function means editing that constant rather than this method.
        String category = "Date and Time";

        addFunction(DateFormatFunction.FUNC_NAME, category, new DateFormatFunction());

        addFunction(DateExtractFunction.FUNC_NAME, category, new DateExtractFunction());
        addFunction(DateArithmeticFunction.FUNC_NAME, category, new DateArithmeticFunction());
        addFunction(DateDiffFunction.FUNC_NAME, category, new DateDiffFunction());
        addFunction(TimeBetweenFunction.FUNC_NAME, category, new TimeBetweenFunction());
        // now is registered by a literal because NowFunction carries no FUNC_NAME constant.
        addFunction("now", category, new NowFunction());

        addFunction(FromMillisFunction.FUNC_NAME, category, new FromMillisFunction());
        addFunction(GetDateFunction.FUNC_NAME, category, new GetDateFunction());
        addFunction(GetTimezoneFunction.FUNC_NAME, category, new GetTimezoneFunction());
        addFunction(GetTimezoneOffsetFunction.FUNC_NAME, category, new GetTimezoneOffsetFunction());
        addFunction(GetTimezoneRawOffsetFunction.FUNC_NAME, category, new GetTimezoneRawOffsetFunction());
        addFunction(DateIsAfterFunction.FUNC_NAME, category, new DateIsAfterFunction());
        addFunction(DateIsBeforeFunction.FUNC_NAME, category, new DateIsBeforeFunction());
        addFunction(DateIsBetweenFunction.FUNC_NAME, category, new DateIsBetweenFunction());
        addFunction(DateIsDaylightTimeFunction.FUNC_NAME, category, new DateIsDaylightTimeFunction());
        addFunction(MidnightFunction.FUNC_NAME, category, new MidnightFunction());
        addFunction(SetTimeFunction.FUNC_NAME, category, new SetTimeFunction());
        addFunction(ToMillisFunction.FUNC_NAME, category, new ToMillisFunction());

        // Sub-categories are built by appending a slash and a label to the parent category. The
        // angle brackets around field are written as HTML entities, so the stored label holds &lt;
        // and &gt; rather than raw brackets.
        String fieldBetweenCategory = category + "/&lt;field&gt;Between";
        addFunction(MillisBetweenFunction.FUNC_NAME, fieldBetweenCategory, new MillisBetweenFunction());
        addFunction(SecondsBetweenFunction.FUNC_NAME, fieldBetweenCategory, new SecondsBetweenFunction());
        addFunction(MinutesBetweenFunction.FUNC_NAME, fieldBetweenCategory, new MinutesBetweenFunction());
        addFunction(HoursBetweenFunction.FUNC_NAME, fieldBetweenCategory, new HoursBetweenFunction());
        addFunction(DaysBetweenFunction.FUNC_NAME, fieldBetweenCategory, new DaysBetweenFunction());
        addFunction(WeeksBetweenFunction.FUNC_NAME, fieldBetweenCategory, new WeeksBetweenFunction());
        addFunction(MonthsBetweenFunction.FUNC_NAME, fieldBetweenCategory, new MonthsBetweenFunction());
        addFunction(YearsBetweenFunction.FUNC_NAME, fieldBetweenCategory, new YearsBetweenFunction());

        String addFieldCategory = category + "/add&lt;field&gt;";
        addFunction(AddMillisFunction.FUNC_NAME, addFieldCategory, new AddMillisFunction());
        addFunction(AddSecondsFunction.FUNC_NAME, addFieldCategory, new AddSecondsFunction());
        addFunction(AddMinutesFunction.FUNC_NAME, addFieldCategory, new AddMinutesFunction());
        addFunction(AddHoursFunction.FUNC_NAME, addFieldCategory, new AddHoursFunction());
        addFunction(AddDaysFunction.FUNC_NAME, addFieldCategory, new AddDaysFunction());
        addFunction(AddWeeksFunction.FUNC_NAME, addFieldCategory, new AddWeeksFunction());
        addFunction(AddMonthsFunction.FUNC_NAME, addFieldCategory, new AddMonthsFunction());
        addFunction(AddYearsFunction.FUNC_NAME, addFieldCategory, new AddYearsFunction());

        String getFieldCategory = category + "/get&lt;field&gt;";
        addFunction(GetMillisFunction.FUNC_NAME, getFieldCategory, new GetMillisFunction());
        addFunction(GetSecondFunction.FUNC_NAME, getFieldCategory, new GetSecondFunction());
        addFunction(GetMinuteFunction.FUNC_NAME, getFieldCategory, new GetMinuteFunction());
        addFunction(GetHour12Function.FUNC_NAME, getFieldCategory, new GetHour12Function());
        addFunction(GetHour24Function.FUNC_NAME, getFieldCategory, new GetHour24Function());
        addFunction(GetDayOfWeekFunction.FUNC_NAME, getFieldCategory, new GetDayOfWeekFunction());
        addFunction(GetDayOfMonthFunction.FUNC_NAME, getFieldCategory, new GetDayOfMonthFunction());
        addFunction(GetDayOfYearFunction.FUNC_NAME, getFieldCategory, new GetDayOfYearFunction());
        addFunction(GetMonthFunction.FUNC_NAME, getFieldCategory, new GetMonthFunction());
        addFunction(GetQuarterFunction.FUNC_NAME, getFieldCategory, new GetQuarterFunction());
        addFunction(GetYearFunction.FUNC_NAME, getFieldCategory, new GetYearFunction());
        addFunction(GetAMorPMFunction.FUNC_NAME, getFieldCategory, new GetAMorPMFunction());
    }

    /**
     * Adds the logic functions to this function factory.
     */
    private void addLogicFunctions() {
        // Logic functions include the quality tests. isBad, isError, isUncertain and isBadOrError
        // register enum constants directly instead of new instances.
        String category = "Logic";

        addFunction(IfFunction.FUNC_NAME, category, new IfFunction());
        addFunction(SwitchFunction.FUNC_NAME, category, new SwitchFunction());
        addFunction(CaseFunction.FUNC_NAME, category, new CaseFunction());
        addFunction(TryFunction.FUNC_NAME, category, new TryFunction());
        addFunction(LengthFunction.FUNC_NAME, category, new LengthFunction());
        // Both names share IndexOfFunction; the boolean selects a backward search, which also
        // changes the wording of its argument-count error.
        addFunction("indexOf", category, new IndexOfFunction(false));
        addFunction("lastIndexOf", category, new IndexOfFunction(true));
        addFunction(BinaryEnumFunction.FUNC_NAME, category, new BinaryEnumFunction());
        addFunction(BinaryEncFunction.FUNC_NAME, category, new BinaryEncFunction());
        addFunction(LookupFunction.FUNC_NAME, category, new LookupFunction());
        addFunction(CoalesceFunction.FUNC_NAME, category, new CoalesceFunction());
        addFunction(GetBitFunction.FUNC_NAME, category, new GetBitFunction());
        addFunction(IsNullFunction.FUNCTION_NAME, category, new IsNullFunction());
        addFunction(IsGoodFunction.FUNC_NAME, category, new IsGoodFunction());
        // IsQualityFunction constants are registered as-is. Their copy returns the constant
        // itself, so every expression using isBad shares one object; this works because the enum
        // holds only final fields.
        addFunction("isBad", category, IsQualityFunction.IsBad);
        addFunction("isError", category, IsQualityFunction.IsError);
        addFunction("isUncertain", category, IsQualityFunction.IsUncertain);
        addFunction("isBadOrError", category, IsQualityFunction.IsBadOrError);
        addFunction("hasChanged", category, new HasChangedFunction());
    }

    /**
     * Adds the color functions to this function factory.
     */
    private void addColorFunctions() {
        String category = "Colors";

        // gradient and the two colour changers are registered by literal name; brighter and darker
        // share ColorChanger and differ only in the mode constant.
        addFunction("gradient", category, new GradientFunction());
        addFunction(CreateColorFunction.FUNC_NAME, category, new CreateColorFunction());
        addFunction("brighter", category, new ColorChanger(ColorChanger.BRIGHTER));
        addFunction("darker", category, new ColorChanger(ColorChanger.DARKER));
    }

    /**
     * Adds the string functions to this function factory.
     */
    private void addStringFunctions() {
        String category = "Strings";

        // left and right share LeftOrRightFunction, and upper and lower share StringCaseFunction,
        // each configured by a constructor argument.
        addFunction("concat", category, new ConcatFunction());
        addFunction("substring", category, new SubstringFunction());
        addFunction("left", category, new LeftOrRightFunction(LeftOrRightFunction.LEFT));
        addFunction("right", category, new LeftOrRightFunction(LeftOrRightFunction.RIGHT));
        addFunction("replace", category, new ReplaceFunction());
        addFunction("repeat", category, new RepeatFunction());
        addFunction(NumberFormatFunction.FUNC_NAME, category, new NumberFormatFunction());
        addFunction(StringFormatFunction.FUNCTION_NAME, category, new StringFormatFunction());

        addFunction("split", category, new SplitStringFunction());

        addFunction("upper", category, new StringCaseFunction(true));
        addFunction("lower", category, new StringCaseFunction(false));
        addFunction("trim", category, new StringTrimFunction());
        addFunction("escapeXML", category, new EscapeXML());
        addFunction("escapeSQL", category, new EscapeSQL());
        addFunction("urlEncode", category, new UrlEncode());

        addFunction("toHex", category, new ToHexFunction());
        addFunction("fromHex", category, new FromHexFunction());
        addFunction("toOctal", category, new ToOctalFunction());
        addFunction("fromOctal", category, new FromOctalFunction());
        addFunction("toBinary", category, new ToBinaryFunction());
        addFunction("fromBinary", category, new FromBinaryFunction());

        addFunction("char", category, new CharFunction());
        addFunction("ordinal", category, new OrdinalFunction());
    }

    private void addAggregateFunctions() {
        String category = "Aggregates";

        // Each numeric aggregate passes its name to DataSetAggregateFunction, which later resolves
        // it with Calculations.valueOf. The string must match an enum constant exactly, including
        // the capital D in stdDev, or evaluation throws IllegalArgumentException.
        addFunction("mean", category, new DataSetAggregateFunction("mean"));
        addFunction("sum", category, new DataSetAggregateFunction("sum"));
        addFunction("stdDev", category, new DataSetAggregateFunction("stdDev"));
        addFunction("median", category, new DataSetAggregateFunction("median"));
        addFunction("max", category, new DataSetAggregateFunction("max"));
        addFunction("min", category, new DataSetAggregateFunction("min"));
        addFunction(AggregateConcatFunction.FUNC_NAME, category, new AggregateConcatFunction());
        // maxDate and minDate share DataSetDateAggregateFunction. Its execute computes the minimum
        // only for a name equal to minDate ignoring case, and the maximum for any other name.
        addFunction("maxDate", category, new DataSetDateAggregateFunction("maxDate"));
        addFunction("minDate", category, new DataSetDateAggregateFunction("minDate"));
    }

    /**
     * Adds the math functions to this function factory.
     */
    private void addMathFunctions() {
        String category = "Math";

        // Every name here must be either a java.lang.Math method taking one double or one of the
        // two lowercase aliases that SingleArgMathFunction.execute remaps. A misspelt name
        // registers without complaint and only fails when evaluated.
        addFunction("cos", category, new SingleArgMathFunction("cos"));
        addFunction("sin", category, new SingleArgMathFunction("sin"));
        addFunction("abs", category, new SingleArgMathFunction("abs"));
        addFunction("acos", category, new SingleArgMathFunction("acos"));
        addFunction("asin", category, new SingleArgMathFunction("asin"));
        addFunction("tan", category, new SingleArgMathFunction("tan"));
        addFunction("atan", category, new SingleArgMathFunction("atan"));
        addFunction("ceil", category, new SingleArgMathFunction("ceil"));
        addFunction("floor", category, new SingleArgMathFunction("floor"));
        addFunction("exp", category, new SingleArgMathFunction("exp"));
        addFunction("log", category, new SingleArgMathFunction("log"));
        addFunction("log10", category, new SingleArgMathFunction("log10"));
        addFunction("sqrt", category, new SingleArgMathFunction("sqrt"));
        addFunction("todegrees", category, new SingleArgMathFunction("todegrees"));
        addFunction("toradians", category, new SingleArgMathFunction("toradians"));

        // round and pow have their own classes because they take two arguments (round optionally),
        // which the single-argument reflective wrapper cannot handle.
        addFunction("round", category, new RoundFunction());
        addFunction("pow", category, new PowerFunction());
    }

    private void addJsonFunctions() {
        String category = "JSON";

        // The three JSON functions are registered under their own JSON label.
        addFunction("jsonFormat", category, new JsonFormat());
        addFunction("jsonGet", category, new JsonGet());
        addFunction("jsonSet", category, new JsonSet());
    }

    /**
     * Delegates to TypeUtilities.coerceNullSafe and maps a ClassCastException to null, so callers
     * handle an unconvertible value and a null value with the same null check. The cast to T is
     * unchecked and erased, so the catch only sees exceptions thrown inside the coercion itself.
     */
    @Nullable
    private static <T> T coerceNullSafe(Object value, Class<? extends T> destType) {
        try {
            return (T) TypeUtilities.coerceNullSafe(value, destType);
        } catch (ClassCastException cce) {
            return null;
        }
    }

    /**
     * Recursively replaces wrapper objects with the plain Java values inside them, so that
     * equality checks and numeric coercion see raw data. Inputs that match no branch come back
     * unchanged.
     */
    private static Object unwrapWrappedType(Object input) {
        if (input instanceof QualifiedValue) {
            // A QualifiedValue is passed through BasicQualifiedValue.valueOf and the result is
            // unwrapped again, so nested wrappers are peeled one layer per call.
            return unwrapWrappedType(BasicQualifiedValue.valueOf(input));
        } else if (input instanceof JsonPrimitive || input instanceof JsonNull) {
            // JSON scalars and JSON null become Java values through JsonUtilities.json2Java.
            // JsonArray and JsonObject are not matched here and pass through untouched.
            return JsonUtilities.json2Java((JsonElement) input);
        } else if (input != null && input.getClass().isArray() && input.getClass().getComponentType()
                .isAssignableFrom(QualifiedValue.class)) {
            // Reached for arrays whose component type is QualifiedValue or any supertype of it,
            // Object[] included, so a plain Object[] is also rebuilt element by element into a new
            // Object[]. Primitive arrays and arrays of unrelated types fall to the final branch
            // unchanged.
            int size = Array.getLength(input);
            Object[] array = new Object[size];
            for (int i = 0; i < size; i++) {
                array[i] = unwrapWrappedType(Array.get(input, i));
            }
            return array;
        } else if (input instanceof Map) {
            // Keys are kept as they are and only values are unwrapped. The copy is always a
            // HashMap, so any ordering of the source map is not carried over.
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) input).entrySet()) {
                map.put(entry.getKey(), unwrapWrappedType(entry.getValue()));
            }
            return map;
        } else {
            // Null, lists, strings, numbers and JSON containers are returned as the same object.
            return input;
        }
    }

    /*
     * Single Argument Math functions.
     */

    /**
     * Function for some simple math methods like cos, sin, etc. However it does not implement Math.pow,
     * because that has two arguments.
     */
    public static class SingleArgMathFunction extends BaseFunction {

        /**
         * Name of the java.lang.Math method to call, or todegrees or toradians; it also appears in
         * the argument-count error. The no-argument constructor leaves it null, so setName must
         * run before execute or getType.
         */
        String name;
        /**
         * Parameter-type list for the reflective lookup. Asking for double.class selects overloads
         * such as Math.abs(double) rather than abs(int) or abs(long).
         */
        private static final Class<?>[] dArgType = new Class[]{double.class};


        public SingleArgMathFunction() {
        }

        public SingleArgMathFunction(String name) {
            this.name = name;
        }

        @Override
        public String getArgDocString() {
            return "number";
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv = args[0].execute();
            // The argument is converted to Double first. A null conversion result ends in the
            // shared error value, which discards the argument's own quality.
            Double arg = (Double) TypeUtilities.coerceNullSafe(qv.getValue(), Double.class);
            if (arg == null) {
                return EXPRESSION_EVAL_ERROR;
            }
            // Math spells these methods toDegrees and toRadians, and getDeclaredMethod matches
            // names case-sensitively, so the lowercase registered names are mapped before lookup.
            // For example, todegrees of 3.141592653589793 returns 180.0.
            String realName = name;
            if (realName.equals("todegrees")) {
                realName = "toDegrees";
            } else if (realName.equals("toradians")) {
                realName = "toRadians";
            }

            try {
                // The method is looked up again on every evaluation. The result keeps the
                // argument's quality; for example, sqrt(16) invokes Math.sqrt(16.0) and returns
                // 4.0.
                Method m = Math.class.getDeclaredMethod(realName, dArgType);
                return new BasicQualifiedValue(m.invoke(null, arg), qv.getQuality());
            } catch (Exception e) {
                // Any reflection failure, such as a name that is not a one-double Math method,
                // surfaces as an unchecked RuntimeException instead of an error-quality value.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void initArgs(Expression[] args) {
            // Arity is checked once when arguments are bound, which is why execute reads args[0]
            // without a length check.
            if (args.length != 1) {
                throw new RuntimeException("Function '" + name + "(number)' takes exactly 1 argument.");
            }
        }

        @Override
        public Class<?> getType() {
            // Reports the static result type. Every name registered in addMathFunctions yields
            // Double here, since none of them is round.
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


    /*
     * String functions.
     */

    public static class ConcatFunction extends BaseFunction {

        @Override
        public String getArgDocString() {
            return "string1, string2, ...";
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // Quality starts at Good and can only get worse as each argument's quality is folded
            // in.
            StringBuilder sb = new StringBuilder();
            QualityCode quality = QualityCode.Good;

            // Arguments are evaluated left to right, and each value is appended through
            // TypeUtilities.toString.
            for (Expression arg : args) {
                QualifiedValue qv = arg.execute();
                sb.append(TypeUtilities.toString(qv.getValue()));
                quality = QualityCode.worstOf(quality, qv.getQuality());
            }

            return new BasicQualifiedValue(sb.toString(), quality);
        }

        /**
         * There is no arity limit: concat() with no arguments returns an empty string with Good
         * quality, because the loop never runs.
         */
        @Override
        public void initArgs(Expression[] args) {
            // no real work to do here.
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }
    }

    /**
     * Splits a string by a regular expression and returns the pieces as a one-column dataset named
     * parts, one piece per row.
     */
    public static class SplitStringFunction extends BaseFunction {

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // The column name and type lists each hold one entry because the result dataset always
            // has a single String column.
            List<String> names = new ArrayList<>(1);
            names.add("parts");

            List<Class<?>> types = new ArrayList<>(1);
            types.add(String.class);
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());

            // Null text or a null pattern becomes an empty string. Splitting an empty string
            // yields a single empty part, so the dataset still has one row.
            String s = Objects.toString(qv1.getValue(), ""); // the string to split
            String regex = Objects.toString(qv2.getValue(), ""); // the split pattern

            // A limit of 0 matches String.split's default and drops trailing empty strings. For
            // example, split("a,b,,", ",") gives a and b, limit -1 keeps both empty parts, and
            // limit 2 gives a and "b,,".
            Integer limit = 0;
            if (args.length == 3) {
                QualifiedValue qv3 = args[2].execute();
                //get limit
                limit = (Integer) TypeUtilities.coerceNullSafe(qv3.getValue(), Integer.class);
                // Only a limit that is supplied but cannot be converted takes this exit; the
                // two-argument form never reaches it.
                if (limit == null) {
                    return EXPRESSION_EVAL_ERROR;
                }
                quality = QualityCode.worstOf(quality, qv3.getQuality());
            }
            // An invalid regular expression makes String.split throw PatternSyntaxException out of
            // execute rather than returning an error value.
            String[] parts = s.split(regex, limit);
            // The outer array has one entry to match the single column name, and the inner array
            // holds one cell per part, filled by the System.arraycopy below.
            Object[][] data = new Object[1][parts.length];
            //convert Strings to Objects
            System.arraycopy(parts, 0, data[0], 0, parts.length);
            //create dataset
            BasicDataset ds = new BasicDataset(names, types, data);
            return new BasicQualifiedValue(ds, quality);
        }

        @Override
        public void initArgs(Expression[] args) {
            // Only the optional limit may be omitted, so two or three arguments are accepted.
            if (args.length != 2 && args.length != 3) {
                throw new RuntimeException("Function split(string, regex, [limit]) takes 2-3 arguments.");
            }
        }

        @Override
        public String getArgDocString() {
            return "string, regex, [limit]";
        }


        @Override
        public Class<?> getType() {
            return Dataset.class;
        }
    }

    /**
     * Reads one bit of a number as 1 or 0, counting position 0 as the least significant bit.
     */
    public static class GetBitFunction extends AbstractFunction {

        final static String FUNC_NAME = "getBit";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 2;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();

            QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());
            // Both values are converted before either is checked. A null from either one returns
            // the shared error without the combined quality.
            Number val = TypeUtilities.toNumber(qv1.getValue());
            Number pos = TypeUtilities.toNumber(qv2.getValue());
            if (val == null) {
                return EXPRESSION_EVAL_ERROR;
            }
            if (pos == null) {
                return EXPRESSION_EVAL_ERROR;
            }

            // The value is widened to long and shifted right unsigned, so the target bit lands in
            // position 0 and negative numbers do not sign-extend. For example, getBit(5, 2) shifts
            // binary 101 to 1 and returns 1, while getBit(5, 1) shifts it to 10 and returns 0.
            long l = val.longValue();
            int p = pos.intValue();
            l = l >>> p;

            // Long.lowestOneBit(1L) is just 1, so this masks bit 0 of the shifted value.
            return new BasicQualifiedValue((l & Long.lowestOneBit(1L)) == Long.lowestOneBit(1L) ? 1 : 0, quality);
        }

        @Override
        public String getArgDocString() {
            return "number, position";
        }

        @Override
        public Class<?> getType() {
            return Integer.class;
        }
    }

    /**
     * Reports whether the argument's value is null; the value's quality plays no part.
     */
    public static class IsNullFunction extends AbstractFunction {

        public final static String FUNCTION_NAME = "isNull";

        @Override
        protected String getFunctionDisplayName() {
            return FUNCTION_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue val = args[0].execute();
            // Built with the one-argument constructor, so the input's quality, including any error
            // in it, is not carried to the result.
            return new BasicQualifiedValue(val.getValue() == null);
        }

        @Override
        public String getArgDocString() {
            return "value";
        }

        @Override
        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }
    }

    public static class IsGoodFunction extends AbstractFunction {
        final static String FUNC_NAME = "isGood";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();

            // Only the quality is inspected; a null value with Good quality still yields true.
            return new BasicQualifiedValue(qv1.getQuality().isGood());
        }

        @Override
        public String getArgDocString() {
            return "value";
        }

        @Override
        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }
    }

    /**
     * Implements Function directly instead of extending BaseFunction, so it supplies copy and the
     * lifecycle methods itself. Each constant pairs a display name with a QualityCode predicate.
     */
    public enum IsQualityFunction implements Function {

        IsBad("isBad", QualityCode::isBad),
        IsError("isError", QualityCode::isError),
        IsBadOrError("isBadOrError", QualityCode::isBadOrError),
        IsUncertain("isUncertain", QualityCode::isUncertain);

        private final String name;
        /**
         * Predicate applied to the argument's quality, supplied as a method reference on
         * QualityCode by each constant.
         */
        private final java.util.function.Function<QualityCode, Boolean> function;


        IsQualityFunction(String name, java.util.function.Function<QualityCode, Boolean> function) {
            this.name = name;
            this.function = function;
        }


        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            // Only the argument's quality is tested and its value is ignored. The Boolean result
            // gets its quality from the one-argument constructor, not from the argument.
            return new BasicQualifiedValue(function.apply(qv1.getQuality()));
        }

        @Override
        public void initArgs(Expression[] args) {
            // Arity is checked here because the enum has no validateNumArgs to rely on.
            if (args.length != 1) {
                throw new RuntimeException("Function '" + name + "(value)' does not work with " +
                    args.length + " arguments.");
            }
        }

        @Override
        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        public String getArgDocString() {
            return "value";
        }

        /**
         * Returning the constant itself instead of a new object works because the enum carries no
         * per-expression state.
         */
        @Override
        public Function copy() {
            return this;
        }

        /**
         * The enum keeps no context, listener or subscriptions, so connect, disconnect, startup
         * and shutdown have nothing to do.
         */
        @Override
        public void connect(CommonContext context, InteractionListener updateListener) {

        }

        @Override
        public void disconnect() {

        }

        @Override
        public void startup() {

        }

        @Override
        public void shutdown() {

        }
    }

    /**
     * Repeats a string a given number of times.
     */
    public static class RepeatFunction extends BaseFunction {

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());

            String s = TypeUtilities.toString(qv1.getValue());
            int repeat;

            // A ClassCastException from the numeric conversion returns an empty string with
            // Error_TypeConversion quality. That result is neither the shared error nor the
            // inputs' combined quality.
            try {
                repeat = TypeUtilities.toNumber(qv2.getValue()).intValue();
            } catch (ClassCastException e) {
                return new BasicQualifiedValue("", QualityCode.Error_TypeConversion);
            }

            // Negative counts are clamped to zero because String.repeat throws
            // IllegalArgumentException for them; repeat("ab", -2) therefore gives an empty string.
            if (repeat < 0) {
                repeat = 0;
            }

            // String.valueOf turns a null s into the text null, so a null input is repeated as
            // those four letters instead of throwing. For example, repeat("ab", 3) gives ababab.
            return new BasicQualifiedValue(String.valueOf(s).repeat(repeat), quality);
        }

        @Override
        public void initArgs(Expression[] args) {
            if (args.length != 2) {
                throw new RuntimeException("Function repeat(string, count) takes 2 arguments.");
            }
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }

        @Override
        public String getArgDocString() {
            return "string, count";
        }
    }

    /**
     * Finds the position of an element inside a string, a list, a JSON or document array, or a
     * Java array, searching forwards or backwards. A result of -1 means no match or an unsupported
     * container.
     */
    public static class IndexOfFunction extends BaseFunction {

        /**
         * When true, the search runs from the end, giving lastIndexOf behaviour.
         */
        boolean reverse;

        public IndexOfFunction(boolean reverse) {
            this.reverse = reverse;
        }

        /**
         * Defaults to a forward search.
         */
        public IndexOfFunction() {
            this(false);
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();

            QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());
            // Stays -1 unless one of the branches below finds a match, so unsupported container
            // types such as maps and datasets also return -1.
            int ret = -1;

            Object targetValue = qv1.getValue();
            Object lookupValue = qv2.getValue();

            // A null container is not an error: it returns -1 with the two arguments' combined
            // quality.
            if (targetValue == null) {
                return new BasicQualifiedValue(ret, quality);
            } else if (targetValue instanceof String) {
                // Strings are searched only for a String element; any other lookup type leaves -1,
                // so indexOf("a1", 1) returns -1. indexOf("hello", "l") returns 2, and lastIndexOf
                // returns 3.
                String target = (String) targetValue;
                if (lookupValue instanceof String) {
                    String val = (String) lookupValue;
                    if (reverse) {
                        ret = target.lastIndexOf(val);
                    } else {
                        ret = target.indexOf(val);
                    }
                }
            } else if (targetValue instanceof List) {
                // Only the lookup value is unwrapped. List elements are compared as stored, by
                // List.indexOf or lastIndexOf and therefore by equals.
                List<?> target = (List<?>) targetValue;
                try {
                    if (reverse) {
                        ret = target.lastIndexOf(unwrapWrappedType(lookupValue));
                    } else {
                        ret = target.indexOf(unwrapWrappedType(lookupValue));
                    }
                } catch (NullPointerException npe) {
                    // element not comparable; leave the result at -1
                }
            } else if (targetValue instanceof JsonArray || targetValue instanceof DocumentArray) {
                // A DocumentArray is converted to its JSON form first so both kinds share the scan
                // below; the cast assumes toJsonElement returns a JsonArray.
                if (targetValue instanceof DocumentArray) {
                    targetValue = ((DocumentArray) targetValue).toJsonElement();
                }
                JsonArray target = (JsonArray) targetValue;
                if (!reverse) {
                    for (int i = 0; i < target.size(); i++) {
                        // Each element is unwrapped from JSON to a Java value and compared with
                        // TypeUtilities.equals against the raw lookup value; the first hit stops
                        // the scan.
                        if (TypeUtilities.equals(unwrapWrappedType(target.get(i)), lookupValue)) {
                            ret = i;
                            break;
                        }
                    }
                } else {
                    // The reverse scan starts at the last index so that the highest matching
                    // position is reported.
                    for (int i = target.size() - 1; i >= 0; i--) {
                        if (TypeUtilities.equals(unwrapWrappedType(target.get(i)), lookupValue)) {
                            ret = i;
                            break;
                        }
                    }
                }
            } else if (targetValue.getClass().isArray()) {
                // Covers object and primitive arrays alike, since Array.get boxes primitives. For
                // [3, 5, 5] with element 5, indexOf returns 1 and lastIndexOf returns 2.
                if (!reverse) {
                    for (int i = 0; i < Array.getLength(targetValue); i++) {
                        // compare unwrapped values rather than QualifiedValues
                        Object arrayElement = unwrapWrappedType(Array.get(targetValue, i));
                        Object unwrappedLookup = unwrapWrappedType(lookupValue);
                        // Both sides are unwrapped so that an array of QualifiedValue can match a
                        // plain lookup value. The lookup is unwrapped again on each pass, which
                        // gives the same result every time.
                        if (TypeUtilities.deepEquals(arrayElement, unwrappedLookup, true)) {
                            ret = i;
                            break;
                        }
                    }
                } else {
                    for (int i = Array.getLength(targetValue) - 1; i >= 0; i--) {
                        // compare unwrapped values rather than QualifiedValues
                        Object arrayElement = unwrapWrappedType(Array.get(targetValue, i));
                        Object unwrappedLookup = unwrapWrappedType(lookupValue);
                        if (TypeUtilities.deepEquals(arrayElement, unwrappedLookup, true)) {
                            ret = i;
                            break;
                        }
                    }
                }
            }
            // Every branch that finishes without an early return shares this exit, which carries
            // the combined quality of both arguments.
            return new BasicQualifiedValue(ret, quality);
        }

        @Override
        public void initArgs(Expression[] args) {
            if (args.length != 2) {
                throw new RuntimeException("Function " +
                    (reverse ? "lastIndexOf" : "indexOf") + "(object, element) takes 2 arguments.");
            }
        }

        @Override
        public Class<?> getType() {
            return Integer.class;
        }

        @Override
        public String getArgDocString() {
            return "object, element";
        }

        public boolean isReverse() {
            return reverse;
        }

        public void setReverse(boolean reverse) {
            this.reverse = reverse;
        }
    }

    /**
     * Trims leading and trailing whitespace and keeps a null value as null.
     */
    public static class StringTrimFunction extends BaseFunction {

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            String s = null;
            if (qv1.getValue() != null) {
                // String.trim removes every leading and trailing character up to U+0020, which
                // covers spaces, tabs and line breaks but not other Unicode spaces.
                s = qv1.getValue().toString().trim();
            }
            return new BasicQualifiedValue(s, qv1.getQuality());
        }

        @Override
        public void initArgs(Expression[] args) {
            if (args.length != 1) {
                throw new RuntimeException("Function trim(string) takes 1 argument.");
            }
        }

        @Override
        public String getArgDocString() {
            return "string";
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }
    }

    /**
     * Escapes a string using plain string replacements rather than an API.
     */
    public static class EscapeSQL extends BaseFunction {

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();

            // Null becomes an empty string rather than the shared error, unlike trim, which keeps
            // null.
            String s = Objects.toString(qv1.getValue(), "");
            // Each single quote is doubled, so O'Brien becomes O''Brien.
            s = s.replace("'", "''");
            // Each backslash is doubled, so a\b becomes a\\b. Neither replacement introduces the
            // other's character, so the two steps give the same result in either order.
            s = s.replace("\\", "\\\\");

            return new BasicQualifiedValue(s, qv1.getQuality());
        }

        @Override
        public void initArgs(Expression[] args) {
            if (args.length != 1) {
                throw new RuntimeException("Function escapeSQL(string) takes 1 argument.");
            }
        }

        @Override
        public String getArgDocString() {
            return "string";
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }
    }

    public static class EscapeXML extends BaseFunction {

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            Object obj = qv1.getValue();

            String s;
            // A null value gives an empty string rather than null.
            if (obj == null) {
                s = "";
            } else {
                s = obj.toString();
                // Character quoting is done by XMLUtil.quoteCharacters on the value's toString
                // form.
                s = XMLUtil.quoteCharacters(s);
            }
            return new BasicQualifiedValue(s, qv1.getQuality());
        }

        @Override
        public void initArgs(Expression[] args) {
            if (args.length != 1) {
                throw new RuntimeException("Function escapeXML(string) takes 1 argument.");
            }
        }

        @Override
        public String getArgDocString() {
            return "string";
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }
    }

    /**
     * URL-encodes a value, choosing between two Guava escapers with an optional flag.
     */
    public static class UrlEncode extends BaseFunction {
        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            Object obj = qv1.getValue();
            String s;
            if (obj == null) {
                s = "";
            } else {

                Boolean useFragmentEscaper = false; // Default to form parameter escaping, which encodes spaces as '+'.
                // The flag argument is evaluated only when the first value is non-null; a null
                // value short-circuits to an empty string.
                if (args.length > 1) {
                    QualifiedValue qv2 = args[1].execute();
                    useFragmentEscaper = TypeUtilities.toBool(qv2.getValue());
                }

                // The form escaper encodes a space as +, while the fragment escaper encodes it as
                // %20 and leaves characters such as / and ? unescaped. So "a b" becomes a+b or
                // a%20b.
                Escaper escaper = useFragmentEscaper ? UrlEscapers.urlFragmentEscaper() :
                    UrlEscapers.urlFormParameterEscaper();
                // defaultString covers a null from TypeUtilities.toString by passing an empty
                // string to the escaper instead.
                s = escaper.escape(StringUtils.defaultString(TypeUtilities.toString(obj)));
            }
            return new BasicQualifiedValue(s, qv1.getQuality());
        }

        @Override
        public void initArgs(Expression[] args) {
            // Accepts one or two arguments; the optional second selects the fragment escaper.
            if (args.length < 1 || args.length > 2) {
                throw new RuntimeException("Function urlEncode(string) takes 1 or 2 arguments.");
            }

        }

        @Override
        public Class<?> getType() {
            return String.class;
        }

        @Override
        public String getArgDocString() {
            return "string, [usePercentEscape]";
        }
    }

    public static class StringCaseFunction extends BaseFunction {

        /**
         * Chooses upper case when true. The no-argument constructor leaves it false, so a bare
         * StringCaseFunction lowers text.
         */
        boolean upper = false;

        public StringCaseFunction(boolean upper) {
            this.upper = upper;
        }

        public StringCaseFunction() {
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            // The value is coerced to String with TypeUtilities.coerceGeneric before the case
            // change.
            String s = TypeUtilities.coerceGeneric(qv1.getValue(), String.class);
            if (upper) {
                // toUpperCase and toLowerCase without a Locale use the JVM default locale, so the
                // same input can convert differently on machines with different locale settings.
                s = s.toUpperCase();
            } else {
                s = s.toLowerCase();
            }
            return new BasicQualifiedValue(s, qv1.getQuality());
        }

        @Override
        public void initArgs(Expression[] args) {
            if (args.length != 1) {
                throw new RuntimeException("Function " + (upper ? "upper(string)" : "lower(string)") +
                    " takes 1 argument.");
            }
        }

        @Override
        public String getArgDocString() {
            return "string";
        }

        @Override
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
     * Replaces every literal occurrence of one substring with another.
     */
    public static class ReplaceFunction extends AbstractFunction {

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualifiedValue qv3 = args[2].execute();

            QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());
            quality = QualityCode.worstOf(quality, qv3.getQuality());

            // If any of the three strings is null or cannot be converted, the shared error is
            // returned without the combined quality.
            String source = coerceNullSafe(qv1.getValue(), String.class);
            if (source == null)
                return EXPRESSION_EVAL_ERROR;

            String find = coerceNullSafe(qv2.getValue(), String.class);
            if (find == null)
                return EXPRESSION_EVAL_ERROR;

            String replace = coerceNullSafe(qv3.getValue(), String.class);
            if (replace == null)
                return EXPRESSION_EVAL_ERROR;

            // String.replace works on literal text, not regex, and replaces every occurrence:
            // replace("a.b.c", ".", "-") gives a-b-c. An empty search string inserts the
            // replacement around every character, so replace("ab", "", "-") gives -a-b-.
            String ret = source.replace(find, replace);
            return new BasicQualifiedValue(ret, quality);
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 3;
        }

        @Override
        protected String getFunctionDisplayName() {
            return "replace";
        }

        @Override
        public String getArgDocString() {
            return "string, string, string";
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }
    }

    /**
     * Returns a number of leading or trailing characters; the name field selects which end.
     */
    public static class LeftOrRightFunction extends AbstractFunction {

        /**
         * These are the only name values execute distinguishes; anything not equal to LEFT is
         * treated as right.
         */
        public static final String LEFT = "left";
        public static final String RIGHT = "right";

        /**
         * left or right.
         */
        String name;

        /**
         * Leaves name null, so setName must run before execute or getFunctionDisplayName, both of
         * which read it.
         */
        @Deprecated
        public LeftOrRightFunction() {
            // nothing to do here
        }


        public LeftOrRightFunction(String name) {
            this.name = name;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());

            // A null string becomes empty, so left and right of null give an empty string rather
            // than an error.
            String s = Objects.toString(qv1.getValue(), "");
            Integer count = coerceNullSafe(qv2.getValue(), Integer.class);
            if (count == null) {
                return EXPRESSION_EVAL_ERROR;
            }
            // Negative counts clamp to zero and yield an empty string.
            count = Math.max(0, count);

            String ret;
            if (name.equals(LEFT)) {
                // The end index is capped at the string length: left("hello", 3) gives hel, and
                // left("hi", 5) gives hi.
                ret = s.substring(0, Math.min(count, s.length()));
            } else {
                // The start index is floored at zero: right("hello", 3) starts at 5 - 3 = 2 and
                // gives llo, while right("hi", 5) starts at 0 and gives hi.
                ret = s.substring(Math.max(0, s.length() - count));
            }
            return new BasicQualifiedValue(ret, quality);
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 2;
        }

        @Override
        protected String getFunctionDisplayName() {
            return name;
        }

        @Override
        public String getArgDocString() {
            return "string, charCount";
        }

        @Override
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
     * Returns part of a string using a zero-based start index and an exclusive end index, as
     * String.substring does.
     */
    public static class SubstringFunction extends BaseFunction {

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();

            QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());
            // A null string returns the shared error, unlike left and right, which treat null as
            // empty.
            if (qv1.getValue() == null) {
                return EXPRESSION_EVAL_ERROR;
            }
            String s = qv1.getValue().toString();
            // The start index is coerced to Integer but held as Number, which is why intValue is
            // called below.
            Number begin = coerceNullSafe(qv2.getValue(), Integer.class);
            if (begin == null) {
                return EXPRESSION_EVAL_ERROR;
            }

            String ret;
            if (args.length == 2) {
                // Indexes outside 0 to length, or an end before the start, make String.substring
                // throw StringIndexOutOfBoundsException out of execute. For example,
                // substring("hello", 1, 3) gives el.
                ret = s.substring(begin.intValue());
            } else {
                QualifiedValue qv3 = args[2].execute();
                Number end = coerceNullSafe(qv3.getValue(), Integer.class);
                if (end == null)
                    return EXPRESSION_EVAL_ERROR;

                // The end argument's quality is folded in only on the three-argument path.
                quality = QualityCode.worstOf(quality, qv3.getQuality());
                ret = s.substring(begin.intValue(), end.intValue());
            }

            return new BasicQualifiedValue(ret, quality);
        }

        @Override
        public void initArgs(Expression[] args) {
            if (args.length < 2 || args.length > 3) {
                throw new RuntimeException("Function substring(string, startIndex, [endIndex]) takes 2-3 arguments.");
            }
        }

        @Override
        public String getArgDocString() {
            return "string, startIndex, [endIndex]";
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }
    }

    /**
     * Builds a one-character string from a Unicode code point.
     */
    public static class CharFunction extends BaseFunction {

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualityCode quality = qv1.getQuality();

            Number codepoint = coerceNullSafe(qv1.getValue(), Integer.class);
            if (codepoint == null) {
                return EXPRESSION_EVAL_ERROR;
            }

            // Character.toString(int) produces a surrogate pair for supplementary code points and
            // throws IllegalArgumentException for values that are not valid code points. For
            // example, char(65) gives A.
            return new BasicQualifiedValue(Character.toString(codepoint.intValue()), quality);
        }

        @Override
        public void initArgs(Expression[] args) {
            if (args.length != 1) {
                throw new RuntimeException("Function char(number) takes one argument.");
            }
        }


        @Override
        public Class<?> getType() {
            return String.class;
        }

        @Override
        public String getArgDocString() {
            return "int";
        }
    }

    /**
     * Returns the Unicode code point of a single-character string.
     */
    public static class OrdinalFunction extends BaseFunction {

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualityCode quality = qv1.getQuality();

            if (qv1.getValue() == null) {
                return EXPRESSION_EVAL_ERROR;
            }

            String valueStr = qv1.getValue().toString();
            // Counts code points rather than chars, so a surrogate pair counts as one character
            // and passes. An empty string or a two-letter string returns the shared error;
            // ordinal("A") gives 65.
            if (valueStr.codePointCount(0, valueStr.length()) != 1) {
                return EXPRESSION_EVAL_ERROR;
            }

            return new BasicQualifiedValue(Character.codePointAt(valueStr, 0), quality);
        }

        @Override
        public void initArgs(Expression[] args) {
            if (args.length != 1) {
                throw new RuntimeException("Function ordinal(string) takes one argument.");
            }
        }


        @Override
        public Class<?> getType() {
            return Integer.class;
        }

        @Override
        public String getArgDocString() {
            return "string";
        }
    }

    /**
     * Returns the first argument whose value is not null.
     */
    public static class CoalesceFunction extends AbstractFunction {

        final static String FUNC_NAME = "coalesce";

        /**
         * Declared result type: Object unless a caller sets a narrower one. execute never consults
         * it.
         */
        private Class<?> type = Object.class;

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // Arguments are evaluated in order, and evaluation stops at the first non-null value,
            // so later arguments are never executed.
            for (Expression arg : args) {
                QualifiedValue qv = arg.execute();
                if (qv.getValue() != null) {
                    // The winning QualifiedValue is returned whole, keeping its own quality and
                    // timestamp. Qualities of the null arguments before it are not merged in.
                    return qv;
                }
            }
            // When every argument is null, the result is a null value built with the one-argument
            // constructor.
            return new BasicQualifiedValue(null);
        }

        @Override
        public String getArgDocString() {
            return "value1, value2, ...";
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        public void setType(Class<?> type) {
            this.type = type;
        }
    }

    /*
     * Color Functions.
     */

    public static class GradientFunction extends BaseFunction {

        /**
         * Linear interpolation of red, green, blue and alpha, with the percentage clamped to 0
         * through 1 so that 0 gives c1 and 1 gives c2. Blending red (255, 0, 0) with blue (0, 0,
         * 255) at 0.5 gives red 255 - 0.5 * 255 = 127.5 and blue 0 + 127.5, each truncated to 127
         * by the int cast.
         */
        public static Color blend(Color c1, Color c2, double percentage) {
            percentage = Math.max(0.0, Math.min(1.0, percentage));
            int r = (int) (c1.getRed() - (percentage * (c1.getRed() - c2.getRed())));
            int g = (int) (c1.getGreen() - (percentage * (c1.getGreen() - c2.getGreen())));
            int b = (int) (c1.getBlue() - (percentage * (c1.getBlue() - c2.getBlue())));
            int a = (int) (c1.getAlpha() - (percentage * (c1.getAlpha() - c2.getAlpha())));
            return new Color(r, g, b, a);
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualifiedValue qv3 = args[2].execute();
            QualifiedValue qv4 = args[3].execute();
            QualifiedValue qv5 = args[4].execute();

            // Quality is the worst of all five arguments, whichever colour is finally returned.
            QualityCode quality = QualityCode.worstOfAll(qv1.getQuality(), qv2.getQuality(), qv3.getQuality(),
                qv4.getQuality(), qv5.getQuality());

            double value = TypeUtilities.toDouble(qv1.getValue());
            double lo = TypeUtilities.toDouble(qv2.getValue());
            double hi = TypeUtilities.toDouble(qv3.getValue());
            Color c1 = TypeUtilities.toColor(qv4.getValue());
            Color c2 = TypeUtilities.toColor(qv5.getValue());

            // Out-of-range values snap to an end colour, and ties go to the nearer bound: a value
            // equal to low gives lowColor, and a value equal to high gives highColor.
            if (value <= lo) {
                return new BasicQualifiedValue(c1, quality);
            } else if (value >= hi) {
                return new BasicQualifiedValue(c2, quality);
            } else if (lo >= hi) {
                return new BasicQualifiedValue(Color.black, quality);
            }

            // Position of the value within the range, as a fraction: gradient(25, 0, 100, c1, c2)
            // blends at 25 / 100 = 0.25.
            double p = (value - lo) / (hi - lo);
            Color newColor = blend(c1, c2, p);
            return new BasicQualifiedValue(newColor, quality);
        }

        @Override
        public void initArgs(Expression[] args) {
            if (args.length != 5) {
                throw new RuntimeException("Function gradient(value, low, high, lowColor, highColor) " +
                    "takes exactly 5 arguments.");
            }
        }

        @Override
        public String getArgDocString() {
            return "number, low, high, lowColor, highColor";
        }

        @Override
        public Class<?> getType() {
            return Color.class;
        }
    }

    /**
     * Builds a colour from red, green and blue components, with optional alpha.
     */
    public static class CreateColorFunction extends AbstractFunction {

        final static String FUNC_NAME = "color";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualifiedValue qv3 = args[2].execute();

            QualityCode quality = QualityCode.worstOfAll(qv1.getQuality(), qv2.getQuality(), qv3.getQuality());

            Integer r = TypeUtilities.toInteger(qv1.getValue());
            Integer g = TypeUtilities.toInteger(qv2.getValue());
            Integer b = TypeUtilities.toInteger(qv3.getValue());

            // Alpha defaults to 255, fully opaque, when only three components are given.
            int a = 255;
            if (args.length == 4) {
                QualifiedValue qv4 = args[3].execute();
                quality = QualityCode.worstOf(quality, qv4.getQuality());
                a = TypeUtilities.toInteger(qv4.getValue());
            }
            // java.awt.Color rejects any component outside 0 to 255 with IllegalArgumentException,
            // which propagates out of execute. For example, color(255, 128, 0) gives an opaque
            // colour with those components.
            return new BasicQualifiedValue(new Color(r, g, b, a), quality);
        }

        @Override
        public Class<?> getType() {
            return Color.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            // Three or four arguments; the fourth is the optional alpha.
            return (num == 3) || (num == 4);
        }

        @Override
        public String getArgDocString() {
            return "red, green, blue, [alpha]";
        }
    }

    /**
     * Rounds to a whole number, or to a number of decimal places when a second argument is given.
     */
    public static class RoundFunction extends BaseFunction {

        /**
         * Result type that depends on arity and is set by initArgs. It is stored per instance,
         * which is why copy builds a fresh RoundFunction rather than reusing this one.
         */
        Class<?> type = Double.class;

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();

            // The value is coerced to Double up front for both forms.
            Double num = TypeUtilities.coerceGeneric(qv1.getValue(), Double.class);
            // Math.round rounds halves toward positive infinity, so round(2.5) gives 3 and
            // round(-2.5) gives -2.
            if (args.length == 1) {
                // unary round() returns a Long
                return new BasicQualifiedValue(Math.round(num), qv1.getQuality());
            }

            QualifiedValue qv2 = args[1].execute();
            Number places = coerceNullSafe(qv2.getValue(), Integer.class);
            if (places == null)
                return EXPRESSION_EVAL_ERROR;

            int iPlaces = places.intValue();
            // The value is formatted with a fixed number of decimals and parsed back.
            // Locale.ENGLISH keeps the decimal separator a dot, which Double.parseDouble requires;
            // round(3.14159, 2) formats 3.14 and returns the double 3.14.
            String s = String.format(Locale.ENGLISH, "%." + iPlaces + "f", num);
            return new BasicQualifiedValue(Double.parseDouble(s),
                QualityCode.worstOf(qv1.getQuality(), qv2.getQuality()));
        }

        @Override
        public Function copy() {
            return new RoundFunction();
        }

        @Override
        public void initArgs(Expression[] args) {
            // The declared type follows arity, so getType can report Long for round(x) and Double
            // for round(x, n) before evaluation.
            if (args.length == 1) {
                type = Long.class;
            } else if (args.length == 2) {
                type = Double.class;
            } else {
                throw new RuntimeException("Function 'round(number, [decimals])' takes exactly 1 or 2 arguments.");
            }
        }

        @Override
        public String getArgDocString() {
            return "number, [decimals]";
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        public void setType(Class<?> t) {
            this.type = t;
        }
    }

    public static class PowerFunction extends BaseFunction {

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            // Both operands are coerced before either is checked; if either is null, the shared
            // error is returned.
            Double num1 = (Double) TypeUtilities.coerceNullSafe(qv1.getValue(), Double.class);

            QualifiedValue qv2 = args[1].execute();
            Double num2 = (Double) TypeUtilities.coerceNullSafe(qv2.getValue(), Double.class);

            if (num1 == null || num2 == null) {
                return EXPRESSION_EVAL_ERROR;
            }

            // Math.pow follows IEEE rules, so pow(2, 10) gives 1024.0, and a negative base with a
            // fractional exponent gives NaN rather than an error.
            return new BasicQualifiedValue(Math.pow(num1, num2), QualityCode.worstOf(qv1.getQuality(), qv2.getQuality()));
        }

        @Override
        public void initArgs(Expression[] args) {
            if (args.length != 2) {
                throw new RuntimeException("Function 'pow(number, number)' takes exactly 2 arguments.");
            }
        }

        @Override
        public Function copy() {
            return new PowerFunction();
        }

        @Override
        public Class<?> getType() {
            return Double.class;
        }

        @Override
        public String getArgDocString() {
            return "number, number";
        }
    }

    /*
     * Control Flow functions.
     */

    public static class SwitchFunction extends AbstractFunction {

        final static String FUNC_NAME = "switch";
        private Class<?> type = Object.class;
        private Class<?> caseType;

        int length;

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        /**
         * Returns a fresh instance per copy, so each use keeps its own length and type fields.
         */
        @Override
        public Function copy() {
            return new SwitchFunction();
        }

        @Override
        protected boolean validateNumArgs(int num) {
            // Records the count and accepts even totals of at least four: the value, N cases, N
            // returns and a default, which is 2N + 2. For example, switch(x, 1, 2, "a", "b", "z")
            // has six arguments with N = 2.
            length = num;
            return num >= 4 && ((num % 2) == 0);
        }

        /**
         * Matches a value against a block of cases followed by a block of return values, and falls
         * back to the last argument.
         */
        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            int length = args.length;
            QualifiedValue switchQV = args[0].execute();
            QualityCode quality = switchQV.getQuality();
            Object switchVal = switchQV.getValue();

            // Cases sit at indexes 1 to N, where N = (length - 2) / 2. Since length / 2 equals N +
            // 1, the exclusive bound stops after case N; with six arguments the loop visits
            // indexes 1 and 2.
            for (int i = 1; i < length / 2; i++) {
                QualifiedValue caseQV = args[i].execute();
                // Each case evaluated so far contributes its quality even when it does not match,
                // but cases after a match are never executed.
                quality = QualityCode.worstOf(quality, caseQV.getQuality());
                Object caseCheck = caseQV.getValue();
                if (TypeUtilities.equals(switchVal, caseCheck)) {
                    // dist is N, the offset from case i to its return value. With six arguments, a
                    // match at index 1 returns args[3], and a match at index 2 returns args[4].
                    int dist = (length - 2) / 2;
                    QualifiedValue valQV = args[i + dist].execute();
                    quality = QualityCode.worstOf(quality, valQV.getQuality());
                    return new BasicQualifiedValue(valQV.getValue(), quality);
                }
            }

            // Reached only when no case matched; the default's quality joins that of the value and
            // every case.
            QualifiedValue fallbackQV = args[length - 1].execute();
            quality = QualityCode.worstOf(quality, fallbackQV.getQuality());
            return new BasicQualifiedValue(fallbackQV.getValue(), quality);
        }

        @Override
        public String getArgDocString() {
            return "value, case1, ...caseN, return1, ...returnN, returnDefault";
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        public void setType(Class<?> type) {
            this.type = type;
        }

        public Class<?> getCaseType() {
            return caseType;
        }

        public void setCaseType(Class<?> caseType) {
            this.caseType = caseType;
        }
    }

    /**
     * Like switch, but with each case directly followed by its return value.
     */
    public static class CaseFunction extends SwitchFunction {

        /**
         * Inherits validateNumArgs from SwitchFunction; its rule of an even count of at least four
         * also fits a value, case-return pairs and a default.
         */
        final static String FUNC_NAME = "case";

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            int length = args.length;
            QualifiedValue switchQV = args[0].execute();
            QualityCode quality = switchQV.getQuality();
            Object switchVal = switchQV.getValue();


            // Loop over the case statements and the values. If we find a match, return the value
            for (int i = 1; i < length - 1; i += 2) {
                QualifiedValue caseQV = args[i].execute();
                quality = QualityCode.worstOf(quality, caseQV.getQuality());
                Object caseCheck = caseQV.getValue();

                if (TypeUtilities.equals(switchVal, caseCheck)) {
                    QualifiedValue valQV = args[i + 1].execute();
                    quality = QualityCode.worstOf(quality, valQV.getQuality());
                    return new BasicQualifiedValue(valQV.getValue(), quality);
                }
            }

            QualifiedValue fallbackQV = args[length - 1].execute();
            quality = QualityCode.worstOf(quality, fallbackQV.getQuality());
            return new BasicQualifiedValue(fallbackQV.getValue(), quality);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public String getArgDocString() {
            return "value, case1, return1, ... caseN, returnN, returnDefault";
        }

        @Override
        public Function copy() {
            return new CaseFunction();
        }
    }

    /**
     * Replaces the quality attached to a value, or resets it when no code is given.
     */
    public static class ForceQualityFunction extends AbstractFunction {

        final static String FUNC_NAME = "forceQuality";

        private Class<?> type = Object.class;

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();

            if (args.length == 1) {
                // With one argument, the value keeps nothing of its original quality; the
                // one-argument constructor supplies the quality.
                return new BasicQualifiedValue(qv1.getValue());
            } else if (args.length == 2) {
                QualifiedValue qv2 = args[1].execute();
                // The second argument is a numeric quality code, translated through
                // DataQuality.getQualityFor into a QualityCode; coerce throws if it is not
                // numeric.
                Integer num = (Integer) TypeUtilities.coerce(qv2.getValue(), Integer.class);
                QualityCode quality = DataQuality.getQualityFor(num).getQualityCode();
                return new BasicQualifiedValue(qv1.getValue(), quality);
            } else {
                return EXPRESSION_EVAL_ERROR.derive(
                    "'" + FUNC_NAME + "' function expected one argument, or two arguments with a numeric second argument."
                );
            }
        }

        @Override
        public Function copy() {
            return new ForceQualityFunction();
        }

        @Override
        public String getArgDocString() {
            return "value, [qualityCode]";
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1 || num == 2;
        }

        public void setType(Class<?> type) {
            this.type = type;
        }
    }

    /**
     * Builds a value with an explicit quality level, an optional subcode and an optional
     * diagnostic message.
     */
    public static class QualifiedValueFunction extends AbstractFunction {

        final static String FUNC_NAME = "qualifiedValue";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // executeArg yields an Optional for the given index; an empty first argument returns
            // an error carrying a message.
            QualifiedValue value = executeArg(args, 0).orElse(null);
            if (value == null) {
                return EXPRESSION_EVAL_ERROR.derive(FUNC_NAME + " requires at least one argument.");
            }

            // The level comes from the second argument when present, otherwise from the value's
            // existing quality, and is then coerced to QualityCode.Level.
            Object levelObj = executeArg(args, 1).map(QualifiedValue::getValue)
                .orElse(value.getQuality().getLevel());
            QualityCode.Level level;
            try {
                level = (QualityCode.Level) TypeUtilities.coerce(levelObj, QualityCode.Level.class);
            } catch (ClassCastException e) {
                return EXPRESSION_EVAL_ERROR.derive(FUNC_NAME + " unable to parse quality code level.");
            }

            // The subcode likewise defaults to the existing quality's code.
            Object subcodeObj = executeArg(args, 2).map(QualifiedValue::getValue)
                .orElse(value.getQuality().getCode());

            int subcode;
            try {
                // The explicit Integer type witness fixes T. A null from coerceNullSafe makes
                // intValue throw NullPointerException, which the catch turns into the same subcode
                // error as a failed cast.
                subcode = DefaultFunctionFactory.<Integer>coerceNullSafe(subcodeObj, Integer.class).intValue();
            } catch (ClassCastException | NullPointerException e) {
                return EXPRESSION_EVAL_ERROR.derive(FUNC_NAME + " unable to parse subcode.");
            }

            // The diagnostic message is optional and stays null when the fourth argument is
            // absent.
            String diagnosticMsg = executeArg(args, 3)
                .map(QualifiedValue::getValue)
                .map(TypeUtilities::toString)
                .orElse(null);

            // The new QualityCode replaces the original quality, but the value is kept.
            QualityCode quality = new QualityCode(level, subcode, diagnosticMsg);

            return new BasicQualifiedValue(value.getValue(), quality);
        }

        @Override
        public Function copy() {
            return new QualifiedValueFunction();
        }

        @Override
        public String getArgDocString() {
            return "value, level, [subcode], [diagnostic]";
        }

        @Override
        protected boolean validateNumArgs(int num) {
            // Requires at least two arguments, with no upper bound; anything after the fourth is
            // never read.
            return num >= 2;
        }
    }

    /**
     * Sorts a dataset by one column, given as an index or a name, with an optional direction and
     * ordering mode.
     */
    public static class SortDatasetFunction extends AbstractFunction {

        final static String FUNC_NAME = "sortDataset";
        final static String DOC_STRING = "dataset, keyColumn, [ascending], [naturalOrdering]";
        final static Class<?> RETURN_TYPE = Dataset.class;

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {

            boolean ascending = true;
            boolean naturalOrdering = true;

            QualifiedValue datasetValue = args[0].execute();
            // The first argument is coerced to Dataset; a failed coerce throws out of execute.
            Dataset dataset = (Dataset) TypeUtilities.coerce(datasetValue.getValue(), Dataset.class);
            QualityCode quality = datasetValue.getQuality();

            QualifiedValue keyColumnValue = args[1].execute();
            int keyColumn;
            // A numeric key is taken as a column index; anything else is converted to a string and
            // resolved by name with getColumnIndex.
            if (TypeUtilities.isNumber(keyColumnValue.getValue().getClass())) {
                keyColumn = (Integer) TypeUtilities.coerce(keyColumnValue.getValue(), Integer.class);
            } else {
                String columnName = TypeUtilities.toString(keyColumnValue.getValue());
                keyColumn = dataset.getColumnIndex(columnName);
            }
            quality = QualityCode.worstOf(quality, keyColumnValue.getQuality());

            // ascending and naturalOrdering both default to true, and each optional argument's
            // quality joins the result only when it is supplied.
            if (args.length >= 3) {
                QualifiedValue ascendingValue = args[2].execute();
                ascending = (Boolean) TypeUtilities.coerce(ascendingValue.getValue(), Boolean.class);
                quality = QualityCode.worstOf(quality, ascendingValue.getQuality());
            }

            if (args.length == 4) {
                QualifiedValue naturalOrderingValue = args[3].execute();
                naturalOrdering = (Boolean) TypeUtilities.coerce(naturalOrderingValue.getValue(), Boolean.class);
                quality = QualityCode.worstOf(quality, naturalOrderingValue.getQuality());
            }

            // The ordering itself is done by DatasetUtilities.sort; this function only gathers its
            // parameters.
            Dataset sorted = DatasetUtilities.sort(dataset, keyColumn, ascending, naturalOrdering);

            return new BasicQualifiedValue(sorted, quality);
        }

        @Override
        protected boolean validateNumArgs(int num) {
            // Two to four arguments: the dataset, the key column, then the two optional flags.
            return num >= 2 && num < 5;
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public String getArgDocString() {
            return DOC_STRING;
        }

        @Override
        public Class<?> getType() {
            return RETURN_TYPE;
        }
    }

    /**
     * Returns a dataset containing only the listed columns, in the listed order.
     */
    public static class ColumnRearrangeFunction extends AbstractFunction {

        private static final String FUNC_NAME = "columnRearrange";

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {

            QualifiedValue datasetValue = args[0].execute();
            Dataset dataset = (Dataset) TypeUtilities.coerce(datasetValue.getValue(), Dataset.class);
            QualityCode quality = datasetValue.getQuality();

            // Columns are collected into a Jython PyList because DatasetUtilities.filterColumns
            // takes that type. Each entry is an index, either given directly or looked up by name.
            PyList columns = new PyList();
            for (int i = 1; i < args.length; i++) {
                QualifiedValue columnValue = args[i].execute();
                if (TypeUtilities.isNumber(columnValue.getValue().getClass())) {
                    columns.add(TypeUtilities.coerce(columnValue.getValue(), Integer.class));
                } else {
                    String columnName = TypeUtilities.toString(columnValue.getValue());
                    columns.add(dataset.getColumnIndex(columnName));
                }
                quality = QualityCode.worstOf(quality, columnValue.getQuality());
            }

            try {
                // Any exception from filterColumns becomes an error value; failures while
                // resolving columns in the loop above are not caught here.
                return new BasicQualifiedValue(DatasetUtilities.filterColumns(dataset, columns), quality);
            } catch (Exception e) {
                return EXPRESSION_EVAL_ERROR.derive("Error executing columnRearrange expression");
            }
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Class<?> getType() {
            return Dataset.class;
        }

        @Override
        public String getArgDocString() {
            return "dataset, col...";
        }
    }

    /**
     * Gives every column of a dataset a new name, in order.
     */
    public static class ColumnRenameFunction extends AbstractFunction {

        final static String FUNC_NAME = "columnRename";

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue datasetValue = args[0].execute();
            Dataset dataset = (Dataset) TypeUtilities.coerce(datasetValue.getValue(), Dataset.class);
            QualityCode quality = datasetValue.getQuality();

            // Exactly one new name per existing column is required, so columnRename(ds, "a", "b")
            // works only when ds has two columns.
            if (args.length - 1 != dataset.getColumnCount()) {
                return EXPRESSION_EVAL_ERROR.derive(
                    "The number of columns to be renamed must match the number of columns in the dataset");
            }

            List<String> colNames = Lists.newArrayList();
            for (int i = 1; i < args.length; i++) {
                QualifiedValue col = args[i].execute();
                colNames.add(TypeUtilities.toString(col.getValue()));
                quality = QualityCode.worstOf(quality, col.getQuality());
            }

            // A BasicDataset is built from the new names, the original column types and the source
            // dataset.
            return new BasicQualifiedValue(new BasicDataset(colNames, dataset.getColumnTypes(), dataset), quality);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Class<?> getType() {
            return Dataset.class;
        }

        @Override
        public String getArgDocString() {
            return "dataset, newName...";
        }
    }

    /**
     * Evaluates an expression and falls back to a second one on error quality or on any thrown
     * failure.
     */
    public static class TryFunction extends AbstractFunction {

        final static String FUNC_NAME = "try";

        private Class<?> type = Object.class;

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            try {
                // The first argument runs inside the try, so exceptions from anywhere in its
                // evaluation are intercepted.
                QualifiedValue v = args[0].execute();
                // Don't return error-quality values.
                if (!v.getQuality().isError()) {
                    // Only a quality for which isError is true triggers the fallback; any other
                    // quality returns the first value as-is.
                    return v;
                } else {
                    Logger.getLogger(TryFunction.class).debug("Returning second argument due to error quality.");
                    // The failover is executed only on the fallback paths, and its own exceptions
                    // are not caught.
                    return args[1].execute();
                }
            } catch (Throwable t) {
                // Catches Throwable, so Errors as well as exceptions from the first argument
                // select the failover; the cause is logged at debug level only.
                Logger.getLogger(TryFunction.class).debug(t);
                return args[1].execute();
            }
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 2;
        }

        @Override
        public Function copy() {
            return new TryFunction();
        }

        @Override
        public String getArgDocString() {
            return "expression, failover";
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        public void setType(Class<?> type) {
            this.type = type;
        }
    }

    /**
     * <p>
     * A function to get the underlying Java type of an Expression at runtime.
     * </p>
     *
     * @see java.lang.Object#getClass()
     */
    public static class TypeOfFunction extends BaseFunction {

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();

            if (qv1.getValue() == null) {
                return new BasicQualifiedValue("null");
            }
            // getSimpleName drops the package, so a string reports String and an object array
            // reports Object[]; a null value reports the word null.
            return new BasicQualifiedValue(qv1.getValue().getClass().getSimpleName());
        }

        @Override
        public void initArgs(Expression[] args) {
            if (args.length != 1) {
                throw new RuntimeException("Function typeOf(value) takes 1 argument.");
            }
        }

        @Override
        public String getArgDocString() {
            return "value";
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }
    }

    public static class QualityOfFunction extends BaseFunction {

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            // The QualityCode itself becomes the result's value; the result's own quality comes
            // from the one-argument constructor.
            return new BasicQualifiedValue(qv1.getQuality());
        }

        @Override
        public void initArgs(Expression[] args) {
            if (args.length != 1) {
                throw new RuntimeException("Function qualityOf(value) takes 1 argument.");
            }
        }

        @Override
        public String getArgDocString() {
            return "value";
        }

        @Override
        public Class<?> getType() {
            return QualityCode.class;
        }
    }

    public static class TimestampOfFunction extends BaseFunction {

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            // The argument's timestamp becomes the value of a new result.
            return new BasicQualifiedValue(qv1.getTimestamp());
        }

        @Override
        public void initArgs(Expression[] args) {
            if (args.length != 1) {
                throw new RuntimeException("Function timestampOf(value) takes 1 argument.");
            }
        }

        @Override
        public String getArgDocString() {
            return "value";
        }

        @Override
        public Class<?> getType() {
            return Date.class;
        }
    }

    /**
     * Simple if(X, y, z) function.
     */
    public static class IfFunction extends AbstractFunction {

        final static String FUNC_NAME = "if";

        private Class<?> type = Object.class;

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            // A null condition is an error rather than false, and neither branch is evaluated.
            if (qv1.getValue() == null) {
                return EXPRESSION_EVAL_ERROR.derive("If function got a null first argument");
            }

            /*
             * Note: The truth of the condition does not affect the quality of the result.
             * However, the quality of the condition DOES affect the quality of the result.
             */
            Object conditionObj = qv1.getValue();
            boolean condition;
            // Numbers count as true when their int value is non-zero, so 0.5 truncates to 0 and is
            // false, while 2 is true.
            if (TypeUtilities.isProperNumber(conditionObj.getClass())) {
                Number n = (Number) conditionObj;
                condition = n.intValue() != 0;
            } else if (TypeUtilities.isBoolean(conditionObj.getClass())) {
                // Booleans go through TypeUtilities.toBool. Strings and other types, even the text
                // true, fall to the error below.
                condition = TypeUtilities.toBool(conditionObj);
            } else {
                return EXPRESSION_EVAL_ERROR.derive(
                    "'" + FUNC_NAME + "' function expected a boolean or numeric first argument, but got a " +
                        conditionObj.getClass()
                );
            }

            // Only the chosen branch is evaluated, so the other branch may hold an expression that
            // would fail.
            int retIdx = condition ? 1 : 2;

            QualifiedValue retQV = args[retIdx].execute();
            // Quality merges the condition and the chosen branch; the unevaluated branch has no
            // effect.
            QualityCode quality = QualityCode.worstOf(qv1.getQuality(), retQV.getQuality());
            Object returnValue = retQV.getValue();

            return new BasicQualifiedValue(returnValue, quality);
        }

        @Override
        public Function copy() {
            return new IfFunction();
        }

        @Override
        public String getArgDocString() {
            return "condition, trueReturn, falseReturn";
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 3;
        }

        public void setType(Class<?> type) {
            this.type = type;
        }
    }

    /**
     * Converts a value to a fixed target type chosen by name, with an optional failover used when
     * the value is null or cannot be converted.
     */
    public static class CastFunction extends BaseFunction {

        String name;

        /**
         * Maps each cast name to its target class; it is filled once in the static block and only
         * read afterwards.
         */
        private static final Map<String, Class<?>> nameToTypes = new HashMap<>();

        static {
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


        /**
         * Leaves name null, so getType throws until setName supplies a known cast name.
         */
        public CastFunction() {
        }

        public CastFunction(String name) {
            this.name = name;
        }

        @Override
        public String getArgDocString() {
            return "value, [failover]";
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            Object obj = qv1.getValue();
            try {
                // Null input never reaches coercion. With a failover, the failover is converted
                // instead and returned with the failover's quality; without one, the original null
                // value is returned unchanged.
                if (obj == null) {
                    if (args.length == 2) {
                        QualifiedValue qv2 = args[1].execute();
                        Object obj2 = qv2.getValue();
                        Object retval2;
                        try {
                            retval2 = TypeUtilities.coerce(obj2, getType());
                        } catch (Exception e2) {
                            return EXPRESSION_EVAL_ERROR.derive(
                                String.format("Unable to cast failover value: '%s' to a(n) %s", obj2,
                                    TypeUtilities.getLastNameComponent(getType().getName()))
                            );

                        }
                        return new BasicQualifiedValue(retval2, qv2.getQuality());
                    } else {
                        return qv1;
                    }
                }

                Object retVal;
                // A Jython PyDataSet is converted through DatasetUtilities.toDataSet when the
                // target is a dataset; every other case uses TypeUtilities.coerce.
                if (getType() == Dataset.class && obj instanceof DatasetUtilities.PyDataSet) {
                    retVal = DatasetUtilities.toDataSet((DatasetUtilities.PyDataSet) obj);
                } else {
                    retVal = TypeUtilities.coerce(obj, getType());
                }
                return new BasicQualifiedValue(retVal, qv1.getQuality());
            } catch (ClassCastException e) {
                // When coerce throws ClassCastException, a failover is converted in place of the
                // value and returned with the failover's quality. If the failover cannot be
                // converted either, the error message names both values.
                if (args.length == 2) {
                    QualifiedValue qv2 = args[1].execute();
                    Object obj2 = qv2.getValue();
                    Object retval2;
                    try {
                        retval2 = TypeUtilities.coerce(obj2, getType());
                    } catch (Exception e2) {
                        return EXPRESSION_EVAL_ERROR.derive(
                            String.format("Unable to cast value: '%s' to a(n) %s\n" +
                                "Unable to cast failover value: '%s' to a(n) %s", obj,
                                TypeUtilities.getLastNameComponent(getType().getName()), obj2,
                                TypeUtilities.getLastNameComponent(getType().getName())
                            )
                        );

                    }
                    return new BasicQualifiedValue(retval2, qv2.getQuality());
                } else {
                    // Without a failover, a conversion failure becomes an error value whose
                    // message suggests adding one.
                    return EXPRESSION_EVAL_ERROR.derive(
                        String.format("Unable to cast value: '%s' to a(n) %s." +
                                " Try using a failover parameter in your cast function.", obj,
                            TypeUtilities.getLastNameComponent(getType().getName())
                        )
                    );

                }
            }

        }

        @Override
        public void initArgs(Expression[] args) {
            if (args.length < 1 || args.length > 2) {
                // The message uses the constructor's name, so the toStr alias reports toString
                // here.
                throw new RuntimeException("Function '" + name + "(value, [failover])' " +
                    "takes exactly 1 or 2 arguments.");
            }
        }

        @Override
        public Class<?> getType() {
            // An unregistered name throws RuntimeException. That exception is not a
            // ClassCastException, so execute does not route it to the failover.
            Class<?> cls = nameToTypes.get(name);
            if (cls == null) {
                throw new RuntimeException("Error in cast function. Function name '" + name + "' unknown.");
            }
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
     * Formats a number with a DecimalFormat pattern and asks for re-evaluation when the locale
     * changes.
     */
    public static class NumberFormatFunction extends AbstractFunction {

        final static String FUNC_NAME = "numberFormat";

        /**
         * Context and listener captured by connect. startup needs the context to subscribe to its
         * event bus, and onLocaleChange needs the listener.
         */
        CommonContext context;
        InteractionListener updateListener;
        /**
         * Tracks whether startup subscribed, so shutdown unsubscribes only an instance that is
         * actually registered.
         */
        boolean registered = false;


        @Override
        public void connect(CommonContext context, InteractionListener updateListener) {
            // Hands the context and listener to the parent as well before keeping its own
            // references.
            super.connect(context, updateListener);
            this.context = context;
            this.updateListener = updateListener;
        }

        @Override
        public void startup() {
            // Registering with the context's event bus makes onLocaleChange receive
            // LocaleChangeEvent through its Subscribe annotation. If connect has not run yet,
            // context is null and nothing is registered.
            if (context != null) {
                context.getEventBus().register(this);
                registered = true;
            }
        }

        @Override
        public void shutdown() {
            // Must run before disconnect, because disconnect clears the context that unregistering
            // needs.
            if (registered && context != null) {
                context.getEventBus().unregister(this);
                registered = false;
            }
        }

        @Override
        public void disconnect() {
            // Once the listener is cleared, a locale event that still arrives does nothing in
            // onLocaleChange.
            context = null;
            updateListener = null;
        }

        @Subscribe
        public void onLocaleChange(LocaleChangeEvent ignored) {
            if (updateListener != null) {
                updateListener.childInteractionUpdated();
            }
        }


        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Function copy() {
            // Each copy gets its own context, listener and registration flag.
            return new NumberFormatFunction();
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());

            Number num = TypeUtilities.toNumber(qv1.getValue());
            String pattern = TypeUtilities.toString(qv2.getValue());

            if (num != null && pattern != null) {
                // DecimalFormat's no-argument constructor takes its symbols from the default
                // locale, which is why locale changes matter: numberFormat(1234.5, "#,##0.00")
                // gives 1,234.50 in an English locale. An invalid pattern makes applyPattern throw
                // IllegalArgumentException.
                DecimalFormat format = new DecimalFormat(); //use defaults
                format.applyPattern(pattern);
                return new BasicQualifiedValue(format.format(num.doubleValue()), quality);
            }

            // A missing number or pattern gives null. The quality becomes Error_TypeConversion
            // only if the inputs were good; otherwise the worse input quality is kept.
            return new BasicQualifiedValue(
                null,
                quality.isGood() ? QualityCode.Error_TypeConversion : quality);
        }

        @Override
        public String getArgDocString() {
            return "number, pattern";
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 2;
        }
    }

    /**
     * Formats a string using {@link String#format} syntax.
     *
     * Example: stringFormat("Customer %d for this month is %d.", 1, 2) returns "Customer 1 for this month is 2."
     */
    public static class StringFormatFunction extends AbstractFunction {

        public static final String FUNCTION_NAME = "stringFormat";

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualityCode quality;

            QualifiedValue formatValue = args[0].execute();
            // A null format string is an error, but the remaining arguments may be null.
            String format = TypeUtilities.toString(formatValue.getValue());
            if (format == null) {
                return EXPRESSION_EVAL_ERROR.derive("First argument to stringFormat cannot be null");
            }

            quality = formatValue.getQuality();

            // The remaining values are passed raw to String.format, which uses the default locale.
            // A value that does not fit its specifier, such as text for %d, throws
            // IllegalFormatConversionException; stringFormat("%s-%s", "a", null) gives a-null.
            Object[] formatArgs = new Object[args.length - 1];
            for (int i = 1; i < args.length; i++) {
                QualifiedValue argValue = args[i].execute();
                formatArgs[i - 1] = argValue.getValue();
                quality = QualityCode.worstOf(quality, argValue.getQuality());
            }

            String value = String.format(format, formatArgs);
            return new BasicQualifiedValue(value, quality);
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }

        @Override
        public String getArgDocString() {
            return "format, args...";
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNCTION_NAME;
        }

    }

    /**
     * Returns the difference between two dates in a chosen unit as a double, positive when the
     * second date is later.
     */
    public static class DateDiffFunction extends AbstractFunction {

        final static String FUNC_NAME = "dateDiff";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualifiedValue qv3 = args[2].execute();

            QualityCode quality = QualityCode.worstOfAll(qv1.getQuality(), qv2.getQuality(), qv3.getQuality());

            // Each of the three arguments must be present, and each null gets its own message.
            Date date1 = coerceNullSafe(qv1.getValue(), Date.class);
            if (date1 == null)
                return EXPRESSION_EVAL_ERROR.derive("First argument to dateDiff must not be null");

            Date date2 = coerceNullSafe(qv2.getValue(), Date.class);
            if (date2 == null)
                return EXPRESSION_EVAL_ERROR.derive("Second argument to dateDiff must not be null");

            String s = coerceNullSafe(qv3.getValue(), String.class);
            if (s == null)
                return EXPRESSION_EVAL_ERROR.derive("Third argument to dateDiff must not be null");

            String units = s.toLowerCase();

            // A trailing s is dropped only from units longer than two characters, so ms survives,
            // while seconds, hrs and days become second, hr and day.
            if (units.length() > 2) {
                if (units.endsWith("s")) {
                    units = units.substring(0, units.length() - 1);
                }
            }

            // Shares the unit table of DateArithmeticFunction; an unknown unit returns the plain
            // shared error with no message.
            Integer calUnit = DateArithmeticFunction.UNITS.get(units);
            if (calUnit == null) {
                return EXPRESSION_EVAL_ERROR;
            }

            long t1 = date1.getTime();
            long t2 = date2.getTime();

            double diff;

            // The raw millisecond difference, date2 minus date1. MILLISECOND matches none of the
            // branches below, so the ms unit returns this value as-is.
            diff = t2 - t1;

            if (calUnit == Calendar.SECOND) {
                diff /= 1000.0;
            } else if (calUnit == Calendar.MINUTE) {
                // Fractional results are kept: dates 90 minutes apart with unit hour give
                // 5,400,000 / 3,600,000 = 1.5.
                diff /= (60 * 1000.0);
            } else if (calUnit == Calendar.HOUR_OF_DAY) {
                diff /= (60 * 60 * 1000.0);
            } else if (calUnit == Calendar.DAY_OF_MONTH) {
                // Calendar.DATE, which the day unit maps to, is the same constant as DAY_OF_MONTH,
                // so day lands here and divides by 86,400,000.
                diff /= (24 * 60 * 60 * 1000.0);
            } else if (calUnit == Calendar.WEEK_OF_YEAR) {
                diff /= (7 * 24 * 60 * 60 * 1000.0);
            } else if (calUnit == Calendar.MONTH || calUnit == Calendar.YEAR) {

                // Months and years are counted from calendar fields in the default time zone,
                // ignoring day and time, so two moments a day apart across a month boundary differ
                // by one month.
                Calendar c1 = Calendar.getInstance();
                c1.setTime(date1);
                Calendar c2 = Calendar.getInstance();
                c2.setTime(date2);

                int year1 = c1.get(Calendar.YEAR);
                int year2 = c2.get(Calendar.YEAR);

                int month1 = c1.get(Calendar.MONTH);
                int month2 = c2.get(Calendar.MONTH);

                if (calUnit == Calendar.MONTH) {
                    // Months are zero-based, so going from a November (10) to the following
                    // February (1) gives 1 * 12 + (1 - 10) = 3.
                    diff = (year2 - year1) * 12;
                    diff += (month2 - month1);
                } else {
                    // Years subtract the year fields only, so the last day of one year and the
                    // first day of the next differ by one.
                    diff = (year2 - year1);
                }

            }

            return new BasicQualifiedValue(diff, quality);
        }

        @Override
        public String getArgDocString() {
            return "date, date, field";
        }

        @Override
        public Class<?> getType() {
            return Double.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 3;
        }
    }

    /**
     * Reads one calendar field from a date.
     */
    public static class DateExtractFunction extends AbstractFunction {

        final static String FUNC_NAME = "dateExtract";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();

            QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());

            Date date = coerceNullSafe(qv1.getValue(), Date.class);
            if (date == null)
                return EXPRESSION_EVAL_ERROR;
            String units = coerceNullSafe(qv2.getValue(), String.class);
            if (units == null)
                return EXPRESSION_EVAL_ERROR;

            // The unit is normalised as in dateDiff: lower case, with a trailing s dropped only
            // when the unit is longer than two characters.
            units = units.toLowerCase();

            if (units.length() > 2) {
                if (units.endsWith("s")) {
                    units = units.substring(0, units.length() - 1);
                }
            }

            Integer calUnit = DateArithmeticFunction.UNITS.get(units);
            if (calUnit == null) {
                return EXPRESSION_EVAL_ERROR;
            }

            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // Calendar.get returns raw field values in the default time zone. Months are
            // zero-based, so a March date returns 2 for month, and day-of-week starts at 1 for
            // Sunday.
            int ret = c.get(calUnit);
            return new BasicQualifiedValue(ret, quality);
        }

        @Override
        public String getArgDocString() {
            return "date, field";
        }

        @Override
        public Class<?> getType() {
            return Integer.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 2;
        }

    }

    /**
     * Lightens or darkens a colour using java.awt.Color's own brighter and darker methods.
     */
    public static class ColorChanger extends AbstractFunction {

        static final int DARKER = 0;
        static final int BRIGHTER = 1;

        /**
         * Mode defaults to BRIGHTER, which the no-argument constructor keeps.
         */
        int mode = BRIGHTER;

        public ColorChanger(int mode) {
            this.mode = mode;
        }

        public ColorChanger() {
        }

        @Override
        protected String getFunctionDisplayName() {
            // The display name follows the mode; a mode other than the two constants throws here.
            switch (mode) {
                case DARKER:
                    return "darker";
                case BRIGHTER:
                    return "brighter";
                default:
                    throw new IllegalArgumentException("Unknown mode");
            }
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv = args[0].execute();

            Color in = coerceNullSafe(qv.getValue(), Color.class);

            if (in == null)
                return EXPRESSION_EVAL_ERROR;

            Color ret;

            switch (mode) {
                case DARKER:
                    // Color.darker and Color.brighter scale the RGB channels by a fixed factor and
                    // return new objects, leaving the input untouched.
                    ret = in.darker();
                    break;
                case BRIGHTER:
                    ret = in.brighter();
                    break;
                default:
                    return EXPRESSION_EVAL_ERROR;
            }
            // The result keeps the input colour's quality.
            return new BasicQualifiedValue(ret, qv.getQuality());
        }

        @Override
        public String getArgDocString() {
            return "color";
        }

        @Override
        public Class<?> getType() {
            return Color.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

    }

    /**
     * Tests whether a time falls between a start and an end, inclusive; a start and end on the
     * first day of 1970 are treated as times of day only.
     */
    public static class TimeBetweenFunction extends AbstractFunction {

        final static String FUNC_NAME = "timeBetween";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue time = args[0].execute();
            QualifiedValue start = args[1].execute();
            QualifiedValue end = args[2].execute();

            QualityCode qual = QualityCode.worstOfAll(time.getQuality(), start.getQuality(), end.getQuality());

            // Any non-good input quality returns false with that quality before the dates are
            // examined.
            if (!qual.isGood()) {
                return new BasicQualifiedValue(false, qual);
            }

            Date t = TypeUtilities.toDate(time.getValue());
            Date s = TypeUtilities.toDate(start.getValue());
            Date e = TypeUtilities.toDate(end.getValue());

            // Sentinel year and day: a start and end that both fall on day 1 of 1970 in the
            // default time zone are treated as pure times of day.
            int smallestYear = 1970;
            int smallestDayOfYr = 1;

            //If start and end both fall on Jan 1, 1970, treat them as times of day
            //on the same date as the tested time
            Calendar calendarS = Calendar.getInstance();
            Calendar calendarE = Calendar.getInstance();
            Calendar calendarT = Calendar.getInstance();
            calendarS.setTime(s);
            calendarE.setTime(e);
            calendarT.setTime(t);

            if (calendarS.get(Calendar.YEAR) == smallestYear && calendarS.get(Calendar.DAY_OF_YEAR) == smallestDayOfYr &&
                calendarE.get(Calendar.YEAR) == smallestYear && calendarE.get(Calendar.DAY_OF_YEAR) == smallestDayOfYr) {
                // Both bounds are moved onto the tested time's year and day, keeping their hours,
                // minutes and seconds. A start of 08:00 and an end of 17:00 are then compared
                // against the tested moment on its own date.
                calendarS.set(Calendar.YEAR, calendarT.get(Calendar.YEAR));
                calendarS.set(Calendar.DAY_OF_YEAR, calendarT.get(Calendar.DAY_OF_YEAR));
                s = calendarS.getTime();
                calendarE.set(Calendar.YEAR, calendarT.get(Calendar.YEAR));
                calendarE.set(Calendar.DAY_OF_YEAR, calendarT.get(Calendar.DAY_OF_YEAR));
                e = calendarE.getTime();
            }

            // Both ends are inclusive, and the good-quality result uses the one-argument
            // constructor.
            return new BasicQualifiedValue(t.getTime() >= s.getTime() && t.getTime() <= e.getTime());
        }

        @Override
        public String getArgDocString() {
            return "date,date,date";
        }

        @Override
        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 3;
        }

    }

    /**
     * Adds a signed amount of a named calendar unit to a date. The class also owns the unit table
     * used by dateDiff and dateExtract.
     */
    public static class DateArithmeticFunction extends AbstractFunction {

        final static String FUNC_NAME = "dateArithmetic";

        /**
         * Lower-case singular unit names and short aliases, mapped to Calendar field constants.
         * The map is filled once in the static block and wrapped with Collections.synchronizedMap.
         */
        static final Map<String, Integer> UNITS = Collections.synchronizedMap(new HashMap<>());


        static {
            UNITS.put("ms", Calendar.MILLISECOND);
            UNITS.put("second", Calendar.SECOND);
            UNITS.put("sec", Calendar.SECOND);
            UNITS.put("minute", Calendar.MINUTE);
            UNITS.put("min", Calendar.MINUTE);
            UNITS.put("hour", Calendar.HOUR_OF_DAY);
            UNITS.put("hr", Calendar.HOUR_OF_DAY);
            UNITS.put("day", Calendar.DATE);
            UNITS.put("dayofweek", Calendar.DAY_OF_WEEK);
            UNITS.put("dayofyear", Calendar.DAY_OF_YEAR);
            UNITS.put("week", Calendar.WEEK_OF_YEAR);
            UNITS.put("month", Calendar.MONTH);
            UNITS.put("year", Calendar.YEAR);
        }


        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualifiedValue qv3 = args[2].execute();
            QualityCode quality = QualityCode.worstOfAll(qv1.getQuality(), qv2.getQuality(), qv3.getQuality());

            Date date = TypeUtilities.coerceGeneric(qv1.getValue(), Date.class);
            Number quantity = TypeUtilities.coerceGeneric(qv2.getValue(), Number.class);
            String units = TypeUtilities.coerceGeneric(qv3.getValue(), String.class).toLowerCase();

            // A trailing s is removed only when the name is not already a key, so ms stays intact,
            // while hours, mins and days become hour, min and day.
            if (!UNITS.containsKey(units) && units.endsWith("s")) {
                units = units.substring(0, units.length() - 1);
            }

            Integer calUnit = UNITS.get(units);
            if (calUnit == null) {
                return EXPRESSION_EVAL_ERROR.derive("Error in '" + FUNC_NAME +
                    "' function. Date unit: '" + units + "' unknown.");
            }

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            // Calendar.add carries overflow into larger fields. The amount is truncated by
            // intValue, so 1.9 hours adds one hour, and dateArithmetic(d, -2, "hours") moves two
            // hours back.
            c.add(calUnit, quantity.intValue());

            // The result is a new Date; the input date is not modified.
            return new BasicQualifiedValue(c.getTime(), quality);
        }

        @Override
        public Class<?> getType() {
            return Date.class;
        }

        @Override
        public String getArgDocString() {
            return "date, number, field";
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 3;
        }
    }

    /**
     * Formats a date with a SimpleDateFormat pattern and refreshes on locale changes, as
     * numberFormat does.
     */
    public static class DateFormatFunction extends AbstractFunction {
        final static String FUNC_NAME = "dateFormat";

        /**
         * Pattern aliases, matched by the exact, case-sensitive pattern string; other patterns are
         * used as given.
         */
        static final Map<String, String> specialFormats = Collections.synchronizedMap(new HashMap<>());

        static {
            specialFormats.put("%mysql", "yyyy-MM-dd HH-mm-ss");
            specialFormats.put("%postgresql", "yyyy-MM-dd HH:mm:ss");
        }

        CommonContext context;
        InteractionListener updateListener;
        boolean registered = false;


        @Override
        public void connect(CommonContext context, InteractionListener updateListener) {
            // Only stores the context and listener; startup performs the event bus registration.
            this.context = context;
            this.updateListener = updateListener;
        }

        @Override
        public void startup() {
            if (context != null) {
                context.getEventBus().register(this);
                registered = true;
            }
        }

        @Override
        public void shutdown() {
            // Must run before disconnect, which clears the context needed to unregister.
            if (registered && context != null) {
                context.getEventBus().unregister(this);
                registered = false;
            }
        }

        @Override
        public void disconnect() {
            context = null;
            updateListener = null;
        }

        @Subscribe
        public void onLocaleChange(LocaleChangeEvent ignored) {
            // Triggers re-evaluation so that month and day names follow the new locale.
            if (updateListener != null) {
                updateListener.childInteractionUpdated();
            }
        }


        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Function copy() {
            return new DateFormatFunction();
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());
            // A null or unconvertible date leads to an error value with a message.
            Date date = (Date) TypeUtilities.coerceNullSafe(qv1.getValue(), Date.class);
            String pattern = TypeUtilities.toString(qv2.getValue());

            if (date != null) {
                String formattedDate;
                if (pattern == null) {
                    // Without a pattern, the date's own toString form is returned.
                    formattedDate = date.toString();
                } else {
                    if (specialFormats.containsKey(pattern)) {
                        pattern = specialFormats.get(pattern);
                    }

                    // A new formatter is built on each evaluation, so no formatter state is shared
                    // between calls, and an invalid pattern makes applyPattern throw
                    // IllegalArgumentException. For example, dateFormat(d, "yyyy-MM-dd") gives the
                    // four-digit year, month and day joined by dashes.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(); //use system locale
                    dateFormat.applyPattern(pattern);
                    formattedDate = dateFormat.format(date);
                }
                return new BasicQualifiedValue(formattedDate, quality);
            } else {
                return EXPRESSION_EVAL_ERROR.derive(
                    "Date argument to " + FUNC_NAME + " function cannot be null");
            }
        }

        @Override
        public String getArgDocString() {
            return "date, pattern";
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 2;
        }
    }

    /**
     * Finds the first dataset row whose lookup column equals a value and returns that row's result
     * column, or else a no-match value.
     */
    public static class LookupFunction extends AbstractFunction {

        final static String FUNC_NAME = "lookup";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Function copy() {
            return new LookupFunction();
        }


        @Override
        protected boolean validateNumArgs(int num) {
            // Three to five arguments; the two column selectors are optional.
            return num >= 3 && num <= 5;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue datasetQv = args[0].execute();
            QualifiedValue lookupQv = args[1].execute();
            // The no-match argument is evaluated even when a row matches, because its value's
            // class decides how a found result is converted.
            QualifiedValue noneMatchQv = args[2].execute();

            // The no-match argument's quality joins only when no row matches.
            QualityCode quality = QualityCode.worstOf(datasetQv.getQuality(), lookupQv.getQuality());

            Dataset ds = (Dataset) TypeUtilities.coerceNullSafe(datasetQv.getValue(), Dataset.class);
            if (ds == null) {
                // A value that is not a dataset returns QualifiedValue.UNKNOWN through derive
                // instead of the shared error.
                return QualifiedValue.UNKNOWN.derive();
            }
            Object lookupValue = lookupQv.getValue();

            // By default, column 0 is searched and column 1 is returned.
            int lookupCol = 0;
            int resultCol = 1;

            if (args.length > 3) {
                QualifiedValue qv4 = args[3].execute();
                quality = QualityCode.worstOf(quality, qv4.getQuality());

                Object arg = qv4.getValue();
                if (arg instanceof String) {
                    // String selectors are column names resolved by getColumnIndex; anything else
                    // is coerced to an int index.
                    lookupCol = ds.getColumnIndex((String) arg);
                } else {
                    lookupCol = TypeUtilities.coerceGeneric(arg, int.class);
                }
            }

            if (args.length > 4) {
                QualifiedValue qv5 = args[4].execute();
                quality = QualityCode.worstOf(quality, qv5.getQuality());

                Object arg = qv5.getValue();
                if (arg instanceof String) {
                    resultCol = ds.getColumnIndex((String) arg);
                } else {
                    resultCol = TypeUtilities.coerceGeneric(arg, int.class);
                }
            }

            // A linear scan in which the first equal row wins, compared with TypeUtilities.equals.
            for (int i = 0; i < ds.getRowCount(); i++) {
                Object probe = ds.getValueAt(i, lookupCol);
                if (TypeUtilities.equals(lookupValue, probe)) {
                    Object ret = ds.getValueAt(i, resultCol);
                    if (ret != null) {
                        // A found non-null result is coerced to the no-match value's class, so
                        // lookup(ds, key, 0) yields a number and lookup(ds, key, "") yields a
                        // string. A null no-match value makes Object the target, and a null result
                        // is returned as null.
                        Class<?> type = noneMatchQv.getValue() != null ?
                            noneMatchQv.getValue().getClass() : Object.class;

                        ret = TypeUtilities.coerce(ret, type);
                    }
                    return new BasicQualifiedValue(ret, quality);
                }
            }

            quality = QualityCode.worstOf(quality, noneMatchQv.getQuality());
            return new BasicQualifiedValue(noneMatchQv.getValue(), quality);
        }

        /**
         * Accepts a type and ignores it.
         */
        public void setType(Class<?> cls) { // NOPMD unused method.
            // do nothing
        }

        @Override
        public String getArgDocString() {
            return "dataset, lookupValue, noMatchValue, [lookupColumn], [resultColumn]";
        }
    }

    /**
     * Finds the earliest or latest date, either in a dataset column or among a list of date
     * arguments.
     */
    public static class DataSetDateAggregateFunction extends AbstractFunction {

        protected String funcName;

        /**
         * Schema for wrapping loose date arguments in a one-column dataset named Date, so both
         * input forms share the scan below.
         */
        static List<String> fakeDSNames = Collections.singletonList("Date");
        static List<Class<?>> fakeDSTypes = new ArrayList<>(1);

        static {
            fakeDSTypes.add(Date.class);
        }

        public DataSetDateAggregateFunction() {
        }

        public DataSetDateAggregateFunction(String name) {
            this.funcName = name;
        }

        @Override
        protected String getFunctionDisplayName() {
            return funcName;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualityCode quality = qv1.getQuality();
            Object arg0 = qv1.getValue();

            Dataset ds;
            int colNum;
            if (arg0 instanceof Dataset) {
                ds = (Dataset) arg0;
                QualifiedValue qv2 = args[1].execute();
                quality = QualityCode.worstOf(quality, qv2.getQuality());
                Object arg1 = qv2.getValue();

                colNum = -1;
                // A number is taken directly as a column index; a string is matched against column
                // names, ignoring case.
                if (arg1 instanceof Number) {
                    colNum = ((Number) arg1).intValue();
                } else if (arg1 instanceof String) {
                    String colName = (String) arg1;
                    boolean found = false;
                    for (int i = 0; i < ds.getColumnNames().size(); i++) {
                        if (ds.getColumnNames().get(i).equalsIgnoreCase(colName)) {
                            colNum = i;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        return EXPRESSION_EVAL_ERROR.derive(
                            String.format("The dataset given to the %s aggreggate expression doesn't contain column '%s'",
                                funcName, colName));
                    }
                } else {
                    return EXPRESSION_EVAL_ERROR.derive(
                        String.format("The second argument to aggregate expression '%s' isn't a column index or name.",
                            funcName));
                }

                // Rejects indexes outside the dataset, including negative ones.
                if (colNum >= ds.getColumnCount() || colNum < 0) {
                    return EXPRESSION_EVAL_ERROR.derive(
                        String.format("The dataset given to aggregate expression '%s' doesn't have a column %d",
                            funcName, colNum));
                }
            } else if (arg0 == null || arg0 instanceof Date) {
                // A null or Date first argument means every argument is a date, and each one
                // occupies one cell of a single-column table.
                Object[][] dates;
                dates = new Object[1][args.length];

                Date d;
                try {
                    // A value that cannot be converted becomes a null cell rather than an error,
                    // so the remaining dates are still compared.
                    d = (Date) TypeUtilities.coerceNullSafe(arg0, Date.class);
                    dates[0][0] = d;
                } catch (ClassCastException cce) {
                    dates[0][0] = null;
                }
                for (int i = 1; i < args.length; i++) {
                    QualifiedValue qv = args[i].execute();
                    quality = QualityCode.worstOf(quality, qv.getQuality());
                    Object o = qv.getValue();
                    if (o == null) {
                        dates[0][i] = null;
                    } else {
                        try {
                            d = (Date) TypeUtilities.coerceNullSafe(o, Date.class);
                            dates[0][i] = d;
                        } catch (ClassCastException cce) {
                            dates[0][i] = null;
                        }
                    }
                }

                // colNum 0 is the single Date column of the wrapped table.
                ds = new BasicDataset(fakeDSNames, fakeDSTypes, dates);
                colNum = 0;
            } else {
                return EXPRESSION_EVAL_ERROR.derive(
                    "First argument to an aggregate expression function must be a Dataset or a Date");
            }

            Class<?> colType = ds.getColumnType(colNum);
            // The column must hold Date or a subclass; if the dataset path selects a non-date
            // column, it gets this error.
            if (Date.class.isAssignableFrom(colType)) {

                // Only minDate, in any letter case, computes the minimum; every other name
                // computes the maximum.
                if (funcName.equalsIgnoreCase("minDate")) {

                    Date min = null;
                    for (int i = 0; i < ds.getRowCount(); i++) {
                        Date date = ((Date) ds.getValueAt(i, colNum));
                        // Null cells are skipped, so a column with no dates gives a null result.
                        if (date == null) {
                            continue;
                        }
                        if (min == null || date.getTime() < min.getTime()) {
                            min = date;
                        }
                    }
                    return new BasicQualifiedValue(min, quality);
                } else {
                    Date max = null;
                    for (int i = 0; i < ds.getRowCount(); i++) {
                        Date date = ((Date) ds.getValueAt(i, colNum));
                        if (date == null) {
                            continue;
                        }
                        if (max == null || date.getTime() > max.getTime()) {
                            max = date;
                        }
                    }
                    return new BasicQualifiedValue(max, quality);
                }

            } else {
                return EXPRESSION_EVAL_ERROR.derive(
                    String.format("Column %d in aggregate expression '%s' isn't a date.", colNum, funcName));
            }
        }

        @Override
        public String getArgDocString() {
            return "dataset, columnIndex OR date, date...";
        }

        @Override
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
     * Numeric aggregates over a dataset column, an array, a list, a JSON or document array, or
     * loose number arguments.
     */
    public static class DataSetAggregateFunction extends AbstractFunction {

        protected String funcName;

        /**
         * One constant per aggregate name. funcName is resolved with Calculations.valueOf, so the
         * constant names must equal the registered function names.
         */
        private enum Calculations {
            /**
             * Nulls and NaN are skipped; with nothing left, the sum is null rather than 0. For
             * example, sum(1, null, 2) gives 3.0.
             */
            sum(input -> {
                double sum = 0.0;
                boolean valueFound = false;
                for (Number num : input) {
                    if (num == null || Double.isNaN(num.doubleValue())) {
                        continue;
                    }

                    valueFound = true;
                    sum += num.doubleValue();
                }

                if (valueFound) {
                    return sum;
                }

                return null;
            }),

            /**
             * Divides by the number of values actually counted: mean(2, 4, NaN) gives 6 / 2 = 3.0.
             */
            mean(input -> {
                double sum = 0.0;
                int realCount = 0;
                for (Number num : input) {
                    if (num == null || Double.isNaN(num.doubleValue())) {
                        continue;
                    }

                    sum += num.doubleValue();
                    realCount++;
                }

                if (realCount == 0) {
                    return null;
                }

                return sum / realCount;
            }),

            /**
             * Population standard deviation, dividing by the count rather than the count minus 1.
             * For 2, 4, 4, 4, 5, 5, 7, 9 the mean is 5, the squared deviations sum to 32, 32 / 8 =
             * 4, and the root is 2.0.
             */
            stdDev(input -> {
                // Reuses mean's function, so the same null and NaN filtering applies to both
                // passes.
                Double mean = Calculations.mean.aggregate.apply(input);
                if (mean == null) {
                    return null;
                }

                int realCount = 0;
                double sum = 0.0;
                for (Number num : input) {
                    if (num == null || Double.isNaN(num.doubleValue())) {
                        continue;
                    }
                    sum += Math.pow(num.doubleValue() - mean, 2);
                    realCount++;
                }

                if (realCount == 0) {
                    return null;
                }

                sum /= realCount;
                return Math.sqrt(sum);
            }),

            /**
             * For an even count, the two middle values are averaged: 1, 3, 2, 4 sorts to 1, 2, 3,
             * 4 and gives (2 + 3) / 2 = 2.5. An odd count takes the single middle value.
             */
            median(input -> {
                List<Double> vals = sorted(input);
                if (!vals.isEmpty()) {
                    if ((vals.size() % 2) == 0) {
                        double n1 = vals.get((vals.size() / 2));
                        double n2 = vals.get(((vals.size() / 2) - 1));
                        return (n1 + n2) / 2.0;
                    } else {
                        return vals.get((vals.size() / 2));
                    }
                }

                return null;
            }),

            /**
             * max and min sort the filtered values and take the last or first element; an empty
             * list gives null.
             */
            max(input -> {
                List<Double> sorted = sorted(input);
                if (!sorted.isEmpty()) {
                    return sorted.get(sorted.size() - 1);
                }

                return null;
            }),

            min(input -> {
                List<Double> sorted = sorted(input);
                if (!sorted.isEmpty()) {
                    return sorted.get(0);
                }

                return null;
            });

            private final java.util.function.Function<List<Number>, Double> aggregate;


            Calculations(java.util.function.Function<List<Number>, Double> aggregate) {
                this.aggregate = aggregate;
            }

            /**
             * Drops nulls and NaN, converts to double and sorts ascending; median, max and min all
             * start from this list.
             */
            private static List<Double> sorted(List<Number> input) {
                return input.stream()
                    .filter(Objects::nonNull)
                    .map(Number::doubleValue)
                    .filter(num -> !Double.isNaN(num.doubleValue()))
                    .sorted()
                    .collect(Collectors.toList());
            }
        }

        @Override
        public String getArgDocString() {
            return "dataset, column OR number, number... OR sequence";
        }

        public DataSetAggregateFunction() {
        }

        public DataSetAggregateFunction(String name) {
            this.funcName = name;
        }

        @Override
        protected String getFunctionDisplayName() {
            return funcName;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // Every argument is evaluated up front, before the first argument's type decides how
            // the arguments are read.
            QualifiedValue[] qvs = new QualifiedValue[args.length];
            for (int i = 0; i < args.length; i++) {
                qvs[i] = args[i].execute();
            }

            QualifiedValue qv1 = qvs[0];
            QualityCode quality = qv1.getQuality();
            Object arg0 = qv1.getValue();

            List<Number> data = new ArrayList<>();

            if (arg0 instanceof Dataset) {
                Dataset ds = (Dataset) arg0;

                QualifiedValue qv2 = qvs[1];
                quality = QualityCode.worstOf(quality, qv2.getQuality());
                Object arg1 = qv2.getValue();

                int colNum;
                // A number is used as a column index. A string goes through getColumnIndex, whose
                // ArrayIndexOutOfBoundsException for an unknown name becomes a missing-column
                // error.
                if (arg1 instanceof Number) {
                    colNum = ((Number) arg1).intValue();
                } else if (arg1 instanceof String) {
                    String colName = (String) arg1;
                    try {
                        colNum = ds.getColumnIndex(colName);
                    } catch (ArrayIndexOutOfBoundsException oob) {
                        //If the column cannot be found, return an appropriate error
                        return EXPRESSION_EVAL_ERROR.derive(
                            String.format("The dataset given to the %s aggregate expression doesn't contain column "
                                + "'%s'", funcName, colName));
                    }
                } else {
                    return EXPRESSION_EVAL_ERROR.derive("The second argument to aggregate expression '" +
                        funcName + "' isn't a column index or name.");
                }

                // Indexes outside the dataset, including negative ones, are rejected.
                if (colNum >= ds.getColumnCount() || colNum < 0) {
                    return EXPRESSION_EVAL_ERROR.derive("The dataset given to aggregate expression '" +
                        funcName + "' doesn't have a column " + colNum);
                }

                Class<?> colType = ds.getColumnType(colNum);
                // The column's declared type must be numeric; this is checked once, before any
                // cell is read.
                if (!TypeUtilities.isNumber(colType)) {
                    return EXPRESSION_EVAL_ERROR.derive(
                        "Column " + colNum + " in aggregate expression '" + funcName + "' isn't numeric.");
                }

                for (int i = 0; i < ds.getRowCount(); i++) {
                    // Each cell goes through toNumber, so nulls and unconvertible cells reach the
                    // calculation as null and are skipped there.
                    data.add(toNumber(ds.getValueAt(i, colNum)));
                }

            } else if (arg0 != null && arg0.getClass().isArray()) {
                // An array must be the only argument; extra arguments throw ExpressionException
                // rather than returning an error value.
                if (args.length > 1) {
                    throw new ExpressionException(funcName + " should only be called with one array argument");
                }
                for (int i = 0; i < Array.getLength(arg0); i++) {
                    data.add(toNumber(Array.get(arg0, i)));
                }
            } else if (arg0 instanceof List) {
                if (args.length > 1) {
                    throw new ExpressionException(funcName + " should only be called with one list argument");
                }
                //Iterate over list
                for (Object o : (List<?>) arg0) {
                    data.add(toNumber(o));
                }
            } else if (arg0 instanceof JsonArray || arg0 instanceof DocumentArray) {
                // JSON and document arrays follow the same single-argument rule, and a
                // DocumentArray is converted to its JSON form before iteration.
                if (args.length > 1) {
                    throw new ExpressionException(funcName + " should only be called with one list argument");
                }
                if (arg0 instanceof DocumentArray) {
                    arg0 = ((DocumentArray) arg0).toJsonElement();
                }
                JsonArray list = (JsonArray) arg0;
                //Iterate over list
                for (Object o : list) {
                    // toNumber unwraps each JSON element to a Java value before conversion.
                    data.add(toNumber(o));
                }
            } else {
                // Otherwise every argument is a single number; for example, mean(1, 2, 3) gives
                // 2.0.
                data.add(toNumber(arg0));

                for (int i = 1; i < args.length; i++) {
                    QualifiedValue qv = args[i].execute();
                    quality = QualityCode.worstOf(quality, qv.getQuality());
                    // The QualifiedValue is passed whole, and toNumber's unwrapping extracts its
                    // value.
                    data.add(toNumber(qv));
                }
            }
            // The aggregate's result may be null when no usable numbers were found. An unknown
            // funcName makes valueOf throw IllegalArgumentException.
            return new BasicQualifiedValue(Calculations.valueOf(funcName).aggregate.apply(data), quality);
        }

        @Nullable
        private Number toNumber(Object value) {
            try {
                return (Double) TypeUtilities.coerceNullSafe(unwrapWrappedType(value), Double.class);
            } catch (ClassCastException cce) {
                return null;
            }
        }

        @Override
        public Class<?> getType() {
            return Double.class;
        }

        public String getFuncName() {
            return funcName;
        }

        public void setFuncName(String funcName) {
            this.funcName = funcName;
        }
    }

    /**
     * Joins values from a dataset column or a collection into one string with a separator.
     */
    public static class AggregateConcatFunction extends AbstractFunction {

        final static String FUNC_NAME = "groupConcat";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            // Two arguments for a collection and separator, or three for a dataset, column and
            // separator; hasTwoArgs enforces the collection case.
            return num == 2 || num == 3;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualityCode quality = qv1.getQuality();
            Object obj = qv1.getValue();

            if (obj instanceof Dataset) {
                Dataset ds = (Dataset) obj;
                QualifiedValue qv2 = args[1].execute();
                quality = QualityCode.worstOf(quality, qv2.getQuality());
                Object arg1 = qv2.getValue();

                int colNum;
                if (arg1 instanceof Number) {
                    colNum = ((Number) arg1).intValue();
                } else if (arg1 instanceof String) {
                    String colName = (String) arg1;
                    try {
                        colNum = ds.getColumnIndex(colName);
                    } catch (ArrayIndexOutOfBoundsException oob) {
                        //If the column cannot be found, return an appropriate error
                        return EXPRESSION_EVAL_ERROR.derive("The dataset given to the '" + FUNC_NAME +
                            "' aggregate expression doesn't contain column '" + colName + "'");
                    }
                } else {
                    return EXPRESSION_EVAL_ERROR.derive("The second argument to aggregate expression '" +
                        FUNC_NAME + "' isn't a column index or name.");
                }

                if (colNum >= ds.getColumnCount() || colNum < 0) {
                    return EXPRESSION_EVAL_ERROR.derive("The dataset given to aggregate expression '" +
                        FUNC_NAME + "' doesn't have a column " + colNum);
                }

                QualifiedValue qv3 = args[2].execute();
                quality = QualityCode.worstOf(quality, qv3.getQuality());
                // A null separator joins the values with nothing between them.
                StringJoiner sj = new StringJoiner(Objects.toString(qv3.getValue(), ""));
                for (int i = 0; i < ds.getRowCount(); i++) {
                    Object value = ds.getValueAt(i, colNum);
                    // Null cells are left out entirely, so they do not produce empty slots between
                    // separators.
                    if (value != null) {
                        sj.add(Objects.toString(unwrapWrappedType(value), ""));
                    }
                }
                return new BasicQualifiedValue(sj.toString(), quality);

            } else if (obj != null && obj.getClass().isArray()) {
                hasTwoArgs(args);
                QualifiedValue qv2 = args[1].execute();
                quality = QualityCode.worstOf(quality, qv2.getQuality());
                // For example, groupConcat(["a", null, "b"], ",") skips the null and gives a,b.
                StringJoiner sj = new StringJoiner(Objects.toString(qv2.getValue(), ""));
                for (int i = 0; i < Array.getLength(obj); i++) {
                    Object value = Array.get(obj, i);
                    if (value != null) {
                        sj.add(Objects.toString(unwrapWrappedType(value), ""));
                    }
                }
                return new BasicQualifiedValue(sj.toString(), quality);
            } else if (obj instanceof List) {
                hasTwoArgs(args);
                QualifiedValue qv2 = args[1].execute();
                quality = QualityCode.worstOf(quality, qv2.getQuality());
                StringJoiner sj = new StringJoiner(Objects.toString(qv2.getValue(), ""));
                for (Object value : (List<?>) obj) {
                    if (value != null) {
                        sj.add(Objects.toString(unwrapWrappedType(value), ""));
                    }
                }
                return new BasicQualifiedValue(sj.toString(), quality);
            } else if (obj instanceof JsonArray || obj instanceof DocumentArray) {
                // A DocumentArray is converted to its JSON form so that it shares the element loop
                // with JsonArray.
                hasTwoArgs(args);
                if (obj instanceof DocumentArray) {
                    obj = ((DocumentArray) obj).toJsonElement();
                }
                QualifiedValue qv2 = args[1].execute();
                quality = QualityCode.worstOf(quality, qv2.getQuality());
                StringJoiner sj = new StringJoiner(Objects.toString(qv2.getValue(), ""));
                for (JsonElement element : (JsonArray) obj) {
                    // JSON primitives are joined. JSON null elements match neither branch and are
                    // skipped, while a nested array or object aborts with an error.
                    if (element.isJsonPrimitive()) {
                        sj.add(Objects.toString(unwrapWrappedType(element), ""));
                    } else if (element.isJsonArray() || element.isJsonObject()) {
                        return EXPRESSION_EVAL_ERROR.derive("groupConcat function does not accept arrays with "
                            + "complex content");
                    }
                }
                return new BasicQualifiedValue(sj.toString(), quality);
            } else {
                return EXPRESSION_EVAL_ERROR.derive(
                    "groupConcat function requires a dataset or collection as the first argument");
            }
        }

        /**
         * Throws ExpressionException when a third argument is passed on the collection paths,
         * where only a separator may follow.
         */
        private static void hasTwoArgs(Expression[] args) throws ExpressionException {
            if (args.length > 2) {
                throw new ExpressionException("groupConcat function accepts only two arguments when called on a " +
                    "collection");
            }

        }

        @Override
        public String getArgDocString() {
            return "dataset, column, separator OR sequence, separator";
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }
    }

    /**
     * Returns the size of a string, array, dataset, collection, map, or JSON or document
     * container.
     */
    public static class LengthFunction extends AbstractFunction {

        final static String FUNC_NAME = "len";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv = args[0].execute();
            Object obj = qv.getValue();

            // A null value has length 0 and keeps its quality.
            if (obj == null) {
                return new BasicQualifiedValue(0, qv.getQuality());
            }

            // String length counts UTF-16 units, so a character outside the basic plane counts as
            // 2.
            if (obj instanceof String) {
                return new BasicQualifiedValue(((String) obj).length(), qv.getQuality());
            }
            if (obj.getClass().isArray()) {
                return new BasicQualifiedValue(Array.getLength(obj), qv.getQuality());
            }

            // For a dataset, the length is its row count, not its column count.
            if (obj instanceof Dataset) {
                return new BasicQualifiedValue(((Dataset) obj).getRowCount(), qv.getQuality());
            }

            if (obj instanceof Collection<?>) {
                return new BasicQualifiedValue(((Collection<?>) obj).size(), qv.getQuality());
            }

            if (obj instanceof Map<?, ?>) {
                return new BasicQualifiedValue(((Map<?, ?>) obj).size(), qv.getQuality());
            }

            if (obj instanceof JsonArray) {
                return new BasicQualifiedValue(((JsonArray) obj).size(), qv.getQuality());
            }
            if (obj instanceof DocumentArray) {
                return new BasicQualifiedValue(((DocumentArray) obj).size(), qv.getQuality());
            }

            if (obj instanceof JsonObject) {
                return new BasicQualifiedValue(((JsonObject) obj).size(), qv.getQuality());
            }
            if (obj instanceof Document) {
                return new BasicQualifiedValue(((Document) obj).size(), qv.getQuality());
            }

            // Any other type, including a number, is an error.
            return EXPRESSION_EVAL_ERROR.derive("Length expression accepts strings, datasets, or collections.");
        }

        @Override
        public Class<?> getType() {
            return Integer.class;
        }

        @Override
        public String getArgDocString() {
            return "value";
        }
    }

    /**
     * Take in a list of binary values and actually <b>return</b> a binary number
     */
    public static class BinaryEncFunction extends AbstractFunction {

        final static String FUNC_NAME = "binEnc";

        int length;

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            // Records the count and requires at least one argument.
            this.length = num;
            return num >= 1;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            int result = 0;
            QualityCode quality = QualityCode.Good;
            // Argument i sets bit i of the result: binEnc(true, false, true) gives 1 + 4 = 5.
            for (int i = 0; i < args.length; i++) {
                QualifiedValue qv = args[i].execute();
                quality = QualityCode.worstOf(quality, qv.getQuality());
                // Each argument is coerced to Boolean, and all arguments are evaluated, unlike
                // binEnum, which stops early.
                Boolean b = (Boolean) TypeUtilities.coerce(qv.getValue(), Boolean.class);
                if (b) {
                    // true, set bit i
                    result |= 1 << i;
                }
            }
            return new BasicQualifiedValue(result, quality);
        }


        @Override
        public Class<?> getType() {
            return Integer.class;
        }

        @Override
        public String getArgDocString() {
            return "boolean1, boolean2, ...";
        }
    }

    /**
     * Returns the 1-based position of the first true argument, or 0 when none is true.
     */
    public static class BinaryEnumFunction extends AbstractFunction {

        final static String FUNC_NAME = "binEnum";

        int length;

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            this.length = num;
            return num >= 1;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualityCode quality = QualityCode.Good;
            for (int i = 0; i < args.length; i++) {
                QualifiedValue qv = args[i].execute();
                quality = QualityCode.worstOf(quality, qv.getQuality());
                Boolean b = (Boolean) TypeUtilities.coerce(qv.getValue(), Boolean.class);
                // Evaluation stops at the first true, so binEnum(false, true, true) returns 2
                // without executing the third argument.
                if (b) {
                    return new BasicQualifiedValue(i + 1, quality);
                }
            }
            // When no argument is true, the result is 0 with the combined quality of all
            // arguments.
            return new BasicQualifiedValue(0, quality);
        }

        @Override
        public String getArgDocString() {
            return "boolean1, boolean2, ...";
        }

        @Override
        public Class<?> getType() {
            return Integer.class;
        }
    }

    /**
     * Returns the current date and sets its own polling rate from an optional argument.
     */
    public static class NowFunction extends AbstractPollingFunction {

        @Override
        protected String getFunctionDisplayName() {
            return "now";
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // A rate of 1000 applies when no argument is given; the optional argument is read on
            // each evaluation.
            int rate = 1000;
            if (args.length > 0) {
                rate = TypeUtilities.toInteger(args[0].execute().getValue());
            }
            // The poll rate is set again on every evaluation, so a changed argument takes effect
            // at the next one.
            setPollRate(rate);
            return new BasicQualifiedValue(new Date());
        }

        @Override
        protected boolean validateNumArgs(int num) {
            // Accepts zero or one argument.
            return num <= 1;
        }

        @Override
        public String getArgDocString() {
            return "[pollRate]";
        }

        @Override
        public Class<?> getType() {
            return Date.class;
        }

        @Override
        public Function copy() {
            return new NowFunction();
        }
    }

    /**
     * Adds an amount of some time unit to a date.
     */
    public abstract static class AddTimeFunction extends AbstractFunction {

        @Override
        public Class<?> getType() {
            return Date.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 2;
        }

        @Override
        public String getArgDocString() {
            return "date, number";
        }

        /**
         * Performs the actual arithmetic operation
         *
         * @param date         the base date to operate on
         * @param modification the amount to use in the operation on the date
         * @return the manipulated date
         */
        abstract Date doAddOperation(Date date, int modification);

        /**
         * Shared execute for the add<field> functions; subclasses supply only doAddOperation and a
         * name.
         */
        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());

            // A null or unconvertible date logs a warning and returns null with the combined
            // quality.
            Date date = (Date) TypeUtilities.coerceNullSafe(qv1.getValue(), Date.class);
            if (date != null) {
                // A null amount logs a warning and returns the original date unchanged, so
                // addDays(d, null) gives d.
                Integer adder = (Integer) TypeUtilities.coerceNullSafe(qv2.getValue(), Integer.class);
                if (adder != null) {
                    return new BasicQualifiedValue(doAddOperation(date, adder), quality);
                } else {
                    log().warnf("%s function expected a numeric second argument, but got null",
                        getFunctionDisplayName());
                }
            } else {
                log().warnf("%s function expected a date first argument, but got null", getFunctionDisplayName());
            }

            return new BasicQualifiedValue(date, quality);
        }
    }

    /**
     * Each add<field> class below only names itself and forwards to the matching DateUtilities
     * method; null checks and quality handling stay in AddTimeFunction.execute.
     */
    public static class AddMillisFunction extends AddTimeFunction {

        static final String FUNC_NAME = "addMillis";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Date doAddOperation(Date date, int modification) {
            return DateUtilities.addMillis(date, modification);
        }
    }

    public static class AddSecondsFunction extends AddTimeFunction {

        static final String FUNC_NAME = "addSeconds";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Date doAddOperation(Date date, int modification) {
            return DateUtilities.addSeconds(date, modification);
        }
    }

    public static class AddMinutesFunction extends AddTimeFunction {

        static final String FUNC_NAME = "addMinutes";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Date doAddOperation(Date date, int modification) {
            return DateUtilities.addMinutes(date, modification);
        }
    }

    public static class AddHoursFunction extends AddTimeFunction {

        static final String FUNC_NAME = "addHours";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Date doAddOperation(Date date, int modification) {
            return DateUtilities.addHours(date, modification);
        }
    }

    public static class AddDaysFunction extends AddTimeFunction {

        static final String FUNC_NAME = "addDays";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Date doAddOperation(Date date, int modification) {
            return DateUtilities.addDays(date, modification);
        }
    }

    public static class AddWeeksFunction extends AddTimeFunction {

        static final String FUNC_NAME = "addWeeks";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Date doAddOperation(Date date, int modification) {
            return DateUtilities.addWeeks(date, modification);
        }
    }

    public static class AddMonthsFunction extends AddTimeFunction {

        static final String FUNC_NAME = "addMonths";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Date doAddOperation(Date date, int modification) {
            return DateUtilities.addMonths(date, modification);
        }
    }

    public static class AddYearsFunction extends AddTimeFunction {

        static final String FUNC_NAME = "addYears";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Date doAddOperation(Date date, int modification) {
            return DateUtilities.addYears(date, modification);
        }
    }

    /**
     * Returns a numeric value representing the difference between two time values based on the subclass's
     * implementation.
     */
    public abstract static class TimePartBetweenFunction extends AbstractFunction {

        @Override
        public Class<?> getType() {
            // Reports the primitive long class, while execute returns boxed values.
            return long.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 2;
        }

        @Override
        public String getArgDocString() {
            return "date, date";
        }

        /**
         * Performs the actual difference calculation.
         *
         * @param dateA the first date parameter
         * @param dateB the second date parameter
         * @return the numeric value from the calculation
         */
        abstract long doComparisonOperation(Date dateA, Date dateB);

        /**
         * Shared execute for the <field>Between functions; subclasses choose the DateUtilities
         * measure.
         */
        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());

            Date dateA = (Date) TypeUtilities.coerceNullSafe(qv1.getValue(), Date.class);
            if (dateA != null) {
                Date dateB = (Date) TypeUtilities.coerceNullSafe(qv2.getValue(), Date.class);
                if (dateB != null) {
                    // Dates are passed in argument order, and the sign convention comes from the
                    // DateUtilities method.
                    return new BasicQualifiedValue(doComparisonOperation(dateA, dateB), quality);
                } else {
                    log().warnf("%s function expected a 'date' second argument, but got null",
                        getFunctionDisplayName());
                    // When only the second date is missing, the first date itself is returned as
                    // the value after the warning.
                    return new BasicQualifiedValue(dateA, quality);
                }
            } else {
                log().warnf("%s function expected a 'date' first argument, but got null", getFunctionDisplayName());
            }

            // Reached when the first date is missing: a null value with the combined quality.
            return new BasicQualifiedValue(null, quality);
        }
    }

    /**
     * Each <field>Between class below only supplies its name and the matching DateUtilities
     * method.
     */
    public static class DaysBetweenFunction extends TimePartBetweenFunction {

        static final String FUNC_NAME = "daysBetween";

        @Override
        long doComparisonOperation(Date dateA, Date dateB) {
            return DateUtilities.daysBetween(dateA, dateB);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class HoursBetweenFunction extends TimePartBetweenFunction {

        static final String FUNC_NAME = "hoursBetween";

        @Override
        long doComparisonOperation(Date dateA, Date dateB) {
            return DateUtilities.hoursBetween(dateA, dateB);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class MinutesBetweenFunction extends TimePartBetweenFunction {

        static final String FUNC_NAME = "minutesBetween";

        @Override
        long doComparisonOperation(Date dateA, Date dateB) {
            return DateUtilities.minutesBetween(dateA, dateB);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class MillisBetweenFunction extends TimePartBetweenFunction {

        static final String FUNC_NAME = "millisBetween";

        @Override
        long doComparisonOperation(Date dateA, Date dateB) {
            return DateUtilities.millisBetween(dateA, dateB);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class MonthsBetweenFunction extends TimePartBetweenFunction {

        static final String FUNC_NAME = "monthsBetween";

        @Override
        long doComparisonOperation(Date dateA, Date dateB) {
            return DateUtilities.monthsBetween(dateA, dateB);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class SecondsBetweenFunction extends TimePartBetweenFunction {

        static final String FUNC_NAME = "secondsBetween";

        @Override
        long doComparisonOperation(Date dateA, Date dateB) {
            return DateUtilities.secondsBetween(dateA, dateB);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class WeeksBetweenFunction extends TimePartBetweenFunction {

        static final String FUNC_NAME = "weeksBetween";

        @Override
        long doComparisonOperation(Date dateA, Date dateB) {
            return DateUtilities.weeksBetween(dateA, dateB);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class YearsBetweenFunction extends TimePartBetweenFunction {

        static final String FUNC_NAME = "yearsBetween";

        @Override
        long doComparisonOperation(Date dateA, Date dateB) {
            return DateUtilities.yearsBetween(dateA, dateB);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    /**
     * Converts a millisecond count to a date.
     */
    public static class FromMillisFunction extends AbstractFunction {

        static final String FUNC_NAME = "fromMillis";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualityCode quality = qv1.getQuality();

            Object rawValue = qv1.getValue();
            // A value that is already a Date passes through unchanged.
            if (rawValue instanceof Date) {
                return new BasicQualifiedValue(rawValue, quality);
            }
            // Anything else is coerced to Long and converted through DateUtilities.fromMillis; a
            // null logs a warning and returns null.
            Long millis = (Long) TypeUtilities.coerceNullSafe(rawValue, Long.class);
            if (millis != null) {
                return new BasicQualifiedValue(DateUtilities.fromMillis(millis), quality);
            }

            log().warnf("%s function expected a 'long' first argument, but got null", FUNC_NAME);

            return new BasicQualifiedValue(null, quality);
        }

        @Override
        public Class<?> getType() {
            return Date.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        @Override
        public String getArgDocString() {
            return "long";
        }
    }

    public static class GetTimezoneFunction extends AbstractFunction {

        static final String FUNC_NAME = "getTimezone";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // Takes no arguments; the value comes entirely from DateUtilities.getTimezone, with
            // default quality.
            return new BasicQualifiedValue(DateUtilities.getTimezone());
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 0;
        }

        @Override
        public String getArgDocString() {
            return "";
        }
    }

    public static class DateIsAfterFunction extends AbstractFunction {

        static final String FUNC_NAME = "dateIsAfter";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());

            // Both dates are coerced before checking; a missing one logs a warning naming which
            // argument it was and returns null.
            Date date1 = (Date) TypeUtilities.coerceNullSafe(qv1.getValue(), Date.class);
            Date date2 = (Date) TypeUtilities.coerceNullSafe(qv2.getValue(), Date.class);
            if (date1 != null) {
                if (date2 != null) {
                    return new BasicQualifiedValue(DateUtilities.isAfter(date1, date2), quality);
                } else {
                    log().warnf("%s function expected a 'date' second argument, but got null", FUNC_NAME);
                }
            } else {
                log().warnf("%s function expected a 'date' first argument, but got null", FUNC_NAME);
            }

            return new BasicQualifiedValue(null, quality);
        }

        @Override
        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 2;
        }

        @Override
        public String getArgDocString() {
            return "date, date";
        }
    }

    public static class DateIsBeforeFunction extends AbstractFunction {

        static final String FUNC_NAME = "dateIsBefore";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualityCode quality = QualityCode.worstOf(qv1.getQuality(), qv2.getQuality());

            // Same shape as dateIsAfter, delegating to DateUtilities.isBefore.
            Date date1 = (Date) TypeUtilities.coerceNullSafe(qv1.getValue(), Date.class);
            Date date2 = (Date) TypeUtilities.coerceNullSafe(qv2.getValue(), Date.class);
            if (date1 != null) {
                if (date2 != null) {
                    return new BasicQualifiedValue(DateUtilities.isBefore(date1, date2), quality);
                } else {
                    log().warnf("%s function expected a 'date' second argument, but got null", FUNC_NAME);
                }
            } else {
                log().warnf("%s function expected a 'date' first argument, but got null", FUNC_NAME);
            }

            return new BasicQualifiedValue(null, quality);
        }

        @Override
        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 2;
        }

        @Override
        public String getArgDocString() {
            return "date, date";
        }
    }

    public static class DateIsBetweenFunction extends AbstractFunction {

        static final String FUNC_NAME = "dateIsBetween";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualifiedValue qv3 = args[2].execute();

            // All three dates are coerced first, and the nested checks log which one is missing.
            Date date1 = (Date) TypeUtilities.coerceNullSafe(qv1.getValue(), Date.class);
            Date date2 = (Date) TypeUtilities.coerceNullSafe(qv2.getValue(), Date.class);
            Date date3 = (Date) TypeUtilities.coerceNullSafe(qv3.getValue(), Date.class);
            QualityCode quality = QualityCode.worstOfAll(qv1.getQuality(), qv2.getQuality(), qv3.getQuality());

            if (date1 != null) {
                if (date2 != null) {
                    if (date3 != null) {
                        return new BasicQualifiedValue(DateUtilities.isBetween(date1, date2, date3), quality);
                    } else {
                        log().warnf("%s function expected a 'date' third argument, but got null", FUNC_NAME);
                    }
                } else {
                    log().warnf("%s function expected a 'date' second argument, but got null", FUNC_NAME);
                }
            } else {
                log().warnf("%s function expected a 'date' first argument, but got null", FUNC_NAME);
            }
            return new BasicQualifiedValue(null, quality);
        }

        @Override
        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 3;
        }

        @Override
        public String getArgDocString() {
            return "date, date, date";
        }
    }

    public static class DateIsDaylightTimeFunction extends AbstractFunction {

        static final String FUNC_NAME = "dateIsDaylight";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // With no argument, the current moment is tested, and that result carries default
            // quality.
            if (args.length == 0) {
                return new BasicQualifiedValue(DateUtilities.isDaylightTime());
            } else {
                QualifiedValue qv1 = args[0].execute();
                QualityCode quality = qv1.getQuality();

                Date date1 = (Date) TypeUtilities.coerceNullSafe(qv1.getValue(), Date.class);
                if (date1 != null) {
                    return new BasicQualifiedValue(DateUtilities.isDaylightTime(date1), quality);
                } else {
                    log().warnf("Function expected a 'date' first argument, but got null", FUNC_NAME);
                }

                return new BasicQualifiedValue(null, quality);
            }
        }

        @Override
        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num <= 1;
        }

        @Override
        public String getArgDocString() {
            return "[date]";
        }
    }

    public static class SetTimeFunction extends AbstractFunction {

        static final String FUNC_NAME = "setTime";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualifiedValue qv3 = args[2].execute();
            QualifiedValue qv4 = args[3].execute();

            QualityCode quality =
                QualityCode.worstOfAll(qv1.getQuality(), qv2.getQuality(), qv3.getQuality(), qv4.getQuality());

            // All four inputs are coerced first; each nested check returns null with the combined
            // quality when its argument is missing.
            Date date1 = (Date) TypeUtilities.coerceNullSafe(qv1.getValue(), Date.class);
            Integer hour = (Integer) TypeUtilities.coerceNullSafe(qv2.getValue(), Integer.class);
            Integer minute = (Integer) TypeUtilities.coerceNullSafe(qv3.getValue(), Integer.class);
            Integer second = (Integer) TypeUtilities.coerceNullSafe(qv4.getValue(), Integer.class);

            if (date1 != null) {
                if (hour != null) {
                    if (minute != null) {
                        if (second != null) {
                            return new BasicQualifiedValue(
                                DateUtilities.setTime(date1, hour, minute, second),
                                quality
                            );
                        } else {
                            log().warnf("%s function expected a numeric fourth argument, but got null", FUNC_NAME);
                            return new BasicQualifiedValue(null, quality);
                        }
                    } else {
                        log().warnf("%s function expected a numeric third argument, but got null", FUNC_NAME);
                        return new BasicQualifiedValue(null, quality);
                    }
                } else {
                    log().warnf("%s function expected a numeric second argument, but got null", FUNC_NAME);
                    return new BasicQualifiedValue(null, quality);
                }
            } else {
                log().warnf("%s function expected a 'date' first argument, but got null", FUNC_NAME);
                return new BasicQualifiedValue(null, quality);
            }
        }

        @Override
        public Class<?> getType() {
            return Date.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 4;
        }

        @Override
        public String getArgDocString() {
            return "date, int, int, int";
        }
    }

    public static class ToMillisFunction extends AbstractFunction {

        static final String FUNC_NAME = "toMillis";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualityCode quality = qv1.getQuality();

            // toMillis and midnight share this pattern: coerce to Date and delegate to
            // DateUtilities, or log and return null.
            Date date1 = (Date) TypeUtilities.coerceNullSafe(qv1.getValue(), Date.class);
            if (date1 != null) {
                return new BasicQualifiedValue(DateUtilities.toMillis(date1), quality);
            } else {
                log().warnf("%s function expected a 'date' first argument, but got null", FUNC_NAME);
            }

            return new BasicQualifiedValue(null, quality);
        }

        @Override
        public Class<?> getType() {
            return Long.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        @Override
        public String getArgDocString() {
            return "date";
        }
    }

    public static class MidnightFunction extends AbstractFunction {

        static final String FUNC_NAME = "midnight";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualityCode quality = qv1.getQuality();

            Date date1 = (Date) TypeUtilities.coerceNullSafe(qv1.getValue(), Date.class);
            if (date1 != null) {
                return new BasicQualifiedValue(DateUtilities.midnight(date1), quality);
            } else {
                log().warnf("%s function expected a 'date' first argument, but got null", FUNC_NAME);
            }
            return new BasicQualifiedValue(null, quality);
        }

        @Override
        public Class<?> getType() {
            return Date.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        @Override
        public String getArgDocString() {
            return "date";
        }
    }

    public static class GetDateFunction extends AbstractFunction {

        static final String FUNC_NAME = "getDate";

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualifiedValue qv2 = args[1].execute();
            QualifiedValue qv3 = args[2].execute();
            QualityCode quality = QualityCode.worstOfAll(qv1.getQuality(), qv2.getQuality(), qv3.getQuality());

            // Year, month and day are coerced to Integer; their meaning, including month
            // numbering, is defined by DateUtilities.getDate.
            Integer year = (Integer) TypeUtilities.coerceNullSafe(qv1.getValue(), Integer.class);
            Integer month = (Integer) TypeUtilities.coerceNullSafe(qv2.getValue(), Integer.class);
            Integer day = (Integer) TypeUtilities.coerceNullSafe(qv3.getValue(), Integer.class);

            if (year != null) {
                if (month != null) {
                    if (day != null) {
                        return new BasicQualifiedValue(DateUtilities.getDate(year, month, day), quality);
                    } else {
                        log().warnf("%s function expected a 'int' third argument, but got null", FUNC_NAME);
                    }
                } else {
                    log().warnf("%s function expected a 'int' second argument, but got null", FUNC_NAME);
                }
            } else {
                log().warnf("%s function expected a 'int' first argument, but got null", FUNC_NAME);
            }

            return new BasicQualifiedValue(null, quality);
        }

        @Override
        public Class<?> getType() {
            return Date.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 3;
        }

        @Override
        public String getArgDocString() {
            return "int, int, int";
        }
    }

    /**
     * Base for the get<field> functions: coerces one date and returns a double from getDatePart.
     */
    public abstract static class GetDatePartFunction extends AbstractFunction {

        @Override
        public Class<?> getType() {
            return Double.class;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        @Override
        public String getArgDocString() {
            return "date";
        }

        abstract double getDatePart(Date date);

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv1 = args[0].execute();
            QualityCode quality = qv1.getQuality();

            // Uses this class's coerceNullSafe, so an unconvertible value counts the same as null.
            Date date = coerceNullSafe(qv1.getValue(), Date.class);
            if (date != null) {
                return new BasicQualifiedValue(getDatePart(date), quality);
            }
            // A missing date is an error value with a message, unlike the add and between
            // families, which return null with the input quality.
            return EXPRESSION_EVAL_ERROR.derive(
                String.format("%s function expected a 'date' first argument, but got null",
                    getFunctionDisplayName()));

        }
    }

    /**
     * Each get<field> class below supplies only its name and the matching DateUtilities getter.
     */
    public static class GetAMorPMFunction extends GetDatePartFunction {

        static final String FUNC_NAME = "getAMorPM";

        @Override
        double getDatePart(Date date) {
            return DateUtilities.getAMorPM(date);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class GetDayOfMonthFunction extends GetDatePartFunction {

        static final String FUNC_NAME = "getDayOfMonth";

        @Override
        double getDatePart(Date date) {
            return DateUtilities.getDayOfMonth(date);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class GetDayOfWeekFunction extends GetDatePartFunction {

        static final String FUNC_NAME = "getDayOfWeek";

        @Override
        double getDatePart(Date date) {
            return DateUtilities.getDayOfWeek(date);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class GetDayOfYearFunction extends GetDatePartFunction {

        static final String FUNC_NAME = "getDayOfYear";

        @Override
        double getDatePart(Date date) {
            return DateUtilities.getDayOfYear(date);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class GetHour12Function extends GetDatePartFunction {

        static final String FUNC_NAME = "getHour12";

        @Override
        double getDatePart(Date date) {
            return DateUtilities.getHour12(date);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class GetHour24Function extends GetDatePartFunction {

        static final String FUNC_NAME = "getHour24";

        @Override
        double getDatePart(Date date) {
            return DateUtilities.getHour24(date);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class GetMillisFunction extends GetDatePartFunction {

        static final String FUNC_NAME = "getMillis";

        @Override
        double getDatePart(Date date) {
            return DateUtilities.getMillis(date);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class GetMinuteFunction extends GetDatePartFunction {

        static final String FUNC_NAME = "getMinute";

        @Override
        double getDatePart(Date date) {
            return DateUtilities.getMinute(date);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class GetMonthFunction extends GetDatePartFunction {

        static final String FUNC_NAME = "getMonth";

        @Override
        double getDatePart(Date date) {
            return DateUtilities.getMonth(date);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class GetQuarterFunction extends GetDatePartFunction {

        static final String FUNC_NAME = "getQuarter";

        @Override
        double getDatePart(Date date) {
            return DateUtilities.getQuarter(date);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class GetSecondFunction extends GetDatePartFunction {

        static final String FUNC_NAME = "getSecond";

        @Override
        double getDatePart(Date date) {
            return DateUtilities.getSecond(date);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class GetYearFunction extends GetDatePartFunction {

        static final String FUNC_NAME = "getYear";

        @Override
        double getDatePart(Date date) {
            return DateUtilities.getYear(date);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }
    }

    public static class GetTimezoneOffsetFunction extends GetDatePartFunction {

        static final String FUNC_NAME = "getTimezoneOffset";

        @Override
        double getDatePart(Date date) {
            return DateUtilities.getTimezoneOffset(date);
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // With no argument, the current zone offset is returned; with one, the parent's
            // date-part path applies.
            if (args.length == 0) {
                return new BasicQualifiedValue(DateUtilities.getTimezoneOffset());
            } else {
                return super.execute(args);
            }
        }

        @Override
        protected boolean validateNumArgs(int num) {
            // Widens the parent's exactly-one rule to zero or one argument.
            return num <= 1;
        }
    }

    public static class GetTimezoneRawOffsetFunction extends AbstractFunction {

        static final String FUNC_NAME = "getTimezoneRawOffset";

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            // Takes no arguments and reports the zone's raw offset with default quality.
            return new BasicQualifiedValue(DateUtilities.getTimezoneRawOffset());
        }

        @Override
        public Class<?> getType() {
            return Double.class;
        }

        @Override
        public String getArgDocString() {
            return "";
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 0;
        }
    }

    /**
     * Parses hexadecimal text into a long.
     */
    public static class FromHexFunction extends AbstractFunction {

        final static String FUNC_NAME = "fromHex";

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv = args[0].execute();
            String numberInHex = TypeUtilities.toString(qv.getValue());

            // An optional 0x or 0X prefix is stripped, so 0x1A and 1a both give 26.
            if (numberInHex.toUpperCase().startsWith("0X")) {
                numberInHex = numberInHex.substring(2);
            }

            try {
                // Long.parseLong accepts a leading minus, so -1A gives -26. Text that does not
                // parse or exceeds the long range returns null with Error_ExpressionEval, dropping
                // the input quality.
                Long number = Long.parseLong(numberInHex, 16);
                return new BasicQualifiedValue(number, qv.getQuality());
            } catch (NumberFormatException e) {
                return new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);
            }
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        @Override
        public Class<?> getType() {
            return Long.class;
        }

        @Override
        public String getArgDocString() {
            return "string";
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Function copy() {
            return new FromHexFunction();
        }
    }

    public static class ToHexFunction extends AbstractFunction {

        static final String FUNC_NAME = "toHex";

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv = args[0].execute();
            Long number = TypeUtilities.toLong(qv.getValue());

            String numberInHex;

            // Values that fit in an int use Integer.toHexString, so negatives print as 32-bit
            // two's complement: 255 gives FF, and -1 gives FFFFFFFF rather than sixteen F digits.
            if (number.intValue() == number) {
                numberInHex = Integer.toHexString(number.intValue()).toUpperCase();
            } else {
                numberInHex = Long.toHexString(number).toUpperCase();
            }

            return new BasicQualifiedValue(numberInHex, qv.getQuality());
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }

        @Override
        public String getArgDocString() {
            return "int";
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Function copy() {
            return new ToHexFunction();
        }
    }

    public static class FromOctalFunction extends AbstractFunction {

        final static String FUNC_NAME = "fromOctal";

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv = args[0].execute();
            String numberInOct = TypeUtilities.toString(qv.getValue());

            QualifiedValue value;

            try {
                // Parses base 8 with no prefix handling: 17 gives 15, and a leading 0 is just
                // another digit.
                Long number = Long.parseLong(numberInOct, 8);
                value = new BasicQualifiedValue(number, qv.getQuality());
            } catch (NumberFormatException e) {
                value = new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);
            }

            return value;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        @Override
        public Class<?> getType() {
            return Long.class;
        }

        @Override
        public String getArgDocString() {
            return "string";
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Function copy() {
            return new FromOctalFunction();
        }
    }

    public static class ToOctalFunction extends AbstractFunction {

        static final String FUNC_NAME = "toOctal";

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv = args[0].execute();
            Long number = TypeUtilities.toLong(qv.getValue());

            String numberInOct;

            // Same int-or-long choice as toHex: 8 gives 10, and -1 gives 37777777777, its 32-bit
            // pattern in octal.
            if (number.intValue() == number) {
                numberInOct = Integer.toOctalString(number.intValue());
            } else {
                numberInOct = Long.toOctalString(number);
            }

            return new BasicQualifiedValue(numberInOct, qv.getQuality());
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }

        @Override
        public String getArgDocString() {
            return "int";
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Function copy() {
            return new ToOctalFunction();
        }
    }

    public static class FromBinaryFunction extends AbstractFunction {

        final static String FUNC_NAME = "fromBinary";

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv = args[0].execute();
            String numberInBin = TypeUtilities.toString(qv.getValue());

            QualifiedValue value;

            try {
                // Parses base 2: 1010 gives 10, and any character other than 0, 1 or a leading
                // sign gives the error result.
                Long number = Long.parseLong(numberInBin, 2);
                value = new BasicQualifiedValue(number, qv.getQuality());
            } catch (NumberFormatException e) {
                value = new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);
            }

            return value;
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        @Override
        public Class<?> getType() {
            return Long.class;
        }

        @Override
        public String getArgDocString() {
            return "string";
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Function copy() {
            return new FromBinaryFunction();
        }
    }

    public static class ToBinaryFunction extends AbstractFunction {

        static final String FUNC_NAME = "toBinary";

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv = args[0].execute();
            Long number = TypeUtilities.toLong(qv.getValue());

            String numberInBin;

            // Same int-or-long choice as toHex: 5 gives 101, and -1 gives thirty-two 1 digits.
            if (number.intValue() == number) {
                numberInBin = Integer.toBinaryString(number.intValue());
            } else {
                numberInBin = Long.toBinaryString(number);
            }

            return new BasicQualifiedValue(numberInBin, qv.getQuality());
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }

        @Override
        public String getArgDocString() {
            return "int";
        }

        @Override
        protected String getFunctionDisplayName() {
            return FUNC_NAME;
        }

        @Override
        public Function copy() {
            return new ToBinaryFunction();
        }
    }
}
