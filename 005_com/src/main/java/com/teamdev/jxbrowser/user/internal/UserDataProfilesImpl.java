/*
 * Manages the user-data profiles stored under one browser profile by sending each operation as an
 * RPC call over the engine connection, always scoped by that profile's id. The constructor opens a
 * service connection keyed by the id. Each public method calls checkNotClosed first, so none of
 * them may run after the object is closed. add turns a non-empty error string returned by the
 * remote side into an IllegalArgumentException, and all returns an immutable list of the records
 * it gets back.
 */
package com.teamdev.jxbrowser.user.internal;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.internal.CloseableImpl;
import com.teamdev.jxbrowser.internal.rpc.ServiceConnectionImpl;
import com.teamdev.jxbrowser.internal.rpc.transport.Connection;
import com.teamdev.jxbrowser.profile.internal.ProfileImpl;
import com.teamdev.jxbrowser.user.UserDataProfile;
import com.teamdev.jxbrowser.user.UserDataProfiles;
import com.teamdev.jxbrowser.user.internal.rpc.AddUserDataProfile;
import com.teamdev.jxbrowser.user.internal.rpc.RemoveUserDataProfileRequest;
import com.teamdev.jxbrowser.user.internal.rpc.UserDataProfilesStub;

import java.util.List;

public final class UserDataProfilesImpl extends CloseableImpl implements UserDataProfiles {

    private final ProfileImpl profile;
    private final ServiceConnectionImpl<UserDataProfilesStub> rpc;

    public UserDataProfilesImpl(ProfileImpl profile) {
        Preconditions.checkNotNull(profile);

        this.profile = profile;
        Connection connection = profile.engine().connection();
        // The stub connection shares the engine's transport and is keyed by this profile's id, so
        // each call below reaches the service for this profile.
        rpc = new ServiceConnectionImpl<>(profile.id(), connection, UserDataProfilesStub::new);
    }

    @Override
    public void add(UserDataProfile userDataProfile) {
        checkNotClosed();
        Preconditions.checkNotNull(userDataProfile);

        // The public profile goes through the RPC type's cast before it is placed in the request,
        // next to the id of the owning profile.
        AddUserDataProfile addUserDataProfile = AddUserDataProfile.newBuilder()
                .setUserDataProfile(com.teamdev.jxbrowser.user.internal.rpc.UserDataProfile.cast(userDataProfile))
                .setProfileId(profile.id())
                .build();
        // The reply carries a string, and an empty string means success. Any other text becomes
        // the exception message, and nothing is added.
        String error = rpc.invoke(rpc.stub()::addProfile, addUserDataProfile).getValue();
        if (!error.isEmpty()) {
            throw new IllegalArgumentException(error);
        }
    }

    @Override
    public List<UserDataProfile> all() {
        checkNotClosed();
        // The returned records are copied into a Guava ImmutableList, so callers cannot change the
        // result.
        return rpc.invoke(rpc.stub()::getAllProfiles, profile.id())
                .getRecordList().stream()
                .collect(ImmutableList.toImmutableList());
    }

    @Override
    public void remove(UserDataProfile userDataProfile) {
        checkNotClosed();
        // The argument is cast straight to the RPC message type to read its guid. Any other
        // implementation therefore throws ClassCastException, and null throws
        // NullPointerException, because nothing checks for null first.
        RemoveUserDataProfileRequest request = removeRecordRequest(((com.teamdev.jxbrowser.user.internal.rpc.UserDataProfile) userDataProfile).getGuid());
        rpc.invoke(rpc.stub()::removeProfile, request);
    }

    @Override
    public void clear() {
        checkNotClosed();
        rpc.invoke(rpc.stub()::clear, profile.id());
    }

    private RemoveUserDataProfileRequest removeRecordRequest(String guid) {
        return RemoveUserDataProfileRequest.newBuilder()
                .setProfileId(profile.id())
                .setGuid(guid)
                .build();
    }
}
