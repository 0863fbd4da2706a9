/*
 * Both hooks receive the same Jdbc handle used for the save, together with the IsoCmdDB record
 * being stored, and either hook may throw any exception.
 */
package b2b.platform.base;

import b2b.util.xmldb.Jdbc;

/**
 * Llamadas que IsoCmdDB.save hace antes y despues de guardar el registro, dentro de su transaccion.
 */
public interface IIsoCmdDB {
	public void preSave(Jdbc db, IsoCmdDB cmd) throws Exception;

	public void postSave(Jdbc db, IsoCmdDB cmd) throws Exception;
}
