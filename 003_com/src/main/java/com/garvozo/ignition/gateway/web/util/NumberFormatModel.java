package com.garvozo.ignition.gateway.web.util;

import com.garvozo.ignition.common.FormatUtil;

import java.text.NumberFormat;
import java.text.ParseException;

import org.apache.wicket.Session;
import org.apache.wicket.model.IModel;

/**
 * A model that wraps a model containing a number, and returns formatted output based on the user's locale.
 * The underlying model still works with normal Java numbers, but the user sees and inputs using the format
 * for their locale, such as "1,234,567.89".
 */
public class NumberFormatModel implements IModel<String>
{
    private final IModel<Number> wrapped;

    public NumberFormatModel(IModel<Number> numberModel)
    {
        this.wrapped = numberModel;
    }

    @Override
    public String getObject()
    {
        // A null number shows as null rather than as an empty or zero string.
        Number nbr = wrapped.getObject();
        return (nbr != null ? getFormat().format(nbr) : null);
    }

    @Override
    public void setObject(String value)
    {
        try
        {
            // Parsing follows the session locale; in an English locale "1,234.5" gives 1234.5, and
            // the result may be a Long or a Double.
            if (value != null)
                wrapped.setObject(getFormat().parse(value));
            else
                wrapped.setObject(null);
        }
        catch (ParseException ex)
        {
            // Unparseable input is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    protected NumberFormat getFormat()
    {
        // A new format is built on each call from the current session locale, so a locale change
        // is seen at once.
        NumberFormat fmt = FormatUtil.getNumberInstance(Session.get().getLocale());
        return fmt;
    }

    @Override
    public void detach()
    {
        wrapped.detach();
    }

    /**
     * Extension that provides integer-specific formats.
     */
    public static class IntegerModel extends NumberFormatModel
    {
        public IntegerModel(IModel<Number> wrapped)
        {
            super(wrapped);
        }

        @Override
        protected NumberFormat getFormat()
        {
            // Integer format for the session locale; how fractional input is rounded or cut is
            // left to that format.
            return FormatUtil.getIntegerInstance(Session.get().getLocale());
        }
    }

    /**
     * Extension that provides float- or double-specific formats.
     */
    public static class FloatModel extends NumberFormatModel
    {
        int fractionDigits;

        public FloatModel(IModel<Number> wrapped, int fractionDigits)
        {
            super(wrapped);
            this.fractionDigits = fractionDigits;
        }

        @Override
        protected NumberFormat getFormat()
        {
            NumberFormat fmt = FormatUtil.getNumberInstance(Session.get().getLocale());
            // Minimum and maximum are set to the same value, so output always shows exactly this
            // many decimals; with 2, 3 shows as "3.00".
            fmt.setMinimumFractionDigits(fractionDigits);
            fmt.setMaximumFractionDigits(fractionDigits);
            return fmt;
        }
    }
}
