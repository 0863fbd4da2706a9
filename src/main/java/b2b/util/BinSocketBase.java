/*
 * Wraps one TCP or TLS client socket in buffered streams for exchanging raw byte frames. A
 * connection is either opened here from a host and port, through createSocket and getSocketSSL, or
 * taken over from an existing Socket; in both cases bufferSize sizes the input and output buffers.
 * read returns what a single read call delivers, and write sends and flushes a whole array. Both
 * log frames masked, and in full hex only on the "trama.visible" logger. Every method shares the
 * fields s, sIn and sOut, so open or a socket-taking constructor must run before read, write or
 * getProtocol, and close releases them.
 */
package b2b.util;

import b2b.util.log.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

public class BinSocketBase implements ISource
{
    static Logger logger = Logger.getLogger(BinSocketBase.class);
    /**
     * Separate logger that receives the full hex dump of each frame at debug level; the class
     * logger and standard output show only masked data.
     */
    static Logger loggerTrama = Logger.getLogger("trama.visible");
    /**
     * Public and reassigned by open and close; null until a socket is opened and again after
     * close.
     */
    public Socket s = null;
    public BufferedOutputStream sOut = null;
    public BufferedInputStream sIn = null;
    /**
     * Sizes both buffered streams and caps the bytes returned by one read. It must be positive
     * before a socket is opened, because BufferedInputStream and BufferedOutputStream reject a
     * size of zero or less.
     */
    protected int bufferSize;
    /**
     * Set only by setSSLConfig; read by open(String, int) and by the three-argument constructor.
     */
    private boolean ssl = false;
    private String keystoreFile = null;

    //Constructor socket
    public BinSocketBase()
    {}

    public BinSocketBase(int bufferSize) throws Exception
    {
        this.bufferSize = bufferSize;
    }

    public BinSocketBase(Socket socket, int bufferSize) throws Exception
    {
        this.bufferSize = bufferSize;
        s = socket;
        sIn = new BufferedInputStream(s.getInputStream(), bufferSize);
        sOut = new BufferedOutputStream(s.getOutputStream(), bufferSize);
        if (logger.isDebugEnabled())
        {
            logger.debug(Message.format("Constructor Socket: " + getSocketInfo()));
        }
    }

    /**
     * Field initialisers run before this body, so ssl is false and keystoreFile is null here, and
     * this constructor always opens a plain socket.
     */
    public BinSocketBase(String servidor, int puerto, int bufferSize) throws Exception
    {
        this.bufferSize = bufferSize;
        s = createSocket(servidor, puerto, ssl, keystoreFile);
        sIn = new BufferedInputStream(s.getInputStream(), bufferSize);
        sOut = new BufferedOutputStream(s.getOutputStream(), bufferSize);
        if (logger.isDebugEnabled())
        {
            logger.debug(Message.format("Constructor Socket: " + getSocketInfo()));
        }
    }

    /**
     * The ssl and keystoreFile parameters shadow the fields, so these arguments, not setSSLConfig,
     * choose the socket type; TLS then uses the default protocol set in createSocket.
     */
    public BinSocketBase(String servidor, int puerto, int bufferSize,  boolean ssl, String keystoreFile, String keystorePass) throws Exception
    {
        this.bufferSize = bufferSize;
        s = createSocket(servidor, puerto, ssl, keystoreFile);
        sIn = new BufferedInputStream(s.getInputStream(), bufferSize);
        sOut = new BufferedOutputStream(s.getOutputStream(), bufferSize);
    }

    /**
     * Same as the previous constructor, but lets the caller name the SSLContext protocol; a null
     * value falls back to the default in createSocket.
     */
    public BinSocketBase(String servidor, int puerto, int bufferSize, boolean ssl, String keystoreFile, String keystorePass, String algoritmo) throws Exception
    {
        this.bufferSize = bufferSize;
        s = createSocket(servidor, puerto, ssl, keystoreFile, algoritmo);
        sIn = new BufferedInputStream(s.getInputStream(), bufferSize);
        sOut = new BufferedOutputStream(s.getOutputStream(), bufferSize);
    }

    public void open(String servidor, int puerto) throws Exception
    {
        s = createSocket(servidor, puerto, ssl, keystoreFile);
        sIn = new BufferedInputStream(s.getInputStream(), bufferSize);
        sOut = new BufferedOutputStream(s.getOutputStream(), bufferSize);
    }

    /**
     * Takes over an already connected socket; the argument must be a java.net.Socket, or the cast
     * throws ClassCastException.
     */
    public void open(Object socketObject) throws Exception
    {
        s = (Socket) socketObject;
        sIn = new BufferedInputStream(s.getInputStream(), bufferSize);
        sOut = new BufferedOutputStream(s.getOutputStream(), bufferSize);
        if (logger.isInfoEnabled())
        {
            logger.info(Message.format("Open Socket: " + getSocketInfo()));
        }
    }

    public BufferedInputStream getBufferedInputStream()
    {
        return sIn;
    }

    public BufferedOutputStream getBufferedOutputStream()
    {
        return sOut;
    }

    /**
     * Makes a single read call, so a frame split across TCP segments may arrive in pieces, and a
     * longer one comes back in chunks of at most bufferSize. For example, with bufferSize 4096 and
     * 10 bytes waiting, the result is a 10-byte array. The call blocks until data, end of stream
     * or the socket timeout.
     */
    public byte[] read() throws Exception
    {
        long t1 = System.currentTimeMillis();
        long t2 = 0L;
        if (logger.isDebugEnabled())
        {
            logger.debug(Message.format("Reading()...: " + getSocketInfo()));
        }
        byte[] datos = new byte[bufferSize];
        int bytesLeidos = 0;
        try
        {
            bytesLeidos = sIn.read(datos, 0, bufferSize);
        }
        catch (InterruptedIOException e) //si el TimeOut expiró salta esta excepcion
        {
            // SocketTimeoutException is a subclass of InterruptedIOException, so an expired
            // SO_TIMEOUT arrives here and is reported as TimeOutException with the time waited;
            // bytesLeidos is still 0 at this point.
            t2 = System.currentTimeMillis();
            throw new TimeOutException("Read IO Timeout. ReadTime[" + (t2 - t1) + "]ms  bytesLeidos[" + bytesLeidos + "]" + getSocketInfo());
        }
        // A result of -1 means the peer closed the stream, and 0 can only occur when bufferSize is
        // 0. Both are reported as EOFException, so callers never receive an empty array.
        if (bytesLeidos < 1)
        {
            t2 = System.currentTimeMillis();
            throw new EOFException("Read IO EOF.  ReadTime[" + (t2 - t1) + "]ms  bytesLeidos[" + bytesLeidos + "]" + getSocketInfo());
        }

        // Copies into an array of exactly the received length, so res.length is the size of the
        // data read.
        byte[] res = new byte[bytesLeidos];
        try
        {
            System.arraycopy(datos, 0, res, 0, bytesLeidos);
        }
        catch (RuntimeException e)
        {
            e.fillInStackTrace();
            throw new Exception(e.getMessage());
        }
        datos = null;

        t2 = System.currentTimeMillis();
        // Standard output gets only ports and timing, never the frame contents.
        System.out.println("Incoming [" + s.getPort() + " -> " + s.getLocalPort() + "]  [" + (t2 - t1) + "]ms   [Se recibio trama: *************]");
        if (logger.isInfoEnabled())
        {
            // getProtocol may start a TLS session lookup here, and it returns an empty string for
            // plain sockets.
            logger.info(Message.format("Bytes recibidos [" + (t2 - t1) + "]ms  " + getSocketInfo()
                    + " " + " getProtocol:" + getProtocol() + " (en hex): [**************]"));
        }
        if (loggerTrama.isDebugEnabled())
        {
            loggerTrama.debug(Message.format("Bytes recibidos [" + (t2 - t1) + "]ms  " + getSocketInfo() + " (en hex): [" + BcdLib.bytes_hexStr(res) + "]"));
        }
        return res;
    }

    /**
     * The timeout stays set on the socket after this call, so later calls to read() keep using it.
     * In java.net.Socket a value of 0 means wait indefinitely.
     */
    public byte[] read(int milis) throws Exception
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(Message.format("Esperando data del puerto: " + s.getPort() + " con un TimeOut de: " + milis));
        }
        s.setSoTimeout(milis);

        return read();
    }

    /**
     * Writes the whole array and flushes it, so the frame leaves the buffer before the method
     * returns.
     */
    public void write(byte[] datos) throws Exception
    {
        sOut.write(datos, 0, datos.length);
        sOut.flush();
        System.out.println("Outgoing [" + s.getLocalPort() + " -> " + s.getPort() + "]  [Se escribio trama respuesta:************]");
        if (loggerTrama.isDebugEnabled())
        {
            loggerTrama.info(Message.format("Bytes escritos " + getSocketInfo() + " (en hex): [" + BcdLib.bytes_hexStr(datos) + "]"));
        }
        if (logger.isInfoEnabled())
        {
            logger.info(Message.format("Bytes escritos " + getSocketInfo() + " (en hex): [*******************]"));
        }
    }

    /**
     * Each release step sits in its own try block so that a failure in one does not stop the rest;
     * fields are set to null once released, so getSocketInfo and later calls see the closed state.
     */
    public void close() throws Exception
    {
        if (logger.isInfoEnabled())
        {
            logger.info(Message.format("Cerrando el Conexión: " + getSocketInfo()));
        }

        try
        {
            if (sIn!=null)
                sIn.close();
            sIn = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            if (sOut!=null)
                sOut.close();
            sOut = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (s != null)
        {

            if (logger.isDebugEnabled())
            {
                logger.debug(Message.format("haciendo shutdown input " + getSocketInfo()));
            }

            try
            {
                s.shutdownInput();
            }
            catch (Exception ex)
            {
                //ignore
            }
            if (logger.isDebugEnabled())
            {
                logger.debug(Message.format("haciendo shutdown output " + getSocketInfo()));
            }

            try
            {
                s.shutdownOutput();
            }
            catch (Exception ex)
            {
                //ignore
            }

            if (logger.isDebugEnabled())
            {
                logger.debug(Message.format("haciendo solinger " + getSocketInfo()));
            }

            try
            {
                // With linger on and a timeout of 2 seconds, the close below may block for up to
                // two seconds while unsent data is delivered.
                s.setSoLinger(true, 2);
            }
            catch (Exception ex)
            {
                //ignore
            }

            try
            {
                s.close();
            }
            catch(Exception ex){}
            s = null;
        }

        if (logger.isInfoEnabled())
        {
            logger.info(Message.format("Cerrado el Socket, Out e In Streams. "));
        }
    }


    public String toString()
    {
        if (s != null)
        {
            return getClass().getName() + ":" + super.toString() + "->" + s.toString();
        }
        return getClass().getName() + ":" + super.toString();
    }


    /**
     * Returns the remote peer's IP address as text, or null when no socket is open.
     */
    public String getSource()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(Message.format("####### retornando source "));
        }

        if (s != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(Message.format("####### retornando source " + s.getInetAddress().getHostAddress()));
            }
            return s.getInetAddress().getHostAddress();
        }
        if (logger.isDebugEnabled())
        {
            logger.debug(Message.format("####### retornando source es null"));
        }
        return null;

    }

    //Retorna informacion acerca del socket actual. para uso local.
    public String getSocketInfo()
    {
        try
        {
            // Returns early so that s.getSoTimeout() below never runs on a null socket.
            if (s == null)
            {
                return "Socket Null.";
            }

            int sData = 0;
            int oData = 0;
            int iData = 0;
            if (s != null)
            {
                sData = s.hashCode();
            }
            if (sOut != null)
            {
                oData = sOut.hashCode();
            }
            if (sIn != null)
            {
                iData = sIn.hashCode();
            }
            // The hash codes identify the wrapper, the socket and the streams in logs, so
            // interleaved connections can be told apart. getSoTimeout can throw SocketException,
            // which is caught below.
            return "InstanceID[" + hashCode() + "] Socket[" + sData + "] OStream[" + oData + "] IStream[" + iData + "]  SoTimeout[" + s.getSoTimeout() + "]ms  Remote-IP[" + s.getRemoteSocketAddress() + "] Remote-Port[" + s.getPort() + "] Local-Port[" + s.getLocalPort() + "] SOut[" + sOut + "]  SIn[" + sIn + "] ";
        }
        catch (SocketException e)
        {
            return "No se pudo obtener información del Socket. " + e.getMessage();
        }
    }

    /**
     * Affects only sockets opened later through open(String, int); the constructors that take ssl
     * and keystoreFile do not read these fields.
     */
    public void setSSLConfig(boolean ssl, String keystoreFile)
    {
        this.ssl = ssl;
        this.keystoreFile = keystoreFile;
    }

    /**
     * Opens a TLS socket when ssl is true, defaulting the protocol to "TLSv1.2" when algoritmo is
     * null. Otherwise it opens a plain connected Socket and ignores keystoreFile and algoritmo.
     * The finally block logs the elapsed time on both success and failure.
     */
    public Socket createSocket(String addressServer, int portServer, boolean ssl, String keystoreFile, String algoritmo) throws Exception
    {
        long t1 = System.currentTimeMillis();
        try
        {
            if (ssl)
            {
                if (algoritmo == null)
                {
                    algoritmo = "TLSv1.2";
                }

                if (logger.isDebugEnabled())
                {
                    logger.debug(Message.format("Creando SocketSSL(" + addressServer + ":" + portServer + ") keystoreFile[" + keystoreFile + "]"));
                }
                return getSocketSSL(addressServer, portServer, keystoreFile, algoritmo);
            }

            if (logger.isDebugEnabled())
            {
                logger.debug(Message.format("Creando Normal Socket(" + addressServer + ":" + portServer + ") keystoreFile[" + keystoreFile + "]"));
            }
            return new Socket(addressServer, portServer);
        }
        finally
        {
            long t2 = System.currentTimeMillis();
            if (logger.isDebugEnabled())
            {
                logger.debug(Message.format("Fin Creacion de Socket(" + addressServer + ":" + portServer + ") keystoreFile[" + keystoreFile + "] Tiempo=" + (t2 - t1) + ""));
            }
        }
    }


    /**
     * Delegates with a null algorithm, so TLS sockets get the "TLSv1.2" default.
     */
    public Socket createSocket(String addressServer, int portServer, boolean ssl, String keystoreFile) throws Exception
    {
        return createSocket(addressServer, portServer, ssl, keystoreFile, null);
    }

    // El certificado del servidor debe ser del host al que se conecta
    private static SSLSocket verificaHost(SSLSocket sslSocket)
    {
        // Setting the endpoint identification algorithm to "HTTPS" makes JSSE check, during the
        // handshake, that the server certificate matches the host used to connect. No handshake is
        // started here, so it happens on first I/O, after these parameters are in place.
        SSLParameters params = sslSocket.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(params);
        return sslSocket;
    }

    //SSL CONFIG
    private Socket getSocketSSL(String addressServer, int portServer, String keystoreFile, String algoritmo) throws Exception
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(Message.format("BinSocketBase: Creando SocketSSL(" + addressServer + ":" + portServer + ") keystoreFile[" + keystoreFile + "]"));
        }
        FileInputStream is = null;
        try
        {
            // A null, empty or blank keystore path selects the platform's default trust store,
            // because passing null trust managers to SSLContext.init uses the installed defaults.
            // Neither branch supplies key managers, so no client certificate is offered.
            if (keystoreFile == null || "".equals(keystoreFile.trim()))
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(Message.format("BinSocketBase: Creando SocketSSL Default! (" + addressServer + ":" + portServer + ") keystoreFile[" + keystoreFile + "]. Se creará conexión: " + algoritmo + " validando el Certificado del Servidor con el almacén de confianza por defecto de la plataforma. Si desea validar el Certificado del Servidor con otro almacén debe especificar un Archivo Keystore conteniendo la llave pública del mismo."));
                }
                SSLContext sslContext = SSLContext.getInstance(algoritmo);
                sslContext.init(null, null, new SecureRandom());
                SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                return verificaHost((SSLSocket) socketFactory.createSocket(addressServer, portServer));
            }
            else
            //Uso de certificados
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(Message.format("BinSocketBase: Creando SocketSSL UNTrusted! (" + addressServer + ":" + portServer + ") keystoreFile[" + keystoreFile + "] con algoritmo " + algoritmo));
                }
                // Reads the file as a JKS store with a null password, which per KeyStore.load
                // skips the integrity check; its certificates become the trusted roots for this
                // connection.
                KeyStore ks = KeyStore.getInstance("JKS");

                is = new FileInputStream(keystoreFile);
                ks.load(is, null);

                if (logger.isDebugEnabled())
                {
                    logger.debug(Message.format("BinSocketBase: Creando TrustStore UNTrusted! (" + addressServer + ":" + portServer + ") keystoreFile[" + keystoreFile + "] FactoryManager"));
                }
                // Trust managers built from ks replace the defaults, so a server certificate that
                // does not chain to an entry in this keystore fails the handshake.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                tmf.init(ks);

                if (logger.isDebugEnabled())
                {
                    logger.debug(Message.format("BinSocketBase: Creando SocketSSL UNTrusted! (" + addressServer + ":" + portServer + ") keystoreFile[" + keystoreFile + "] ContextSSL"));
                }
                SSLContext sslContext = SSLContext.getInstance(algoritmo);
                sslContext.init(null, tmf.getTrustManagers(), null);
                SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                if (socketFactory == null)
                {
                    throw new Exception("No se pudo obtener el SocketFactory SSL UnTrusted.");
                }
                if (logger.isDebugEnabled())
                {
                    logger.debug(Message.format("BinSocketBase: Creando SocketSSL UNTrusted! (" + addressServer + ":" + portServer + ") keystoreFile[" + keystoreFile + "] Creating Socket.."));
                }
                SSLSocket sslSocket = verificaHost((SSLSocket) socketFactory.createSocket(addressServer, portServer));
                if (sslSocket == null)
                {
                    throw new Exception("No se pudo crear el Socket SSL UnTrusted.");
                }
                if (logger.isDebugEnabled())
                {
                    logger.debug(Message.format("BinSocketBase: Creando SocketSSL UNTrusted! (" + addressServer + ":" + portServer + ") keystoreFile[" + keystoreFile + "] Socket Handshake.."));
                }
                if (logger.isDebugEnabled())
                {
                    logger.debug(Message.format("BinSocketBase: Creando SocketSSL UNTrusted! (" + addressServer + ":" + portServer + ") keystoreFile[" + keystoreFile + "] Socket Creado y Conectado Exitosamente."));
                }
                return sslSocket;
            }
        }
        catch (Exception e)
        {
            // The original exception e is rethrown after logging, and ex carries context only for
            // the log entry.
            Exception ex = new Exception("No se pudo Crear el SSL Socket. [" + addressServer + ":" + portServer + "] keystoreFile[" + keystoreFile + "] Socket Creado y Conectado Exitosamente. " + e.getMessage());
            logger.error(Message.format("En run de clase MonitorAsynch"), ex);
            throw e;
        }
        finally
        {
            // Closes the keystore stream whether loading succeeded or failed; the stream stays
            // null in the default-trust branch.
            if (is != null)
            {
                is.close();
            }
        }
    }


    /**
     * Returns the negotiated protocol name for a TLS socket, and asking for the session can start
     * the handshake if it has not happened yet. For a plain socket the cast fails, the exception
     * is swallowed and an empty string is returned, as it is when no socket is open.
     */
    public String getProtocol()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(Message.format("Llamado getProtocol"));
        }
        String protocol = "";
        if (s != null)
        {
            try
            {
                SSLSession session = ((SSLSocket) s).getSession();
                protocol = session.getProtocol();
                if (logger.isDebugEnabled())
                {
                    logger.debug(Message.format("getProtocol: " + protocol));
                }
            }
            catch (Exception e)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(Message.format("Excepcion tratando de obtener el protocolo de cifrado"));
                }
            }
        }
        return protocol;
    }
}
