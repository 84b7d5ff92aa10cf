/*
 * Turns a string into a cron expression with only weekdays set.
 */
package com.garvozo.ignition.designer.gui

internal object CronWeekdaysExpressionBuilder : (String) -> CronScheduleEditor.CronExpression by { t -> CronScheduleEditor.CronExpression(weekdays = t) }
