package b2b.util;

/**
* Temporizador que corre en un hilo propio y marca el TimeOut
* al cumplirse el tiempo indicado.
*/
public class Timer implements Runnable {

/** Milisegundos a Temporizar */
private long milis;

/** Lock a Notificar cuando el Timer se apague, propio de cada Timer */
private final Object lock = new Object();

/** Descripcion del Timer */
private String descrip = "";

/** Estado del Timer */
private volatile boolean TimeOut = false;

/** Estado la interrupción */
private boolean Interrupted = false;

/** Timer Internao */
private volatile Thread t = null;

/**
* Encedera el Timer con el Tiempo especificado
*/
public synchronized void Start(long milis, String descripcion) throws Exception
{
	this.descrip = descripcion;
	Start(milis);
}

/**
* Enciende el Timer para el tiempo dado.
*/
public synchronized void Start(long milis) throws Exception {
	// A Timer runs one thread at a time; t is cleared when run ends, so it can be started again
	// after it expires or is stopped.
	if (t != null) {
		throw new Exception("Timer ya iniciado");
	}
	this.TimeOut = false;
	this.milis = milis;
	Interrupted = false;
	t = new Thread(this);
	t.start();
}

 
/**
* Apaga el Timer
*/
public void Stop() {
	Thread hilo = t;
	if (hilo != null) {
		// The interrupt ends the sleep in run, which then sets Interrupted and leaves TimeOut
		// false.
		hilo.interrupt();
	}
}

/**
* Verifica el estado del TimeOut del Timer
* @return true si se cumplió el tiempo del Timer
*/
public boolean IsTimeOut() {
	Thread.yield();
	return TimeOut;
}

/**
* La Espera de la Finalizadon del Timer
*/
public void WaitTimerOff() {
	try {
		synchronized (lock) {
			// Returns once run clears t in its finally, whether the timer expired or was
			// stopped.
			while (t != null) lock.wait();
		}
	}
	catch (Exception e) {
	}
}

/**
* Corre el Timer
*/
public void run() {
	String METODO = "run";
	try {
		Thread.sleep(milis);
		TimeOut = true;
		accionTimeOut();
	}
	catch (Exception e) {
		TimeOut = false;
		Interrupted = true;
		accionInterrupcion();
	}
	finally {
		synchronized (lock) {
			t = null;
			lock.notifyAll();
		}
	}
}

/**
* Acción al cumplirse el tiempo (sin implementar)
*/
private void accionTimeOut() {
}

/**
* Acción al interrumpirse el Timer (sin implementar)
*/
private void accionInterrupcion() {
}

/**
* Espera un tiempo de milis milisegundos.
* No es necesario crear un Timer para esa breve pausa...
*/
public static void delay(long milis) {
	Thread.yield();
	try {
		// An interrupt during the pause is swallowed, and sleep clears the thread's interrupt
		// status when it throws.
		Thread.sleep(milis);
	}
	catch (Exception e) {
	}
}
 
} // Fin de la Clase Timer
