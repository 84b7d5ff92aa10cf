package com.garvozo.ignition.common.tags.config;

/**
 * Selects where a tag provider keeps tag values.
 */
public enum TagProviderValuePersistence {

   /** Persist no values. */
   None,
   /** Persist values in the database. */
   Database,
   /** Persist values in configuration. */
   Configuration;

}
