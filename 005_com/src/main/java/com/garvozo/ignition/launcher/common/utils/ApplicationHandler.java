/*
 * SAX handler base whose subclasses parse XML into application config objects returned by
 * getApplicationConfigs; ignoreField does nothing here.
 */
package com.garvozo.ignition.launcher.common.utils;

import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;

import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

public abstract class ApplicationHandler<T extends BaseApplicationConfig> extends DefaultHandler {

    public abstract List<T> getApplicationConfigs();

    public void ignoreField(Object obj) {
    }

}
