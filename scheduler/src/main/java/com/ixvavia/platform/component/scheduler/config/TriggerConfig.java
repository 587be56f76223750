/*
 * Stores trigger settings as a serializable bean without parsing any of them. SchedulerTest shows
 * errors arising later: a NumberFormatException for a non-numeric misfire instruction, and a
 * SchedulerRuntimeException for a begin time not in the documented format.
 */
package com.ixvavia.platform.component.scheduler.config;

import com.ixvavia.platform.component.scheduler.trigger.TriggerMode;

import java.io.Serializable;

/**
 * Trigger settings for SchedulerConfigUtil: SIMPLE uses incrementSeconds and repeatCount, CRICLE
 * the cron expression; begin and end times are "yyyy-MM-dd HH:mm:ss"; the misfire instruction is a
 * Quartz misfire code as text.
 */
public class TriggerConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private TriggerMode triggerMode;
	private String beginTime;
	private String endTime;
	/**
	 * Kept as text; a value such as now fails with NumberFormatException when a task is updated.
	 */
	private String misfireInstruction;
	/**
	 * Both ints default to 0 when never set, which is what a cron-only configuration leaves them
	 * at.
	 */
	private int incrementSeconds;
	private int repeatCount;
	private String cronExpression;

	public TriggerMode getTriggerMode() {
		return triggerMode;
	}

	public void setTriggerMode(TriggerMode triggerMode) {
		this.triggerMode = triggerMode;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getMisfireInstruction() {
		return misfireInstruction;
	}

	public void setMisfireInstruction(String misfireInstruction) {
		this.misfireInstruction = misfireInstruction;
	}

	public int getIncrementSeconds() {
		return incrementSeconds;
	}

	public void setIncrementSeconds(int incrementSeconds) {
		this.incrementSeconds = incrementSeconds;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}
}
