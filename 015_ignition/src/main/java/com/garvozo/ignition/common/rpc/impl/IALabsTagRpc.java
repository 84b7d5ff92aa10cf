package com.garvozo.ignition.common.rpc.impl;

import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.script.builtin.ialabs.BrowseTag;
import com.garvozo.ignition.common.script.builtin.ialabs.TagAlarmDefinition;

import java.util.List;

import org.python.core.PyObject;

/**
 * Declares the IALabsTags RPC service for adding and editing tags and alarm configuration,
 * browsing tags and reading a tag's alarm states. Most methods accept a PyObject array plus a
 * String array.
 */
@RpcInterface(packageId = "IALabsTags")
public interface IALabsTagRpc {
    void addTagImpl(PyObject[] pyObjects, String[] strings) throws Exception;

    void editTagImpl(PyObject[] pyObjects, String[] strings) throws Exception;

    void editTagsImpl(PyObject[] pyObjects, String[] strings) throws Exception;

    void editAlarmConfigImpl(PyObject[] pyObjects, String[] strings) throws Exception;

    List<BrowseTag> browseTagsImpl(PyObject[] pyObjects, String[] strings) throws Exception;

    List<BrowseTag> browseTagsSimpleImpl(PyObject[] pyObjects, String[] strings) throws Exception;

    List<TagAlarmDefinition> getAlarmStatesImpl(String tagPath) throws Exception;
}
