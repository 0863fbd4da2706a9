/*
 * Work plugged into MSCSchedulerTask, which creates it from a class name and passes it the merged
 * parameters.
 */
package b2b.util.scheduler;

import java.util.Map;

/**
 * El trabajo que corre una tarea programada, con los parametros de la tarea.
 */
public interface SchedulerBusyInterface {
	public void run(Map parameters) throws Exception, InterruptedException;
}
