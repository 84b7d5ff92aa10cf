/*
 * Turns a string into a cron expression with only hours set.
 */
package com.garvozo.ignition.designer.gui

internal object CronHoursExpressionBuilder : (String) -> CronScheduleEditor.CronExpression by { t -> CronScheduleEditor.CronExpression(hours = t) }
