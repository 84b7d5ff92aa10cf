package com.garvozo.ignition.designer.designable.tools;

/**
 * An empty tool.
 *
 */
public class NullTool extends AbstractDesignTool
{
}
