// Stand-in for the engine's store of a profile's autofill user data profiles.
package com.teamdev.jxbrowser.user;

import java.util.List;

public interface UserDataProfiles {

    void add(UserDataProfile userDataProfile);

    List<UserDataProfile> all();

    void remove(UserDataProfile userDataProfile);

    void clear();
}
