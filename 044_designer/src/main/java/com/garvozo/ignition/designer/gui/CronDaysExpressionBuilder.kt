/*
 * Wraps a days-field string in a cron expression that sets only its days part.
 */
package com.garvozo.ignition.designer.gui

internal object CronDaysExpressionBuilder : (String) -> CronScheduleEditor.CronExpression by { t ->
    CronScheduleEditor.CronExpression(days = t)
}
