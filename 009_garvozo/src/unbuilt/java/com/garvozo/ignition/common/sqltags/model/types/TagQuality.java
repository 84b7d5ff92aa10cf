/*
 * Defines tag-level quality codes and links them to data-quality codes so the two can be compared.
 * Each constant carries a level, which is Bad unless one is given, and a list of equivalent
 * qualities. A static block runs once after all constants exist and indexes each equivalent's name
 * to the constant that owns it. is() uses that index, so a quality named like
 * DataQuality.OPC_LIMIT_EXCEEDED counts as OUT_OF_RANGE.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.Quality;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum  TagQuality implements Quality {
    ACCESS_DENIED,
    BAD,
    CONFIG_ERROR(DataQuality.OPC_CONFIG_ERROR),
    DB_CONN_ERROR,
    DEMO_EXPIRED,
    DISABLED,
    EXPRESSION_EVAL_ERROR,
    GOOD(Quality.Level.Good,DataQuality.GOOD_DATA,DataQuality.OPC_GOOD_WITH_LOCAL_OVERRIDE),
    NOT_LICENSED,
    OPC_NOT_CONNECTED,
    OPC_NOT_FOUND,
    OUT_OF_RANGE(DataQuality.OPC_LIMIT_EXCEEDED),
    REFERENCE_NOT_FOUND,
    SQL_QUERY_ERROR,
    STALE,
    TYPE_CONVERSION_ERROR,
    UNKNOWN(Quality.Level.Unknown,DataQuality.OPC_UNKNOWN,DataQuality.OPC_UNCERTAIN,DataQuality.OPC_UNCERTAIN_SHOWING_LAST),
    WAITING_FOR_DATA( DataQuality.OPC_WAITING);



    private Quality[] equiv = null;

    private Level level = Level.Bad;

    /**
     * A constant declared with no arguments gets an empty varargs array, not null.
     */
    TagQuality(Quality ...equiv){
        this(Level.Bad, equiv);
    }

    TagQuality(Level level, Quality ...equiv ){
        this.equiv = equiv;
        this.level = level;
    }
    @Override
    public String toString(Locale locale) {
        return null;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public LocalizedString getDescription() {
        return null;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public boolean isGood() {
        return level == Level.Good;
    }

    @Override
    public boolean is(Quality other) {
        // The name is matched first, ignoring case, and then the index is checked; a name with no
        // entry makes getFor return null, which never equals this.
        return other != null
                       && (other.getName().equalsIgnoreCase(getName())
                       || this == getFor(other));
    }

    protected Quality getFor(Quality q){
        return equivilents.get(q.getName());
    }

    private static Map<String,Quality> equivilents;

    static {
        equivilents = new HashMap<String,Quality>();
        // Enum constants are built before this block runs, so values() is complete here; the
        // constructors could not fill the map because it does not exist yet.
        for (TagQuality tq: values()){
            if (tq.equiv!=null && tq.equiv.length>0){
                for (Quality q: tq.equiv){
                    equivilents.put(q.getName(),tq);
                }
            }
        }
    }
}
