// Stand-in for the engine's choice of where saved passwords are kept on Linux.
package com.teamdev.jxbrowser.engine;

/**
 * Where the engine keeps saved passwords.
 */
public enum PasswordStore {
    BASIC,
    GNOME_KEYRING,
    KWALLET
}
