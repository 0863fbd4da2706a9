package b2b.util;

import b2b.util.log.Message;

import java.io.EOFException;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * Lee y escribe mensajes con IsoTpdu (Interface Connected).
 */
public class SourceHeaderInterfaceIsoConnected extends SourceHeaderInterfaceIso implements ISource {

    static Logger logger = Logger.getLogger(SourceHeaderInterfaceIsoConnected.class);

    /**
     * Inicia la instancia con el largo especificado.
     *
     * @param headerLen el numero de bytes de la longitud.
     */
    public SourceHeaderInterfaceIsoConnected(int headerLen) throws Exception {
        super(headerLen);
    }

    /**
     * Inicia la instancia con el largo especificado, con la capacidad maxima por defecto.
     *
     * @param headerLen el numero de bytes de la longitud.
     */
    public SourceHeaderInterfaceIsoConnected(ISource source, int headerLen) throws Exception {
        super(source, headerLen);
    }

    /**
     * Inicia la instancia con el largo especificado y el maximo indicado.
     *
     * @param headerLen el numero de bytes de la longitud.
     * @param maxCapacidadMsg el largo maximo para los mensajes leidos.
     */
    public SourceHeaderInterfaceIsoConnected(ISource source, int headerLen, int maxCapacidadMsg) throws Exception {
        super(source, headerLen, maxCapacidadMsg);
    }

    /**
     * Lee optimizadamete un arreglo de bytes de la longitud que especifica el header de Interface
     * TPDU. Devuelve null si la conexion fue reiniciada o se agoto el tiempo de lectura.
     *
     * @param milis tiempo máximo que se demorará la lectura.
     */
    @Override
    public byte[] read(int milis) throws Exception {
        // Reading is two-phase: the header gives the body length, then the body is read.
        // lenConocida and tramaLen persist across calls, so a body read that times out resumes on
        // the next call without reading a new header.
        byte[] linea = null;
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("Preparando lectura Timeout-Read[" + milis + "] Longitud-Conocida[" + lenConocida + "] Longitud-Esperada[" + tramaLen + "]"));
        }
        if (!lenConocida) {
            try {
                byte[] header = readLen(headerLen, milis);
                // The header's hex text is parsed base 16; a two-byte header shown as "012C" gives
                // a body of 300 bytes.
                tramaLen = Integer.parseInt(BcdLib.bytes_hexStr(header), 16);
                // Bodies above BUFFERSIZE (2048) bytes are rejected; this exception is caught below and
                // rethrown wrapped in the header message.
                if (tramaLen > BUFFERSIZE) {
                    throw new Exception("Overlimit!. Se detectó un mensaje TPDU que indica tener una longitud de [" + tramaLen + "]. "
                            + "El máximo aceptado es [" + BUFFERSIZE + "]. "
                            + "Esta situación se puede presentar en mensajes con header de longitud incorrectos.");
                }
                lenConocida = true;
                if (logger.isDebugEnabled()) {
                    logger.debug(Message.format("Lectura IsoTrama[" + tramaLen
                            + "] HeaderLen[" + headerLen + "] Timeout-Read[" + milis + "] Longitud-Conocida[" + lenConocida + "]"));
                }
            } catch (SocketException se) {
                // Only a reset connection, a read timeout or an EOF carrying these exact messages
                // returns null; any other failure is wrapped and thrown.
                if (se.getMessage().contains("Connection reset")) {
                    return null;
                }
                throw new Exception("No se pudo obtener correctamente el Header del Mensaje", se);
            } catch (TimeOutException toe) {
                if (toe.getMessage().contains("Read IO Timeout")) {
                    return null;
                }
                throw new Exception("No se pudo obtener correctamente el Header del Mensaje", toe);
            } catch (EOFException eofe) {
                if (eofe.getMessage().contains("Read IO EOF")) {
                    return null;
                }
                throw new Exception("No se pudo obtener correctamente el Header del Mensaje", eofe);
            } catch (Exception e) {
                throw new Exception("No se pudo obtener correctamente el Header del Mensaje", e);
            }
        }
        // Here lenConocida is true, from this call's header or from an earlier call whose body
        // read failed, so a null return on timeout or reset leaves the next call to read only the
        // tramaLen body bytes. An EOF while reading the body is not turned into null.
        try {
            linea = readLen(tramaLen, milis);
        } catch (SocketException se) {
            if (se.getMessage().contains("Connection reset")) {
                return null;
            }
            throw new Exception("No se pudo obtener la Data del Mensaje", se);
        } catch (TimeOutException toe) {
            if (toe.getMessage().contains("Read IO Timeout")) {
                return null;
            }
            throw new Exception("No se pudo obtener la Data del Mensaje", toe);
        } catch (Exception e) {
            if (linea != null) {
                throw new Exception("No se pudo obtener la Data del Mensaje. tramaLen["
                        + tramaLen + "] TimeOut[" + milis + "] DatosLeidos["
                        + linea.length + "]", e);
            } else {
                throw new Exception("No se pudo obtener la Data del Mensaje. tramaLen["
                        + tramaLen + "] TimeOut[" + milis + "] DatosLeidos Nulo.", e);
            }
        }
        // Reached only after a full body has been read, so the next call starts with a new header.
        lenConocida = false;
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("Bytes leidos (en hex) [" + BcdLib.bytes_hexStr(linea) + "]"));
        }
        return linea;
    }
}
