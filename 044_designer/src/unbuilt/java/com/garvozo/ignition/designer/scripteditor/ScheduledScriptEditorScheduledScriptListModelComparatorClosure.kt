/*
 * Delegates a mutable property reference to ScheduledScript::name, so scripts can be read and
 * renamed through this object.
 */
package com.garvozo.ignition.designer.scripteditor

import com.garvozo.ignition.common.script.ScheduledScript
import kotlin.reflect.KMutableProperty1

internal object ScheduledScriptEditorScheduledScriptListModelComparatorClosure :
    KMutableProperty1<ScheduledScript, String> by ScheduledScript::name
