package com.garvozo.ignition.common.sqltags.model;

/**
 * Defines a tag object or "vertex". A vertex can be a tag or a group.
 *
 */
public interface TagObject
{
}
