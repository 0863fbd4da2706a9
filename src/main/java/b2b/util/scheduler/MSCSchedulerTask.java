/*
 * TimerTask that merges two parameter maps on every run and passes the result to a newly created
 * SchedulerBusyInterface.
 */
package b2b.util.scheduler;

import java.util.Hashtable;
import java.util.Map;
import java.util.TimerTask;

/**
 * Tarea programada por MSCScheduler. Cada vez que se dispara crea la clase SchedulerBusyInterface
 * que nombra su parametro "class" y la corre con los parametros de la tarea, mas los extra.
 */
public class MSCSchedulerTask extends TimerTask {
	protected Map initParameters = new Hashtable();
	protected Map extraParameters = new Hashtable();

	public void setInitParameters(Map parameters) {
		initParameters = parameters;
	}

	public void setExtraParameters(Map parameters) {
		extraParameters = parameters;
	}

	public void run() {
		// A new map is built for each run, so the busy class can change it without touching the
		// task's maps. An extra value replaces an init value that has the same key.
		Map parameters = new Hashtable(initParameters);
		parameters.putAll(extraParameters);
		try {
			// A new instance is created on every run, so no state carries over between runs. The
			// named class needs a public no-argument constructor.
			SchedulerBusyInterface busy = (SchedulerBusyInterface) Class.forName((String) parameters.get("class")).newInstance();
			busy.run(parameters);
		} catch (Exception e) {
			// Errors are only logged, so one failing run does not stop the Timer from running
			// later ones.
			MSCScheduler.debug("ERROR corriendo la tarea con parametros " + parameters + ": " + e);
		}
	}
}
