/*
 * Single-method contract, commitEdit, for editors of pipeline blocks.
 */
package com.garvozo.ignition.alarming.designer.api;

public interface PipelineBlockEditor {

    public void commitEdit();

}
