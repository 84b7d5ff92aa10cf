// Stand-in for the engine's browser profile (the user data, cookies and settings its browsers
// share).
package com.teamdev.jxbrowser.profile;

public interface Profile {

    String name();
}
