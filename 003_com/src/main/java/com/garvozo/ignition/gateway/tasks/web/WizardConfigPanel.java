/*
 * Empty abstract type with no members.
 */
package com.garvozo.ignition.gateway.tasks.web;

public abstract class WizardConfigPanel {

}
