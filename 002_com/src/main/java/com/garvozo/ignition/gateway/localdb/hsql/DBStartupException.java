/*
 * Checked exception that carries a message and, through the second constructor, an underlying
 * cause.
 */
package com.garvozo.ignition.gateway.localdb.hsql;

public class DBStartupException extends Exception {


    public DBStartupException(String msg) {
        super(msg);
    }

    public DBStartupException(String msg, Throwable t) {
        super(msg, t);
    }

}
