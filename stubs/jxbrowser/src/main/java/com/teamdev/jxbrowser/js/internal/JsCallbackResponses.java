// Stand-in for the engine's builders of the replies to a page's calls into Java objects.
package com.teamdev.jxbrowser.js.internal;

import com.teamdev.jxbrowser.deps.com.google.protobuf.Empty;
import com.teamdev.jxbrowser.frame.internal.rpc.CanAccessMember;
import com.teamdev.jxbrowser.frame.internal.rpc.GetObjectType;
import com.teamdev.jxbrowser.frame.internal.rpc.InvokeMethod;
import com.teamdev.jxbrowser.frame.internal.rpc.MemberAccessError;
import com.teamdev.jxbrowser.frame.internal.rpc.MemberType;
import com.teamdev.jxbrowser.frame.internal.rpc.MemberUpdateError;
import com.teamdev.jxbrowser.frame.internal.rpc.ReadField;
import com.teamdev.jxbrowser.frame.internal.rpc.UpdateField;

final class JsCallbackResponses {

    private JsCallbackResponses() {
    }

    static CanAccessMember.Response canAccessMemberResponse(MemberType type) {
        return CanAccessMember.Response.newBuilder().setMemberType(type).build();
    }

    static CanAccessMember.Response canAccessMemberResponse(MemberAccessError error) {
        return CanAccessMember.Response.newBuilder().setError(error).build();
    }

    static GetObjectType.Response getObjectTypeResponse(String typeName) {
        return GetObjectType.Response.newBuilder().setTypeName(typeName).build();
    }

    static InvokeMethod.Response invokeMethodResponse(JsValue value) {
        return InvokeMethod.Response.newBuilder().setValue(value.impl()).build();
    }

    static InvokeMethod.Response invokeMethodErrorResponse(Exception error) {
        Throwable cause = error.getCause() != null ? error.getCause() : error;
        return InvokeMethod.Response.newBuilder().setErrorMessage(String.valueOf(cause)).build();
    }

    static ReadField.Response readFieldResponse(JsValue value) {
        return ReadField.Response.newBuilder().setValue(value.impl()).build();
    }

    static ReadField.Response readFieldResponse(MemberAccessError error) {
        return ReadField.Response.newBuilder().setError(error).build();
    }

    static UpdateField.Response updateFieldResponse(MemberAccessError error) {
        return UpdateField.Response.newBuilder().setAccessError(error).build();
    }

    static UpdateField.Response updateFieldResponse(MemberUpdateError error) {
        return UpdateField.Response.newBuilder().setUpdateError(error).build();
    }

    static UpdateField.Response updateFieldSuccessResponse() {
        return UpdateField.Response.newBuilder().setSuccess(Empty.getDefaultInstance()).build();
    }
}
