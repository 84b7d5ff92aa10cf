/*
 * Exposes Apache Commons Math statistics as script functions mounted at system.math, each a static
 * method that takes double arrays. Every method first turns a null array into NaN, or into an
 * empty array for the array-returning ones, and otherwise passes the values straight to StatUtils,
 * Median or DescriptiveStatistics.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.rank.Median;

@PythonBuiltinLib(mountPath = "system.math", scope = "A")
public class MathUtilities {

    static {
        // Registers the resource bundle under the key "MathUtilities", the same prefix the
        // docBundlePrefix annotations use, loaded from the class name with dots turned into
        // slashes.
        BundleUtil.get().addBundle(MathUtilities.class.getSimpleName(),
            MathUtilities.class.getClassLoader(),
            MathUtilities.class.getName().replace('.', '/'));
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double geometricMean(@ScriptArg("values") double[] values) {
        if (values == null)
            return Double.NaN;

        // The geometric mean is built from logarithms, so a zero or negative element spoils the
        // result instead of raising an error.
        return StatUtils.geometricMean(values);
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double kurtosis(@ScriptArg("values") double[] values) {
        if (values == null)
            return Double.NaN;

        // DescriptiveStatistics takes the whole array as its window, and kurtosis, skewness and
        // standardDeviation each read one statistic from it.
        DescriptiveStatistics ds = new DescriptiveStatistics(values);
        return ds.getKurtosis();
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double max(@ScriptArg("values") double[] values) {
        if (values == null)
            return Double.NaN;

        return StatUtils.max(values);
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double mean(@ScriptArg("values") double[] values) {
        if (values == null)
            return Double.NaN;

        return StatUtils.mean(values);
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double meanDifference(@ScriptArg("values1") double[] values1, @ScriptArg("values2") double[] values2)
        throws DimensionMismatchException {
        if (values1 == null || values2 == null)
            return Double.NaN;

        // Averages the element-wise differences values1[i] - values2[i]; arrays of unequal length
        // raise DimensionMismatchException.
        return StatUtils.meanDifference(values1, values2);
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double median(@ScriptArg("values") double[] values) {
        if (values == null)
            return Double.NaN;

        // The median interpolates for even counts: {3, 1, 2} gives 2, while {1, 2, 3, 4} gives
        // 2.5.
        Median median = new Median();
        return median.evaluate(values);
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double min(@ScriptArg("values") double[] values) {
        if (values == null)
            return Double.NaN;

        return StatUtils.min(values);
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double [] mode(@ScriptArg("values") double[] values) {
        if (values == null)
            return new double[0];

        // Returns an array because several values can tie for most frequent: {1, 2, 2, 3, 3}
        // yields {2, 3}.
        return StatUtils.mode(values);
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double [] normalize(@ScriptArg("values") double[] values) {
        if (values == null)
            return new double[0];

        // Subtracts the mean and divides by the sample standard deviation: {1, 3} has mean 2 and
        // deviation about 1.414, giving about {-0.707, 0.707}.
        return StatUtils.normalize(values);
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double percentile(@ScriptArg("values") double[] values, @ScriptArg("percentile") double percentile)
        throws IllegalArgumentException {
        if (values == null)
            return Double.NaN;

        // The percentile must lie above 0 and at most 100, or the library rejects it with an
        // IllegalArgumentException.
        return StatUtils.percentile(values, percentile);
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double populationVariance(@ScriptArg("values") double[] values) {
        if (values == null)
            return Double.NaN;

        // Divides by n, not n - 1: for {1, 3} this gives 1, while variance gives 2.
        return StatUtils.populationVariance(values);
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double product(@ScriptArg("values") double[] values) {
        // Unlike the single-statistic methods above, an empty array is stopped here and also
        // returns NaN.
        if (values == null || values.length == 0)
            return Double.NaN;

        return StatUtils.product(values);
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double skewness(@ScriptArg("values") double[] values) {
        if (values == null)
            return Double.NaN;

        DescriptiveStatistics ds = new DescriptiveStatistics(values);
        return ds.getSkewness();
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double standardDeviation(@ScriptArg("values") double[] values) {
        if (values == null)
            return Double.NaN;

        DescriptiveStatistics ds = new DescriptiveStatistics(values);
        return ds.getStandardDeviation();
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double sum(@ScriptArg("values") double[] values) {
        // Same empty-array check as product, so a script never receives a sum from an empty array.
        if (values == null || values.length == 0)
            return Double.NaN;

        return StatUtils.sum(values);
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double sumDifference(@ScriptArg("values1") double[] values1, @ScriptArg("values2") double[] values2) {
        if (values1 == null || values2 == null)
            return Double.NaN;

        // Sums the element-wise differences values1[i] - values2[i] instead of averaging them.
        return StatUtils.sumDifference(values1, values2);
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double sumLog(@ScriptArg("values") double[] values) {
        if (values == null || values.length == 0)
            return Double.NaN;

        // Adds natural logarithms, so a zero element gives negative infinity and a negative
        // element gives NaN.
        return StatUtils.sumLog(values);
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double sumSquares(@ScriptArg("values") double[] values) {
        if (values == null || values.length == 0)
            return Double.NaN;

        return StatUtils.sumSq(values);
    }

    @ScriptFunction(docBundlePrefix = "MathUtilities")
    public static double variance(@ScriptArg("values") double[] values) {
        if (values == null)
            return Double.NaN;

        // Sample variance, dividing by n - 1; compare populationVariance.
        return StatUtils.variance(values);
    }
}
