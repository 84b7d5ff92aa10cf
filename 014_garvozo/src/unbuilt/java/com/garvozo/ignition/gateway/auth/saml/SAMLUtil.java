/*
 * Converts a java.time Instant into the XML calendar type used for SAML timestamps, expressed in
 * UTC.
 */
package com.garvozo.ignition.gateway.auth.saml;

import java.sql.Date;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class SAMLUtil {

    private SAMLUtil() {
        throw new UnsupportedOperationException("Util classes should not be instantiated");
    }

    public static @Nonnull XMLGregorianCalendar toUtcXmlGregorianCalendarFromInstant(@Nonnull Instant instant)
        throws DatatypeConfigurationException {

        GregorianCalendar c = new GregorianCalendar();
        c.setTime(Date.from(instant));
        // Setting the zone after the time keeps the same instant and recomputes the fields in UTC,
        // so the resulting calendar has a zero offset whatever the JVM's default zone.
        c.setTimeZone(TimeZone.getTimeZone(ZoneOffset.UTC));

        return DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
    }
}
