/*
 * Marker Python list type: tag conversion reads child tags only from instances of it.
 */
package com.garvozo.ignition.common.config;

import org.python.core.PyList;

public class PyTagList extends PyList {

}
