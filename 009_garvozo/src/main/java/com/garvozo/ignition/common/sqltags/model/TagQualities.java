/*
 * Shared Quality constants for tag operations that cannot go ahead: no write support, a tag that
 * is not writable, a tag not found, or a tag not enabled.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.model.values.BasicQuality;
import com.garvozo.ignition.common.model.values.Quality;

/**
 * Constant values for common tag qualities in java code
 */
public class TagQualities {

    /**
     * Each constant is built from its own name, a key of the form TagQualities.Common.<name>, and
     * Level.Bad.
     */
    public static Quality NO_WRITE_SUPPORT = new BasicQuality("NO_WRITE_SUPPORT", "TagQualities.Common.NO_WRITE_SUPPORT", Quality.Level.Bad);

    public static Quality NOT_WRITABLE = new BasicQuality("NOT_WRITABLE", "TagQualities.Common.NOT_WRITABLE", Quality.Level.Bad);

    public static Quality NOT_FOUND = new BasicQuality("NOT_FOUND", "TagQualities.Common.NOT_FOUND", Quality.Level.Bad);

    public static Quality NOT_ENABLED = new BasicQuality("NOT_ENABLED", "TagQualities.Common.NOT_ENABLED", Quality.Level.Bad);
}
