/*
 * Converts an Instant into an XMLGregorianCalendar expressed in UTC, for XML date-time fields.
 */
package com.garvozo.ignition.gateway.auth.saml;

import java.sql.Date;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class SAMLUtil {
    private SAMLUtil() {
        throw new UnsupportedOperationException("Util classes should not be instantiated");
    }

    public static XMLGregorianCalendar toUtcXmlGregorianCalendarFromInstant(Instant instant)
            throws DatatypeConfigurationException {
        GregorianCalendar c = new GregorianCalendar();
        // `Date` here is java.sql.Date. Its `from(Instant)` is inherited from java.util.Date, so
        // the full timestamp is kept. Setting the zone afterwards changes only the calendar's
        // fields, not the instant.
        c.setTime(Date.from(instant));
        c.setTimeZone(TimeZone.getTimeZone(ZoneOffset.UTC));
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
    }
}
