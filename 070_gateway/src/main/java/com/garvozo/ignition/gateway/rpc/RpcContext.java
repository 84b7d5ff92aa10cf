/*
 * Carries the request, response, client session, optional project name and call for one RPC
 * invocation; RpcDelegate binds it to the handling thread and static accessors read it.
 */
package com.garvozo.ignition.gateway.rpc;

import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;

import jakarta.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;

/**
 * Provides context provided for an RPC invocation.
 */
public interface RpcContext {

    RequestContext request();

    HttpServletResponse response();

    ClientReqSession session();

    @Nullable
    String projectName();

    RpcCall rpcCall();
}
