/*
 * RPC endpoint that forwards both browse calls to an IALabsOpcFunctions instance it owns and
 * returns the resulting arrays as lists. The class-level annotation applies the "unrestricted"
 * client permission to every method.
 */
package com.garvozo.ignition.gateway.script.ialabs;

import com.garvozo.ignition.common.rpc.impl.IALabsOpcRpc;
import com.garvozo.ignition.common.script.builtin.ialabs.OPCBrowseTag;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;

import java.util.Arrays;
import java.util.List;

import org.python.core.PyObject;

@RpcDelegate.RunsOnClient(clientPermissionId="unrestricted")
public class IALabsOpcRpcImpl implements IALabsOpcRpc {

    private final IALabsOpcFunctions iaLabsOpcFunctions =
        new IALabsOpcFunctions();

    @Override
    public List<OPCBrowseTag> doBrowse(PyObject[] args, String[] keywords) throws Exception {
        OPCBrowseTag[] res = iaLabsOpcFunctions.doBrowse(args, keywords);
        // Arrays.asList returns a fixed-size list view backed by the returned array, so callers
        // can't add or remove elements.
        return Arrays.asList(res);
    }

    @Override
    public List<OPCBrowseTag> doBrowseSimple(String opcServer, String device, String folderPath, String opcItemPath) throws Exception {
        OPCBrowseTag[] res = iaLabsOpcFunctions.doBrowseSimple(opcServer, device, folderPath, opcItemPath);
        return Arrays.asList(res);
    }

}
