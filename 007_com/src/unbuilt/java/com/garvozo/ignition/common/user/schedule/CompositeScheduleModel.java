/*
 * Combines several schedule models into one by adding each child's Timeline for the requested day
 * and merging the segments. It also forwards the holiday flag to its children and reports it true
 * if any child observes holidays.
 */
package com.garvozo.ignition.common.user.schedule;

import com.garvozo.ignition.common.util.Timeline;

import java.util.Calendar;
import java.util.List;

public class CompositeScheduleModel extends AbstractScheduleModel {
	
	public static final String COMPOSITE_SCHEDULE = "composite schedule";
	
	/**
	 * Kept as the list passed in, not copied, so later changes to that list change this composite.
	 */
	private List<AbstractScheduleModel> models;
	
	public CompositeScheduleModel(List<AbstractScheduleModel> models) {
		this.models = models;
	}

    @Override
    public String getType() {
        return COMPOSITE_SCHEDULE;
    }

    @Override
    public Timeline getScheduleForDay(Calendar cal) throws Exception {
        Timeline timeline = null;

        // The first non-null child result becomes the accumulator, and later results are added
        // into that same Timeline object. With no children, or only null results, the method
        // returns null.
        for (AbstractScheduleModel model : getModels()) {
            if (timeline != null) {
                timeline.add(model.getScheduleForDay(cal));
            } else {
                timeline = model.getScheduleForDay(cal);
            }
        }

        if (timeline != null) {
            timeline.mergeSegments();
        }

        return timeline;
    }

    @Override
    public boolean isObserveHolidays() {
        if(models == null)
            return false;

        for(AbstractScheduleModel model : models) {
            if(model.isObserveHolidays())
                return true;
        }

        return false;
    }

    @Override
    public void setObserveHolidays(boolean observeHolidays) {
        // Pushes the flag to every child without calling update() on this composite itself.
        if(models != null) {
            for(AbstractScheduleModel model : models) {
                model.setObserveHolidays(observeHolidays);
            }
        }
    }

    public List<AbstractScheduleModel> getModels() {
		return models;
	}
}
