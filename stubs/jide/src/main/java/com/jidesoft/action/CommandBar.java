// Stand-in for com.jidesoft.action.CommandBar (JIDE Action Framework, commercial, no registry serves it): a tool bar of commands.
package com.jidesoft.action;

/**
 * A {@link DockableBar} holding buttons for commands.
 */
public class CommandBar extends DockableBar {

    /**
     * Only constructors are given here, unlike JIDE's CommandBar, which has many more members.
     */
    public CommandBar() {
        super();
    }

    public CommandBar(String key) {
        super(key);
    }
}
