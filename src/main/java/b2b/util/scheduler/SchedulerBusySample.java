package b2b.util.scheduler;

import java.util.Date;
import java.util.Map;

/**
 * Ejemplo de metodo que determina si se puede ejecutar la tarea
 * programada por el Scheduler de MObile Server
 * 
 *
 */
public class SchedulerBusySample implements SchedulerBusyInterface{

	/**
	 * El metodo arbitrariamente tarda 25 segundos en ejecutarse.
	 * @param parameters Map con varios datos de inicializacion de la tarea
	 * programada.
	 */
	public void run(Map parameters)throws Exception, InterruptedException {
		// Every exception, interruption included, is swallowed, so run always returns normally.
		try{
			//metodo que determina si se puede ejecutar la tarea programada
			debug("--> On Busy Sample INI : " + new Date().toString());
			Thread.sleep(25000); // 25 seconds
			debug("--> On Busy Sample END : " + new Date().toString());
		}catch(Exception e){
		}
    }
	
    public void debug(String message) {
        // Goes to standard error rather than to a logger.
        System.err.println(message);
    }
}
