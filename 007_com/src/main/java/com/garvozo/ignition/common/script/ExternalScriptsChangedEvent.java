package com.garvozo.ignition.common.script;

/**
 * The {@link ExternalScriptModule#PYLIB} scripts have changed and should be reloaded.
 */
public final class ExternalScriptsChangedEvent {}
