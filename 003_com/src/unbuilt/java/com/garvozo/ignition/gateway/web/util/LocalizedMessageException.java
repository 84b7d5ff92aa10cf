/*
 * An exception whose message is a resource-bundle key, turned into localized text only when
 * getMessage is called. The locale comes from the current IgnitionSession, else the
 * ClientReqSession, else the JVM default.
 */
package com.garvozo.ignition.gateway.web.util;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.web.IgnitionSession;

import java.util.Locale;

/**
 * A special kind of exception that is passed localization keys and arguments
 */
public class LocalizedMessageException extends Exception
{
    private Object[] args;

    public LocalizedMessageException(String message, Throwable cause, Object... args)
    {
        super(message, cause);
        this.args = args;
    }

    public LocalizedMessageException(String message, Object... args)
    {
        super(message);
        this.args = args;
    }

    /**
     * With this constructor, args stays null.
     */
    public LocalizedMessageException(String message)
    {
        super(message);
    }

    @Override
    public String getMessage()
    {
        String key = super.getMessage();
        Locale locale = null;
        if (IgnitionSession.exists())
        {
            locale = IgnitionSession.get().getLocale();
        }
        else if (ClientReqSession.exists())
        {
            locale = ClientReqSession.get().getLocale();
        }

        if (locale == null)
            locale = Locale.getDefault();

        // A key missing from the bundle is looked up leniently with no arguments, so any stored
        // args are ignored in that case.
        if (!BundleUtil.get().isKeyPresent(key))
            return BundleUtil.get().getStringLenient(locale, key, new Object[0]);
        return BundleUtil.get().getString(locale, key, args);
    }
}
