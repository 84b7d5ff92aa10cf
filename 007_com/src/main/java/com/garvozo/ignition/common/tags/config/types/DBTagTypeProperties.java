/*
 * Declares the value-category settings of the "db" tag type. These are the query text, which has
 * its own editor class, the query type, which defaults to AutoDetect, and the datasource name. The
 * query and datasource default to empty strings.
 */
package com.garvozo.ignition.common.tags.config.types;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.types.SQLQueryType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

public class DBTagTypeProperties extends WellKnownTagProps {

    public static final String TAG_TYPE = "db";

    public static final Property<String> Query = cfg("query",
            String.class, "", CAT_VALUE,
            "com.garvozo.ignition.designer.tags.editing.propeditors.expression.TagQueryPropertyEditor");
    public static final Property<SQLQueryType> QueryType = desc("queryType", SQLQueryType.class, SQLQueryType.AutoDetect, CAT_VALUE);
    public static final Property<String> QueryDatasource = desc("datasource", String.class, "", CAT_VALUE);

}
