package b2b.platform.base;

import b2b.util.log.Message;

import com.megasoft.ikernel.TimeOut;

import java.io.Serializable;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Hands a transaction from a thread parked in waitTransaction to a thread that takes it with
 * getIsoCmd and later calls ready. Three flags pace the handover. enEspera means a waiter has
 * posted its LOCK. enProceso means a receiver took that LOCK but the waiter has not yet
 * acknowledged. LOCK.esperando means the waiter is parked on its own LOCK.
 */
public class IsoCmdTransport extends IsoCmdDB implements Serializable {
	static Logger logger = Logger.getLogger(IsoCmdTransport.class);
	private Stack destinos = new Stack();
	private String formatterInput;
	private String formatterOutput;

	private boolean enEspera = false;
	private boolean enProceso = false;
	private boolean procesando = false;
	private LOCK lock = null;
	/**
	 * Transient, so after deserialization this is null and index is 0, and getIsoCmd recreates it.
	 * It has 20 fixed slots, so index must be below 20 when a LOCK is stored.
	 */
	private transient LOCK[] locks = new LOCK[20];
	private transient int index;
	public long lastQueueTime = 0; //usado para guardar la hora puesta en la cola
	
	public IsoCmdTransport()
	{
	  super();
	}

	public IsoCmdTransport(IsoCmd medio)
	{
		super(medio);
		if (logger.isDebugEnabled()) logger.debug(Message.format("constructor con objeto", medio));
	}
	
	public IsoCmdTransport(IsoCmdDB medio)
	{
		super(medio);
		if (logger.isDebugEnabled()) logger.debug(Message.format("constructor con objeto", medio));
	}
	
	protected IsoCmdTransport(IsoCmdTransport medio)
	{
		super(medio);
		// References, not copies: the destination stack and the slot array are shared with medio.
		destinos = medio.destinos;
		formatterInput = medio.formatterInput;
		formatterOutput = medio.formatterOutput;
		enEspera = medio.enEspera;
		enProceso = medio.enProceso;
		procesando = medio.procesando;
		lock = medio.lock;
		locks = medio.locks;
		index = medio.index;
		if (logger.isDebugEnabled()) logger.debug(Message.format("constructor con objeto", medio));	
	}
	
	public IsoCmdTransport(String file) throws Exception{
		super (file);
	}
	
	// Coloca el IsoCmdTransport en estado de espera usando un LOCK personal y espera por la transaccion
	public void waitTransaction(int timeout) throws TimeOut,InterruptedException,Exception // timeout 0 = infinitamente
	{
		// Only one waiter may be posted per object at a time. Each wait loops until its flag
		// changes or the deadline fin passes; the check after it turns a timeout into an exception.
		long fin = limite(timeout); //hora limite de toda la espera
		long r; //milisegundos restantes
		LOCK lck = new LOCK();
		if (logger.isDebugEnabled()) logger.debug(Message.format("inicio de espera", this));
		// o.index se incrementa en el metodo getIsoCmd
		// primera espera de enEspera true
		synchronized(this) {
			try {
				while (enEspera && (r = restante(fin)) >= 0) {
					if (logger.isDebugEnabled()) logger.debug(Message.format("IsoCmd esta en espera "+timeout+" miliseg", this));
					wait(r);
				}
			}
			catch(InterruptedException ie) {
				logger.error(Message.format("Esperando por flag enEspera", this),ie);
				throw new B2BException("Esperando por flag enEspera",ie);
			}
			// Still set means no receiver picked up the earlier waiter in time.
			if (enEspera) {  //verificacion de contencion
				TimeOut ex = new TimeOut("Objeto lock no es null");
				logger.error(Message.format("Ya hay un componente colocado en espera por este ISOCMD", this),ex);
				throw new B2BException("Ya hay un componente colocado en espera por este ISOCMD",ex);
			}
			if (lock != null) {
				B2BException ex = new B2BException("Objeto lock no es null");
				logger.error(Message.format("Objeto lock no es null", this),ex);
				throw ex;
			}
			// A receiver reads and clears lock together with enEspera, so each LOCK reaches
			// exactly one getIsoCmd call.
			lock = lck; //IMPORTANTE: guardo el objeto despertador
      enEspera = true;
			if (logger.isDebugEnabled()) logger.debug(Message.format("IsoCmd ha sido marcado con enEspera=true", this));
			// Wakes a getIsoCmd that is blocked because no waiter was posted.
			notifyAll(); //Notifico
			// segunda espera de enProceso false
			try {
				// getIsoCmd sets enProceso to true once it has taken this LOCK.
				while (!enProceso && (r = restante(fin)) >= 0) {
					if (logger.isDebugEnabled()) logger.debug(Message.format("IsoCmd no ha iniciado proceso esperando "+timeout+" miliseg", this));
					wait(r);
				}
			}
			catch(InterruptedException ie) {
				logger.error(Message.format("Esperando por flag enProceso", this),ie);
        lock = null;  // por seguridad libero el lock
        enEspera = false;
				throw ie;
			}
      if (!enProceso) {  // verificación de desnotificación o de señal errada
				TimeOut ex = new TimeOut("IsoCmd no ha iniciado ningun proceso");
				logger.error(Message.format("IsoCmd no ha iniciado ningun proceso", this),ex);
        lock = null;  // por seguridad libero el lock
        enEspera = false; // y el puesto de espera, para el proximo componente
				throw new B2BException("IsoCmd no ha iniciado ningun proceso",ex);
			}
			// Acknowledges the receiver, which lets the next getIsoCmd proceed, since it blocks
			// while enProceso is true.
			enProceso = false; //notifico que ya inicio un componente
			if (logger.isDebugEnabled()) logger.debug(Message.format("IsoCmd ha sido marcado con enProceso=false", this));
			notifyAll(); //Notifica que ya no esta esperando enProceso notify nro 2
		} //fin synchronized this
		//tercera espera usando LOCK, espero por la transaccion
		synchronized (lck) {
			// Set under lck before waiting, and getIsoCmd returns only after seeing it, so ready
			// cannot run before this thread is parked. A ready that came first would be
			// overwritten here and never seen.
			lck.esperando = true; //notifico
			lck.notify(); //Notifico al thread que ya estoy en espera
			try {
				while (lck.esperando && (r = restante(fin)) >= 0) {
					if (logger.isDebugEnabled()) logger.debug(Message.format("IsoCmd ha sido marcado con enProceso=false", this));
					lck.wait(r); //espero
				}
			}
			catch(InterruptedException ie) {
				logger.error(Message.format("Esperando por lck.esperando", this),ie);
				throw new B2BException("Esperando por lck.esperando",ie);
			}
			// Only ready clears esperando, so still true means the transaction did not finish
			// within the remaining time.
			if (lck.esperando) {
				TimeOut ex = new TimeOut("IsoCmd ha excedido el tiempo de espera");
				logger.error(Message.format("IsoCmd ha excedido el tiempo de espera", this),ex);
				throw new B2BException("IsoCmd ha excedido el tiempo de espera",ex);
			}
			if (logger.isDebugEnabled()) logger.debug(Message.format("lck.esperando es falso", this));
		}
		if (logger.isDebugEnabled()) logger.debug(Message.format("fin de espera usando objeto " + lck, this));
	}																									 

	// Saca el LOCK de la posicion ix y despierta al thread que espera en waitTransaction
	public void ready(int ix)
	{
		// ix is the value getIsoCmd put in ixs[0]. An empty slot notifies nobody. Exceptions are
		// logged, never thrown.
		try {
			LOCK lck = null;
			synchronized (this) {
				lck = locks[ix];  //Obtengo el LOCK
				locks[ix] = null; //Limpio este objeto
		    if (logger.isDebugEnabled()) logger.debug(Message.format("index limpiado " + ix + " con objeto " + lck + " en " + this.toString(), this) );
				// index drops past every empty slot on top, so releases out of order free them all.
				while (index > 0 && locks[index-1] == null) {
					index--; // Decremento
					if (logger.isDebugEnabled()) logger.debug(Message.format("nuevo index " + index, this));
				}
			} //synchronized
			// Notified outside this object's monitor, so both monitors are never held at once.
			if (lck != null) {
				//Ahora notifico al otro thread q espera! (notify nro 4)
				synchronized (lck) {
					if (logger.isDebugEnabled()) logger.debug(Message.format("cambiando flag esperando a false de objeto " + lck, this) );
					lck.esperando = false;
					lck.notify(); //Avisando al thread que he limpiado en objeto LOCK
					if (logger.isDebugEnabled()) logger.debug(Message.format("notificado objeto " + lck, this) );
				}
			}
		} //try
		catch (Exception ex) {
			logger.error(Message.format("enviando por socket o notificando", this),ex);
		} //catch
	}

	public static IsoCmdTransport getIsoCmd(Object obj, int timeout, int[] ixs) throws Exception
	{
		// obj must be an IsoCmdTransport. ixs needs at least one element and receives the slot
		// number to pass to ready. The method returns only once the waiter is parked on its LOCK.
		if (logger.isDebugEnabled()) logger.debug(Message.format("recibido objeto IsoCmdTransport via memoria. LockTimeout["+ timeout+"] "));
    IsoCmdTransport o = (IsoCmdTransport)obj;
		if (logger.isDebugEnabled()) logger.debug(Message.format("recibido objeto IsoCmdTransport via memoria."));
		LOCK lck = null;
		long fin = limite(timeout);
		long r;
		synchronized (o) {
			if (o.locks == null) o.locks = new LOCK[20]; //evito un NullPointerException
			try {
				while (!o.enEspera && (r = restante(fin)) >= 0) { //SI NO HAY NINGUN TRANSACTOR EN ESPERA ESPERO POR UNO
					if (logger.isDebugEnabled()) logger.debug(Message.format("IsoCmd no esta en espera, espera por "+timeout+" miliseg"));
					o.wait(r);
				}
			} //try
			catch(InterruptedException ie) {
				logger.error(Message.format("Esperando por flag enEspera"), ie);
				throw ie;
			}
			if (!o.enEspera) {
				TimeOut ex = new TimeOut("Timeout esperando por flag enEspera");
				logger.error(Message.format("timeout esperando por flag enEspera"), ex);
				throw ex;
			}
			// Read and cleared in the same monitor block as enEspera=false, so no other receiver
			// can take this LOCK.
			lck = o.lock; //IMPORTANTE: LEO EL OBJETO ASIGNADO
			// Mecanismo de sincronizacion, para evitar referencia a un objeto ya procesado
			if (lck == null) {
        System.out.println("LOOOOOKKKKKK!!! NULL  "+o.index);		
				B2BException ex = new B2BException("Objeto lock es null. StackDst["+o.destinos+"] o["+ o.getClass().getName() + "] Value["+ o +"]" );
				logger.error(Message.format("Objeto lock es null"), ex);
				throw ex;
			}
			// An index of 20 or more throws ArrayIndexOutOfBoundsException here.
			o.locks[o.index] = lck; //GUARDO EL OBJETO para despues usando un index
			ixs[0] = o.index; //devuelvo el index para que luego se llame a ready con el
			if (logger.isDebugEnabled()) logger.debug(Message.format("@@@ index creado ["+ o.index+"] objeto lock ["+ lck +"]. o["+ o.getClass().getName() + "] value["+ o +"]"));
  		if (logger.isDebugEnabled()) logger.debug(Message.format("index creado " + o.index  + " objeto " + lck + " en " + o.toString()));
			o.index++; //next!
			if (logger.isDebugEnabled()) logger.debug(Message.format("nuevo index " + o.index));
			o.lock = null; //LIMPIO EL OBJETO LOCK para recibir el proximo
			o.enEspera = false; //notifico
			if (logger.isDebugEnabled()) logger.debug(Message.format("IsoCmd ha sido marcado enEspera = false"));
			o.notifyAll();  //Notificacion de inicio proceso (notify nro 5)
			// A previous waiter has not yet acknowledged its receiver, so wait for it to clear
			// enProceso.
			while (o.enProceso && (r = restante(fin)) >= 0) {
				if (logger.isDebugEnabled()) logger.debug(Message.format("IsoCmd esta en proceso, esperando "+timeout+" miliseg"));
				o.wait(r);
			}
			if (o.enProceso) { //espera timeout y no libero enProceso
				TimeOut ex = new TimeOut("timeout esperando por flag enProceso");
				logger.error(Message.format("timeout esperando por flag enProceso"), ex);
				o.ready(ixs[0]); //libero el puesto tomado
				throw new B2BException("timeout esperando por flag enProceso",ex);
			}
			// Wakes the waiter blocked in its second stage.
			o.enProceso = true; //notifico inicio proceso
			if (logger.isDebugEnabled()) logger.debug(Message.format("IsoCmd ha sido marcado enProceso = true"));
			o.notifyAll();
    } //synchronized
		//sincronizando el objeto local
		synchronized (lck) {
			try {
				// Waits until waitTransaction sets esperando, so the caller's later ready call
				// finds the waiter parked.
				while (!lck.esperando && (r = restante(fin)) >= 0) {
					if (logger.isDebugEnabled()) logger.debug(Message.format("IsoCmd no ha iniciado espera objeto "+lck));
					lck.wait(r); //espero hasta q waitTransaction lo notifique
				}
			} //try
			catch(InterruptedException ie) {
				logger.error(Message.format("Esperando por lock "+lck), ie);
				throw new B2BException("Esperando por lock "+lck, ie);
			}
			if (!lck.esperando) {
				TimeOut ex = new TimeOut("timeout esperando por flag esperando de objeto "+lck);
				logger.error(Message.format("timeout esperando por flag esperando objeto "+lck), ex);
				o.ready(ixs[0]); //libero el puesto tomado
				throw new B2BException("timeout esperando por flag esperando objeto "+lck, ex);
			}
		}
		if (logger.isDebugEnabled()) logger.debug(Message.format("retornando objeto IsoCmdTransport "));
		return o;
	}
	
	// Hora limite de una espera de timeout milisegundos; 0 si no tiene limite (timeout 0 o negativo)
	private static long limite(int timeout) {
		return timeout > 0 ? System.currentTimeMillis() + timeout : 0;
	}

	// Milisegundos que le quedan a la espera con hora limite fin: 0 sin limite, -1 si ya vencio
	private static long restante(long fin) {
		if (fin == 0) return 0;
		long r = fin - System.currentTimeMillis();
		return r > 0 ? r : -1;
	}

	/**
	 * Implementa el metodo clone para evitar conflicto de sincronización
	 * @return Object
	 */
	public Object clone() {
		IsoCmdTransport c = null;
		synchronized(this) {
			// The cast selects the IsoCmdDB constructor. The copy therefore gets an empty
			// destination stack, no formatter names, cleared flags and index 0, not this object's
			// values; it keeps the table id.
			c = new IsoCmdTransport((IsoCmdDB)super.clone());
			c._tableID = _tableID;
		}
		return c;
	}
	
	public void setFormatterInputName(String name){
		formatterInput = name;
	}

	public String getFormatterInputName(){
		return formatterInput;
	}

	public void setFormatterOutputName(String name){
		formatterOutput = name;
	}
	
	public String getFormatterOutputName(){
		return formatterOutput;
	}

	public void addOutput(String name){
		destinos.push(name);
	}
	
	public void delOutput() {
		try {
			// Popping an empty stack is a no-op.
			if (destinos != null && !destinos.isEmpty()) destinos.pop();
		}
		catch(Exception e) {
			logger.error(Message.format(new StringBuffer("delOutput() Failed. Exception Catched.").append(" destinos[")
			                               .append(destinos).append(']')
			                               .toString(), this), e);
		}
	}

	public Stack getOutput() {
		// Returns a copy, so callers cannot change the destinations.
		return (Stack) destinos.clone();	
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer(super.toString());
		buffer.append(" {");
		buffer.append(", index=").append(this.index);
		buffer.append(", formatterInput=").append(formatterInput);
		buffer.append(", formatterOutput=").append(formatterOutput);
		Object des[] = destinos.toArray();
		for (int i = 0; i < des.length; i++) {
			buffer.append(", componente=").append(des[i]);
		}
	  buffer.append('}');
		return buffer.toString();
	}

	private class LOCK { //Objeto que uso para marcar el objeto que esta en espera de una operacion IsoCmd
		boolean esperando; //variable de estado mantiene marcado true
	}
}
