/*
 * Static statistics functions for scripts under system.math, each a thin wrapper over Apache
 * Commons Math StatUtils, DescriptiveStatistics or Median. A null input gives NaN, or an empty
 * array for the methods that return arrays, instead of an exception. product, sum, sumLog and
 * sumSquares also give NaN for an empty array. The static initializer registers a resource bundle
 * under the class's simple name, loaded from a path built from the fully qualified name with dots
 * replaced by slashes. The docBundlePrefix on each method refers to that bundle.
 */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.rank.Median;

@SystemLibrary(mountPath = "system.math")
public class MathUtilities {

    static {
        // registers the resource bundle for this class
        BundleUtil.get().addBundle(
            MathUtilities.class.getSimpleName(),
            MathUtilities.class.getClassLoader(),
            MathUtilities.class.getName().replace('.', '/')
        );
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double geometricMean(@ScriptArg("values") double[] values) {
        if (values == null) {
            return Double.NaN;
        }
        // Commons Math computes this from logarithms, so any negative value makes the result NaN.
        return StatUtils.geometricMean(values);
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double kurtosis(@ScriptArg("values") double[] values) {
        if (values == null) {
            return Double.NaN;
        }
        DescriptiveStatistics ds = new DescriptiveStatistics(values);
        // Commons Math returns NaN for kurtosis when there are fewer than four values.
        return ds.getKurtosis();
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double max(@ScriptArg("values") double[] values) {
        if (values == null) {
            return Double.NaN;
        }
        return StatUtils.max(values);
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double mean(@ScriptArg("values") double[] values) {
        if (values == null) {
            return Double.NaN;
        }
        return StatUtils.mean(values);
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double meanDifference(@ScriptArg("values1") double[] values1, @ScriptArg("values2") double[] values2)
            throws DimensionMismatchException {
        if (values1 == null || values2 == null) {
            return Double.NaN;
        }
        // This is the mean of values1[i] minus values2[i]; for example, {3,5} and {1,1} give diffs
        // 2 and 4 and a mean of 3. Arrays of different lengths throw DimensionMismatchException.
        return StatUtils.meanDifference(values1, values2);
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double median(@ScriptArg("values") double[] values) {
        if (values == null) {
            return Double.NaN;
        }
        Median median = new Median();
        // For an even count the median lies between the two middle values; for example, {1,2,3,4}
        // gives 2.5.
        return median.evaluate(values);
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double min(@ScriptArg("values") double[] values) {
        if (values == null) {
            return Double.NaN;
        }
        return StatUtils.min(values);
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double[] mode(@ScriptArg("values") double[] values) {
        if (values == null) {
            return new double[0];
        }
        // Returns every value that has the highest frequency; for example, {1,1,2,2,3} gives
        // [1,2].
        return StatUtils.mode(values);
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double[] normalize(@ScriptArg("values") double[] values) {
        if (values == null) {
            return new double[0];
        }
        // Subtracts the mean and divides by the sample standard deviation; for example, {1,2,3}
        // becomes [-1,0,1].
        return StatUtils.normalize(values);
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double percentile(@ScriptArg("values") double[] values, @ScriptArg("percentile") double percentile)
            throws IllegalArgumentException {
        if (values == null) {
            return Double.NaN;
        }
        // Commons Math requires a percentile greater than 0 and at most 100 and throws for values
        // outside that range.
        return StatUtils.percentile(values, percentile);
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double populationVariance(@ScriptArg("values") double[] values) {
        if (values == null) {
            return Double.NaN;
        }
        // Divides by n: {1,2,3} has squared deviations summing to 2, so the result is 2/3.
        return StatUtils.populationVariance(values);
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double product(@ScriptArg("values") double[] values) {
        if (values == null || values.length == 0) {
            return Double.NaN;
        }
        // The empty check gives NaN explicitly instead of relying on the library's result for an
        // empty product.
        return StatUtils.product(values);
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double skewness(@ScriptArg("values") double[] values) {
        if (values == null) {
            return Double.NaN;
        }
        DescriptiveStatistics ds = new DescriptiveStatistics(values);
        // Commons Math returns NaN for skewness when there are fewer than three values.
        return ds.getSkewness();
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double standardDeviation(@ScriptArg("values") double[] values) {
        if (values == null) {
            return Double.NaN;
        }
        DescriptiveStatistics ds = new DescriptiveStatistics(values);
        // This is the sample (n-1) standard deviation; for example, {1,2,3} gives 1.
        return ds.getStandardDeviation();
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double sum(@ScriptArg("values") double[] values) {
        if (values == null || values.length == 0) {
            return Double.NaN;
        }
        return StatUtils.sum(values);
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double sumDifference(@ScriptArg("values1") double[] values1, @ScriptArg("values2") double[] values2) {
        if (values1 == null || values2 == null) {
            return Double.NaN;
        }
        // Sums values1[i] minus values2[i]; for example, {3,5} and {1,1} give 6.
        return StatUtils.sumDifference(values1, values2);
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double sumLog(@ScriptArg("values") double[] values) {
        if (values == null || values.length == 0) {
            return Double.NaN;
        }
        // Uses natural logarithms, so a zero makes the sum negative infinity and a negative value
        // makes it NaN.
        return StatUtils.sumLog(values);
    }
    
    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double sumSquares(@ScriptArg("values") double[] values) {
        if (values == null || values.length == 0) {
            return Double.NaN;
        }
        // Sums the squared values; for example, {1,2,3} gives 14.
        return StatUtils.sumSq(values);
    }

    @JythonElement(docBundlePrefix = "MathUtilities")
    public static double variance(@ScriptArg("values") double[] values) {
        if (values == null) {
            return Double.NaN;
        }
        // Divides by n-1, unlike populationVariance; for example, {1,2,3} gives 2/2 = 1.
        return StatUtils.variance(values);
    }
}
