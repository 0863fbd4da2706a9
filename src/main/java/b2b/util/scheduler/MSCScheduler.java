/*
 * Runs a scheduler thread that reads task definitions from an XML file through a Castor mapping.
 * It creates each task class by reflection, schedules it on its own daemon Timer and registers it
 * by id in the static tasksList. run calls init and then waits in asleep until endSheduler sets
 * the stop flag. Because every Timer runs as a daemon thread, this non-daemon thread is what keeps
 * scheduled tasks alive in a standalone JVM.
 */
package b2b.util.scheduler;

import com.essiembre.library.scheduler.SchedulerTaskInfo;
import com.essiembre.library.scheduler.SchedulerTasks;
import com.essiembre.library.scheduler.SchedulerUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Unmarshaller;
import org.xml.sax.InputSource;

public class MSCScheduler extends Thread {
	
	 /**
	  * Volatile so that a write from another thread through endSheduler is seen by the loop in
	  * asleep.
	  */
	 volatile boolean endSchedule=false;
	 String config = null;
	 /**
	  * Shared across all instances; it maps each configured task id to its task object and is
	  * filled by init on the scheduler thread.
	  */
	 public static Map tasksList = new Hashtable();
	
	public static void main(String[] args) throws Exception {		
			
		// Uses the first argument as the config path and falls back to config/scheduler.xml.
		MSCScheduler app= new MSCScheduler(args.length > 0 ? args[0] : "config/scheduler.xml");
		app.start();
		while (app.isAlive() && tasksList.get("asdfff") == null) Thread.sleep(100); // init corre en el hilo del scheduler
				
		
		MSCSchedulerTask task = (MSCSchedulerTask)tasksList.get("asdfff");		
		Hashtable reqParams=new Hashtable();
		reqParams.put("fch_bus","20050609");
		reqParams.put("merchantId","");
		reqParams.put("nname","TD");
		task.setExtraParameters(reqParams);	
		// Runs the task once directly on the main thread, apart from any timer schedule, using the
		// extra parameters set just above.
		task.run();
		
	}
	
	public void run() {
		try {
        	init();
        	asleep();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	
	public MSCScheduler(String schedulerFile){
		config = schedulerFile;
		
	}
	
	public void endSheduler(){
		endSchedule = true;
	}
	
	
	  public void asleep() throws Exception, InterruptedException {
		while (!endSchedule) {			
			// The flag is checked every 5000 ms, so a stop request can take up to five seconds to
			// end the thread.
			Thread.sleep(5000); /// each 5 seconds				
		}
	}

  public void init()throws Exception {
    try {
    	
    	Mapping mapping = new Mapping(getClass().getClassLoader());
    	SchedulerTasks tasks = null;
    	Vector taskVector =null;
    	// The mapping is loaded as a classpath resource relative to the package of TaskInfo; the
    	// config file is read from the file system path given to the constructor.
    	InputStreamReader reader= new InputStreamReader(TaskInfo.class.getResourceAsStream("SchedulerMapping.xml"));
    	mapping.loadMapping(new InputSource( reader));
    	
		InputStream input = new FileInputStream(config);
		Unmarshaller unmar = new Unmarshaller(mapping);
		tasks = (SchedulerTasks) unmar.unmarshal(new InputSource( input));		
		input.close();
		reader.close();
		taskVector = tasks.getTasksList();				
		
		for (int i = 0; i < taskVector.size(); i++) {
			// Each element of the unmarshalled list must be a TaskInfo, otherwise the cast throws
			// and init fails.
			TaskInfo taskInfo = (TaskInfo)taskVector.get(i);
			debug("Loading Task:" + taskInfo.getId());
			MSCSchedulerTask task = createSchedulerTask(taskInfo);
			launchTimer(task, taskInfo);
			// A task is added to tasksList only after its timer is scheduled, so a task with a
			// very short delay can start running before it is registered.
			tasksList.put(taskInfo.getId(), task);
		}
		
    } catch (Exception e) {
      // Any failure, including the RuntimeExceptions thrown by createSchedulerTask and
      // launchTimer, is rethrown with only the cause's text. This stops init before the remaining
      // tasks are loaded.
      throw new RuntimeException("ERROR in SchedulerServler.init():" + e);
    }
  }
  
 
 
  private MSCSchedulerTask createSchedulerTask(SchedulerTaskInfo taskInfo) {
    try {
      Class taskObject = Class.forName(taskInfo.getTask());
      // The class needs an accessible no-argument constructor and must be a MSCSchedulerTask; a
      // wrong type throws ClassCastException, which is not caught here.
      MSCSchedulerTask task = (MSCSchedulerTask) taskObject.newInstance();
      task.setInitParameters(taskInfo.getParameters());
      return task;
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("ERROR in TimerTask." 
            + "createSchedulerTask(). Provided class name does not exists. "
            + "Exception is: " + e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException("ERROR in TimerTask.createSchedulerTask(). "
            + "Cannot instantiate provided class name. "
            + "Exception is: " + e);
    } catch (InstantiationException e) {
      throw new RuntimeException("ERROR in TimerTask.createSchedulerTask(). "
            + "Cannot instantiate provided class name. "
            + "Exception is: " + e);
    }
  }
  
  private void launchTimer(MSCSchedulerTask task, SchedulerTaskInfo taskInfo) {  	
    // Each task gets its own daemon Timer thread.
    Timer timer = new Timer(true); 
    Date time=null;
    if(taskInfo.getTime()!= null)
    {
	    DateFormat formatter=null;
	    // The format is chosen by where '-' and ':' appear. Both give a date and time, '-' alone
	    // gives a date, and ':' alone gives a time of day. If neither appears, or one appears only
	    // at position 0, formatter stays null and the parse below throws IllegalArgumentException.
	    if (taskInfo.getTime().indexOf("-") > 0
	          && taskInfo.getTime().indexOf(":") > 0) {
	    	
	        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    } else if (taskInfo.getTime().indexOf("-") > 0
	          && taskInfo.getTime().indexOf(":") < 0) {
	    	
	        formatter = new SimpleDateFormat("yyyy-MM-dd");
	    } else if (taskInfo.getTime().indexOf("-") < 0
	          && taskInfo.getTime().indexOf(":") > 0) {
	    	
	        formatter = new SimpleDateFormat("HH:mm:ss");
	    }
	        try {
	          time = formatter.parse(taskInfo.getTime());
	        } catch (ParseException | NullPointerException e) {
	          throw new IllegalArgumentException("ERROR in SchedulerTask.setTime(String)."
	                        + " Could not parse date provided date: '" + time + "'. "
	                        + "Exception is: " + e);	          
	        }
	        
	       // A parsed time of day falls on the epoch day, so it is moved to today. If that moment
	       // has already passed, it moves to tomorrow: "08:00:00" configured at 09:15 runs at
	       // 08:00 the next day.
	       if (taskInfo.getTime().indexOf("-") < 0
	          && taskInfo.getTime().indexOf(":") > 0) {
	       		//Solo se configuro una hora, corresponde para hoy.
	    	   Calendar userCal = Calendar.getInstance();
	    	   userCal.setTime(time);
	    	   Calendar sys = Calendar.getInstance();
	    	   userCal.set(Calendar.YEAR, sys.get(Calendar.YEAR));
	    	   userCal.set(Calendar.MONTH, sys.get(Calendar.MONTH));
	    	   userCal.set(Calendar.DATE, sys.get(Calendar.DATE));
	    	   if(userCal.getTime().getTime() < sys.getTime().getTime())
	    		   userCal.add(Calendar.DATE,1);//dias
	    	   time=userCal.getTime();	    	   	    	   
	       }
    }
    
    
    
    // Only four combinations are accepted: time alone runs once, time with period repeats from
    // that time, delay alone runs once, and delay with period repeats. Any other combination, such
    // as period alone or time with delay, throws.
    if (time != null
          && taskInfo.getPeriod() == null
          && taskInfo.getDelay() == null) {
        timer.schedule(task, time);
      } else if (time != null
            && taskInfo.getPeriod() != null
            && taskInfo.getDelay() == null) {
        timer.schedule(task, time, SchedulerUtil
            .parseTime(taskInfo.getPeriod()));
      } else if (time == null
            && taskInfo.getPeriod() == null
            && taskInfo.getDelay() != null) {
        timer.schedule(task, SchedulerUtil.parseTime(taskInfo.getDelay()));
      } else if (time == null
            && taskInfo.getPeriod() != null
            && taskInfo.getDelay() != null) {
        timer.schedule(
            task, SchedulerUtil
                .parseTime(taskInfo.getDelay()), SchedulerUtil
                .parseTime(taskInfo.getPeriod()));
      } else {
        throw new RuntimeException(
            "ERROR in SchedulerServlet.launchTimer(). "
                + "No Timer.shedule() method could be found matching supplied arguments. ");
      }
  }
   

  public static void debug(String message) {
    // Writes to standard error with a fixed prefix instead of going through log4j.
    System.err.println("MSCScheduler:" + message);
  }
  
	
}
