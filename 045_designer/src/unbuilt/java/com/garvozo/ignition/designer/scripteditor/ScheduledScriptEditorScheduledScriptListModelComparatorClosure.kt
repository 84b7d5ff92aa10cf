/*
 * Holds a reflective reference to the mutable, nullable name property of ScheduledScript.
 */
package com.garvozo.ignition.designer.scripteditor

import com.garvozo.ignition.common.script.ScheduledScript
import kotlin.reflect.KMutableProperty1

internal val ScheduledScriptEditorScheduledScriptListModelComparatorClosure: KMutableProperty1<ScheduledScript, String?> =
    ScheduledScript::name
