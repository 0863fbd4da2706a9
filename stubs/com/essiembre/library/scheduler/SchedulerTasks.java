/*
 * Stand-in for the com.essiembre.library.scheduler library (not served): the tasks of a
 * scheduler file.
 */
package com.essiembre.library.scheduler;

import java.util.Vector;

public class SchedulerTasks {
	private Vector tasksList = new Vector();

	public Vector getTasksList() { return tasksList; }
	public void setTasksList(Vector tasksList) { this.tasksList = tasksList; }
}
