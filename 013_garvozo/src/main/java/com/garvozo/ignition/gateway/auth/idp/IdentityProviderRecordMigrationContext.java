/*
 * Pairs the shared migration context with the one legacy record being migrated; the compact
 * constructor rejects null for either component.
 */
package com.garvozo.ignition.gateway.auth.idp;

import java.util.Objects;

record IdentityProviderRecordMigrationContext(
    IdentityProviderMigrationContext parentContext, IdpAdapterRecord record) {

  IdentityProviderRecordMigrationContext {
    parentContext = Objects.requireNonNull(parentContext, "parentContext cannot be null");
    record = Objects.requireNonNull(record, "record cannot be null");
  }
}
