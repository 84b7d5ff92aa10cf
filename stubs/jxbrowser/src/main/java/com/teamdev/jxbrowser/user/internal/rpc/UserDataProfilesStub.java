// Stand-in for the engine's protocol stub of a profile's autofill user data profiles: its calls go
// through the connection to the Chromium process (which, in the stand-in, fails them).
package com.teamdev.jxbrowser.user.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.protobuf.Empty;
import com.teamdev.jxbrowser.deps.com.google.protobuf.StringValue;
import com.teamdev.jxbrowser.internal.rpc.ProfileId;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;

public final class UserDataProfilesStub {

    private static final String SERVICE = "UserDataProfiles";

    private final Connection connection;

    public UserDataProfilesStub(Connection connection) {
        this.connection = connection;
    }

    public StringValue addProfile(AddUserDataProfile request) {
        return connection.call(SERVICE, "addProfile", request);
    }

    public UserDataProfileList getAllProfiles(ProfileId request) {
        return connection.call(SERVICE, "getAllProfiles", request);
    }

    public Empty removeProfile(RemoveUserDataProfileRequest request) {
        return connection.call(SERVICE, "removeProfile", request);
    }

    public Empty clear(ProfileId request) {
        return connection.call(SERVICE, "clear", request);
    }
}
