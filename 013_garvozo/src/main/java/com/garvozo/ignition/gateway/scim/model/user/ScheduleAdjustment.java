/*
 * Carries one schedule adjustment for SCIM. from copies a user's adjustments into these objects,
 * toScheduleAdjustment converts one back to the common schedule type, and getSchemaAttributes
 * describes the four fields as sub-attributes of the extension's scheduleAdjustments attribute.
 */
package com.garvozo.ignition.gateway.scim.model.user;

import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.scim.model.schema.ScimAttribute;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class ScheduleAdjustment {

    /**
     * start and end are documented as required and typed DATETIME in the schema;
     * toScheduleAdjustment passes them on as they are.
     */
    @Description(Descriptions.START)
    @Required
    private       Date    start;
    @Description(Descriptions.END)
    @Required
    private       Date    end;
    /**
     * Starts as false, matching its DefaultValue annotation and the plain boolean type, which
     * cannot hold null.
     */
    @Description(Descriptions.AVAILABLE)
    @DefaultValue("false")
    private boolean available = false;
    @Description(Descriptions.NOTE)
    private       String  note;


    /**
     * Maps each of the user's adjustments field by field. It returns empty for an empty list, so a
     * user without adjustments produces no scheduleAdjustments attribute in the extension.
     */
    public static Optional<List<ScheduleAdjustment>> from(User user) {

        List<ScheduleAdjustment> scheduleAdjustments = user.getScheduleAdjustments().stream()
            .map(scheduleAdjustment -> {

                ScheduleAdjustment sa = new ScheduleAdjustment();
                sa.start = scheduleAdjustment.getStart();
                sa.end = scheduleAdjustment.getEnd();
                sa.available = scheduleAdjustment.isAvailable();
                sa.note = scheduleAdjustment.getNote();

                return sa;
            })
            .toList();

        if (scheduleAdjustments.isEmpty()) return Optional.empty();
        else return Optional.of(scheduleAdjustments);
    }

    public static List<ScimAttribute> getSchemaAttributes() {

        return List.of(
            new ScimAttribute()
                .setName("start")
                .setType(ScimAttribute.Type.DATETIME)
                .setRequired(true)
                .setDescription(Descriptions.START),
            new ScimAttribute()
                .setName("end")
                .setType(ScimAttribute.Type.DATETIME)
                .setRequired(true)
                .setDescription(Descriptions.END),
            new ScimAttribute()
                .setName("available")
                .setType(ScimAttribute.Type.BOOLEAN)
                .setDescription(Descriptions.AVAILABLE),
            new ScimAttribute()
                .setName("note")
                .setDescription(Descriptions.NOTE)
        );
    }


    /**
     * Builds the common schedule type from the four fields, passed to its constructor in the order
     * start, end, available, note.
     */
    public com.garvozo.ignition.common.user.schedule.ScheduleAdjustment toScheduleAdjustment() {
        return new com.garvozo.ignition.common.user.schedule.ScheduleAdjustment(start, end, available, note);
    }


    /**
     * All four fields take part; Objects.equals boxes available and compares the two booleans by
     * value.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        ScheduleAdjustment that = (ScheduleAdjustment) object;
        return Objects.equals(start, that.start)
            && Objects.equals(end, that.end)
            && Objects.equals(available, that.available)
            && Objects.equals(note, that.note);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end, available, note);
    }


    private static class Descriptions {

        static final String START = "The start date and time of the schedule adjustment.";
        static final String END = "The end date and time of the schedule adjustment.";
        static final String AVAILABLE = "Whether the user is available during this time.";
        static final String NOTE = "A human-readable note about the schedule adjustment.";
    }
}
