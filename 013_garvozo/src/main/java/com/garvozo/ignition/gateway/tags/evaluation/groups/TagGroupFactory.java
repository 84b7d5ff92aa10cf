/*
 * Builds the executing group for a tag group mode, all bound to one provider name; only the Driven
 * group receives the lease-change callback.
 */
package com.garvozo.ignition.gateway.tags.evaluation.groups;

import com.garvozo.ignition.common.tags.config.TagGroupMode;

public class TagGroupFactory {

    private final String providerName;

    TagGroupFactory(String providerName) {
        this.providerName = providerName;
    }

    public AbstractExecutingTagGroup createTagGroup(String name, TagGroupMode mode, Runnable fireLeasedChange) {
        AbstractExecutingTagGroup group;

        // A mode without a case throws IncompatibleClassChangeError, and a null mode fails at the
        // switch with a NullPointerException.
        switch (mode) {
            case Direct -> group = new DirectTagGroup(providerName, name);
            case Leased -> group = new LeasedTagGroup(providerName, name);
            case Driven -> group = new DrivenTagGroup(providerName, name, fireLeasedChange);
            default -> throw new IncompatibleClassChangeError();
        }

        return group;
    }

}
