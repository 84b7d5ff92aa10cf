package com.garvozo.ignition.designer.project;

/**
 * Indicates that a resource was not found.
 */
public class ResourceNotFoundException extends Exception {
}
