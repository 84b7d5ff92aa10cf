/*
 * Base for tag contexts: it carries a transfer flag that starts false, and a reset that does
 * nothing until a subclass overrides it.
 */
package com.garvozo.ignition.gateway.sqltags.contexts;

public abstract class TagContext {
    private boolean isTransfer = false;

    protected TagContext() {};

    public boolean isTransfer() {
        return isTransfer;
    }

    public void setIsTransfer(boolean value) {
        this.isTransfer = value;
    }

    public void reset() { };
}
