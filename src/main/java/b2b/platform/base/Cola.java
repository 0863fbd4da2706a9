package b2b.platform.base;

import com.megasoft.ikernel.MSCola;

import org.apache.log4j.Logger;

/**
 * Wraps MSCola so that only IsoCmdTransport items go in and come out. Each add and remove is
 * logged at debug level.
 */
public class Cola
{
	static Logger logger = Logger.getLogger(Cola.class);
	private MSCola queue = null;
	// el nombre de este componente
	private String nombre;

	/********************************
	 * 
	 *
	 * @param size tamaño maximo de la cola
	 ********************************/
	public Cola(int size) {
		// The size bound is enforced by MSCola, not by this class.
		queue = new MSCola(size);
		if(logger.isDebugEnabled()) logger.debug(b2b.util.log.Message.format( "creada instancia de MSCola "+queue));
	}
	public void addItem( IsoCmdTransport obj ) throws Exception
	{
		if( logger.isDebugEnabled() ) logger.debug( b2b.util.log.Message.format( "agrega a cola "+queue) );
		queue.addItem( obj );
	}
	/********************************
	 * 
	 * retorna un IsoCmd de la cola. Si la cola esta 
	 * vacia, se bloquea hasta que haya algun item
	 *
	 * @return un objeto IsoCmd encapsulado en IsoCmdTransport
	 ********************************/
	public IsoCmdTransport removeItem() throws Exception
	{
		if( logger.isDebugEnabled() ) logger.debug( b2b.util.log.Message.format( "recuperando de cola "+queue ) );
		// Only addItem puts items into this private queue, so the cast matches what was stored.
		IsoCmdTransport ic = (IsoCmdTransport)queue.removeItem();
		if( logger.isDebugEnabled() ) logger.debug( b2b.util.log.Message.format( "obtenido ic" ) );
		return ic;
	}
	/********************************
	 * 
	 * Equivalente al metodo removeItem(), pero con time-out
	 *
	 * @param time
	 ********************************/
	public IsoCmdTransport removeItem(int time ) throws Exception
	{
		if( logger.isDebugEnabled() ) logger.debug( b2b.util.log.Message.format( "recuperando de cola "+queue) );
		// The wait time goes to MSCola unchanged. Its unit and the result on expiry are MSCola's.
		IsoCmdTransport ic = (IsoCmdTransport)queue.removeItem(time);
		if(logger.isDebugEnabled()) logger.debug( b2b.util.log.Message.format( "obtenido ic" ) );
		return ic;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getNombre() {
		return nombre;
	}
}
