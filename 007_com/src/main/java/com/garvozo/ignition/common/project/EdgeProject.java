/*
 * Defines one public shared constant, the project name string "Edge".
 */
package com.garvozo.ignition.common.project;

public class EdgeProject {

    public static final String EDGE_PROJECT_NAME = "Edge";
}
