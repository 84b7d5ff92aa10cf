/*
 * Tag provider access levels; declaration order sets their ordinal ranking.
 */
package com.garvozo.ignition.gateway.sqltags.distributed.server;

public enum TagAccessMode {
    Inherited,
    None,
    ReadOnly,
    ReadWrite,
    ReadWriteEdit
}
