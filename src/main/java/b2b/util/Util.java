package b2b.util;

import b2b.util.log.Message;

import electric.xml.Element;
import electric.xml.XPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Métodos utilitarios.
 *
 */
public class Util {

    static Logger logger = Logger.getLogger(Util.class);

    /**
     * Obtiene un String con el contenido de un recurso.
     *
     * @param path la ruta del recurso.
     * @return el buffer con el contenido completo del recurso.
     */
    public static String getStringFromResource(String path) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("path=" + path));
        }
        return getSTR(getURL(path));
    }

    /**
     * Obtiene un String con el contenido de un recurso, bajo el ClassLoader de
     * la clase dada.
     *
     * @param clase a clase en cuyo classloader se buscara el recurso.
     * @param path la ruta del recurso.
     * @return el buffer con el contenido completo del recurso.
     */
    public static String getStringFromResource(Class clase, String path) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("clase=" + clase.getName() + " path=" + path));
        }
        return getSTR(getURL(clase, path));
    }

    /**
     * Obtiene un File a partir de un recurso.
     *
     * @param path la ruta del recurso.
     * @return el File correspondiente al recurso.
     */
    public static File getFileFromResource(String path) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("path=" + path));
        }
        // The File is built from the URL's path text unchanged, so percent escapes such as %20
        // stay in the name, and it names a file on disk only for file: URLs.
        return new File(getURL(path).getFile());
    }

    /**
     * Obtiene un File a partir de un recurso, bajo el ClassLoader de la clase
     * dada.
     *
     * @param clase a clase en cuyo classloader se buscara el recurso.
     * @param path la ruta del recurso.
     * @return el File correspondiente al recurso.
     */
    public static File getFileFromResource(Class clase, String path) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("clase=" + clase.getName() + " path=" + path));
        }
        return new File(getURL(clase, path).getFile());
    }

    /**
     * Obtiene un InputStream a partir de un recurso.
     *
     * @param path la ruta del recurso.
     * @return el InputStream correspondiente al recurso.
     */
    public static InputStream getInputStreamFromResource(String path) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("path=" + path));
        }
        // The caller owns the returned stream and must close it.
        return getURL(path).openStream();
    }

    /**
     * Obtiene un InputStream a partir de un recurso, bajo el ClassLoader de la
     * clase dada.
     *
     * @param clase a clase en cuyo classloader se buscara el recurso.
     * @param path la ruta del recurso.
     * @return el InputStream correspondiente al recurso.
     */
    public static InputStream getInputStreamFromResource(Class clase, String path) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("clase=" + clase.getName() + " path=" + path));
        }
        return getURL(clase, path).openStream();
    }

    /**
     * Obtiene un String a partir de una URL.
     *
     * @param url la URL del recurso.
     * @return el contenido del recurso.
     */
    protected static String getSTR(URL url) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("url=" + url.getPath()));
        }
        // The stream is closed even if a read fails; read returns -1 at end of stream, which ends
        // the loop.
        InputStream in = url.openStream();
        byte[] b = new byte[1024];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
        int lee;
        try {
            while ((lee = in.read(b, 0, 1024)) > 0) {
                buffer.write(b, 0, lee); // los bytes se pasan a String juntos, al final
            }
        } finally {
            in.close();
        }
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("leidos de url " + url.getPath() + " " + buffer.size() + " bytes"));
        }
        return buffer.toString();
    }
    
    /**
     * Obtiene una URL a partir de un recurso.
     *
     * @param path la ruta del recurso.
     * @return la URL correspondiente al recurso.
     */
    protected static URL getURL(String path) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("ruta [" + path + "]"));
        }
        // Search order is the context class loader, then the system class loader, each trying path
        // and then "/" + path; the first hit wins. This needs a non-null context class loader.
        URL url = getURL(Thread.currentThread().getContextClassLoader(), path);
        if (url == null) {
            url = ClassLoader.getSystemResource(path);
        }
        if (url == null) {
            url = ClassLoader.getSystemResource("/" + path);
        }
        try {
            if (url == null) {
                // When no loader finds the resource, path itself is parsed as a URL, so a plain
                // path that does not exist ends in MalformedURLException rather than a null
                // return.
                url = new URL(path);
            }
        } catch (Exception mue) {
            throw mue;
        }
        if (url == null && logger.isDebugEnabled()) {
            logger.debug(Message.format("path no existe! " + path));
        }
        return url;
    }

    /**
     * Obtiene una URL a partir de un recurso, bajo el ClassLoader de la clase
     * dada.
     *
     * @param clase a clase en cuyo classloader se buscara el recurso.
     * @param path la ruta del recurso.
     * @return la URL correspondiente al recurso.
     */
    protected static URL getURL(Class clase, String path) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("clase [" + clase.getName() + "] ruta [" + path + "]"));
        }
        // The class's own loader is tried first, then the full search of getURL(path). A class
        // whose class loader is null fails here.
        URL url = getURL(clase.getClassLoader(), path);
        if (url == null) {
            url = getURL(path);
        }
        return url;
    }

    /**
     * Obtiene una URL a partir de un recurso, bajo el ClassLoader dado.
     *
     * @param loader el classloader en el que se buscara el recurso.
     * @param path la ruta del recurso.
     * @return la URL correspondiente al recurso.
     */
    protected static URL getURL(ClassLoader loader, String path) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("loader [" + loader.getClass().getName() + "] ruta [" + path + "]"));
        }
        // Returns null, with a warning, when neither path nor "/" + path is found.
        URL url = loader.getResource(path);
        if (url == null) {
            url = loader.getResource("/" + path);
        }
        if (url == null) {
            logger.warn(Message.format("path no existe! " + path));
        }
        return url;
    }

    /**
     * Devuelve el contenido de un elemento XML en un XPath.
     *
     * @param name el nombre del elemento.
     * @param e el Element de partida.
     * @return el String correspondiente al elemento.
     */
    public static String getString(String name, Element e) {
        // Never returns null: a missing element or null text gives "".
        String s = null;
        Element elem = e.getElement(new XPath(name));
        if (elem != null) {
            s = elem.getTextString();
        }
        if (s == null) {
            return "";
        }
        return s;
    }

    /**
     * Devuelve el contenido numérico de un elemento XML en un XPath.
     *
     * @param name el nombre del elemento.
     * @param element el Element de partida.
     * @param defaultValue el valor por defecto, en caso de no existir el
     * elemento XML o no ser numérico.
     * @return el valor numérico correspondiente al elemento.
     */
    public static long getLong(String name, Element element, int defaultValue)
            throws Exception {

        try {
            // Parsed as int, not long, and without trimming: "123" gives 123, while a missing
            // element, " 12", "abc" or "3000000000" all give defaultValue.
            int value = Integer.parseInt(getString(name, element));
            return value;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Obtiene el LRC de un arreglo de bytes.
     *
     * @param buffer el arreglo de byte.
     * @return el LRC del arreglo de bytes.
     */
    public static byte LRC(byte[] buffer) throws Exception {
        if (buffer == null) {
            throw new NullPointerException("buffer recibido es null");
        }
        // XOR of all bytes, starting at 0; an empty array gives 0, and {0x02, 0x31, 0x03} gives
        // 0x30.
        byte b = 0;
        for (int i = 0; i < buffer.length; i++) {
            b ^= buffer[i];
        }
        return b;
    }
}
