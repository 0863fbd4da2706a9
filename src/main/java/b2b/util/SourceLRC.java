package b2b.util;

import b2b.util.log.Message;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Enmascara un ISource que devuelve un LRC.
 *
 */
public class SourceLRC implements ISource {

    static Logger logger = Logger.getLogger(SourceLRC.class);

    /**
     * Leaves source null; it must be set before open, read, write or close are called.
     */
    public SourceLRC() {
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("constructor de SourceLRC"));
        }
    }

    /**
     * @param source el ISource que provee los bytes a majefar.
     */
    public SourceLRC(ISource source) {
        this.source = source;
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("constructor de SourceLRC con source " + source));
        }
    }

    /**
     * Abre este Socket
     *
     * @param s el objeto en el cual se abrira el ISource.
     */
    @Override
    public void open(Object s) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("recibido objeto " + s));
        }
        source.open(s);
    }

    /**
     * Lee con un timeout del ISource (ignorando el ultimo byte, que es el LRC).
     *
     * @param milis tiempo máximo que se demorará la lectura.
     */
    @Override
    public byte[] read(int milis
    ) throws Exception {
        // A null from the wrapped source is passed on. Otherwise it holds at least the trailing LRC
        // byte, which is dropped and only logged, never checked against the data.
        byte[] buffer = source.read(milis);
        if (buffer == null) return null;
        byte[] data = new byte[buffer.length - 1];
        System.arraycopy(buffer, 0, data, 0, data.length);
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("Bytes leidos (en hex) ["
                    + BcdLib.bytes_hexStr(data) + "] LRC=["
                    + BcdLib.bytes_hexStr(new byte[]{buffer[buffer.length - 1]}) + "]"));
        }
        return data;
    }

    /**
     * Lee sin tiemout del ISource.
     */
    public byte[] read(
    ) throws Exception {
        // Passes 0 as the timeout; what 0 means is up to the wrapped source.
        return read(0);
    }

    /**
     * Escribe un arreglo de bytes en el ISource.
     *
     * @param data el arreglo de bytes.
     */
    @Override
    public void write(byte[] data) throws Exception {
        try {
            // The XOR LRC is appended after the data; for {0x02, 0x31, 0x03} the byte sent last is
            // 0x30.
            byte b = Util.LRC(data);
            byte[] buffer = new byte[data.length + 1];
            System.arraycopy(data, 0, buffer, 0, data.length);
            buffer[data.length] = b;
            if (logger.isDebugEnabled()) {
                logger.debug(Message.format("Bytes a escribir (en hex) ["
                        + BcdLib.bytes_hexStr(data) + "] LRC=["
                        + BcdLib.bytes_hexStr(new byte[]{b}) + "]"));
            }
            source.write(buffer);
        } catch (Exception ex) {
            ex.fillInStackTrace();
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Cierra el ISource.
     */
    @Override
    public void close() throws Exception {
        source.close();
    }

    @Override
    public String toString() {
        if (source != null) {
            return getClass().getName() + ":" + super.toString() + "->" + source.toString();
        } else {
            return getClass().getName() + ":" + super.toString();
        }
    }
    protected ISource source;

    /**
     * Obtiene información del ISource.
     *
     */
    @Override
    public String getSource() {
        if (source != null) {
            return source.getSource();
        }
        return null;
    }

    @Override
    public String getProtocol() {
        return "";
    }
}
