/*
 * Stand-in for the com.essiembre.library.scheduler library (not served): one scheduled task as
 * read from the scheduler file: the task's class, its parameters and its timing (time, delay,
 * period), each kept as given.
 */
package com.essiembre.library.scheduler;

import java.util.Hashtable;
import java.util.Map;

public class SchedulerTaskInfo {
	private String task;
	private String time;
	private String delay;
	private String period;
	private Map parameters = new Hashtable();

	public String getTask() { return task; }
	public void setTask(String task) { this.task = task; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public String getDelay() { return delay; }
	public void setDelay(String delay) { this.delay = delay; }
	public String getPeriod() { return period; }
	public void setPeriod(String period) { this.period = period; }
	public Map getParameters() { return parameters; }
	public void setParameters(Map parameters) { this.parameters = parameters; }
}
