// Stand-in for the engine's autofill user data profile (name, address, contact details).
package com.teamdev.jxbrowser.user;

public interface UserDataProfile {
}
