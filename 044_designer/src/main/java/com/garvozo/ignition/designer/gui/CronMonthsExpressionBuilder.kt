/*
 * Turns a string into a cron expression with only months set.
 */
package com.garvozo.ignition.designer.gui

internal object CronMonthsExpressionBuilder : (String) -> CronScheduleEditor.CronExpression by { t -> CronScheduleEditor.CronExpression(months = t) }
