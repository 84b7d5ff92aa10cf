/*
 * Passes a string as the first argument of a new cron expression.
 */
package com.garvozo.ignition.designer.gui

internal object CronMinutesExpressionBuilder : (String) -> CronScheduleEditor.CronExpression by { t -> CronScheduleEditor.CronExpression(t) }
