package com.garvozo.xopc.driver.api.configuration.links;

import java.util.Locale;

/**
 * A link shown beside a device in the device list.
 */
public interface LinkEntry {

    /**
     * @param locale the locale to show the text in.
     * @return the text of the link.
     */
    String getLinkText(Locale locale);

}
