package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.FormatUtil;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * The <code>ScientificNumberFormat</code> is a <code>NumberFormat</code> that
 * uses an internal threshold to automatically select between displaying
 * plain decimal, or scientific notation. The default threshold is 
 * 0.0001 - any nonzero value whose magnitude is below that will be displayed
 * in scientific notation, other values will be plain decimal notation.
 *
 */
public class ScientificNumberFormat extends NumberFormat {

    private NumberFormat largeFormat;
    private NumberFormat smallFormat;
    
    private double threshold;
    

    private static ScientificNumberFormat sharedInstance;

    static {
        sharedInstance = new ScientificNumberFormat();
    }
    
    public static ScientificNumberFormat getShared() {
        return sharedInstance;
    }
    
    public ScientificNumberFormat() {
        // Ten digits and a threshold of 0.0001; for example, 0.00005 is shown in scientific form,
        // while 0.0001 itself is shown as plain decimal.
        this(10,0.0001);
    }


    public ScientificNumberFormat(int significantDigits, double threshold) {
        // significantDigits below 2 makes the repeat count negative, and StringUtils.repeat then
        // gives an empty string. With 10, the patterns are "#,##0.0########" and "0.#########E0".
        this("#,##0.0" + StringUtils.repeat("#", (significantDigits - 2)),
                "0." + StringUtils.repeat("#", (significantDigits - 1)) + "E0",
                threshold);
    }

    public ScientificNumberFormat(String largeFormat, String smallFormat, double threshold) {
        this.largeFormat = FormatUtil.getDecimalFormat(largeFormat);
        this.smallFormat = FormatUtil.getDecimalFormat(smallFormat);
        this.threshold = threshold;
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        // Zero is excluded so it is shown as plain decimal rather than as 0E0.
        if (number != 0.0 && Math.abs(number) < threshold)
            return smallFormat.format(number, toAppendTo, pos);
        else
            return largeFormat.format(number, toAppendTo, pos);
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        // longs are always going to be above our threshold
        return largeFormat.format(number, toAppendTo, pos);
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        /*
         * Make the string upper-case to detect the exponent correctly.
         * Note: The exponent is always an upper-case E.
         */ 
        source = source.toUpperCase();
    
        int idx = parsePosition.getIndex();
        Number ret = largeFormat.parse(source,parsePosition);
        // An unchanged index means the decimal parse consumed nothing, so the scientific format is
        // tried from the same position.
        if (parsePosition.getIndex() == idx) {
            ret = smallFormat.parse(source,parsePosition);
        }
        return ret;
    }

    public JFormattedTextField createEditor() {
        JFormattedTextField jftf = new JFormattedTextField(new DefaultFormatterFactory(new NumberFormatter(this)));
        jftf.setHorizontalAlignment(SwingConstants.TRAILING);
        return jftf;
    }



}
