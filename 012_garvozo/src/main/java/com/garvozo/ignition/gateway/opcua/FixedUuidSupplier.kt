package com.garvozo.ignition.gateway.opcua

import java.util.UUID

/** Supplies a fixed UUID for migrated data. */
internal class FixedUuidSupplier(private val uuid: UUID) : () -> UUID {
    /**
     * Returns the same UUID on every call, so all migrated data shares one identifier.
     */
    override fun invoke(): UUID = uuid
}
