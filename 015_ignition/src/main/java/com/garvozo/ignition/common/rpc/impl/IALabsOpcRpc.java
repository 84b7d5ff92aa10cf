package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.script.builtin.ialabs.OPCBrowseTag;

import java.util.List;

import org.python.core.PyObject;

/**
 * Declares the IALabsOpc RPC service, which browses OPC connections and returns OPCBrowseTag
 * lists, either from PyObject and String arrays or from explicit string arguments.
 */
@RpcInterface(packageId = "IALabsOpc")
public interface IALabsOpcRpc {
    List<OPCBrowseTag> doBrowse(PyObject[] pyObjects, String[] strings) throws Exception;

    List<OPCBrowseTag> doBrowseSimple(String connectionName, String browsePath, String filter, String recursive) throws Exception;
}
