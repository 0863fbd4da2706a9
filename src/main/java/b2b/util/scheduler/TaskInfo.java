/*
 * Adds a string id to the library's SchedulerTaskInfo. The id is only stored and returned.
 */
package b2b.util.scheduler;

import com.essiembre.library.scheduler.SchedulerTaskInfo;

/**
 * Una tarea del archivo del scheduler, con su identificador (SchedulerMapping.xml la describe).
 */
public class TaskInfo extends SchedulerTaskInfo {
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
