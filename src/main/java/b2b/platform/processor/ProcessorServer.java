/*
 * Reads one processor's XML configuration and sets it up in one of two ways. When the element
 * marks the processor as an instance, setConfig hands it to createInstance, which binds either the
 * class name or a configured Processor object in JNDI through registerProcessor, and no server is
 * created. Otherwise the base server configuration runs, and the processor is identified by
 * classProcessor or, failing that, by a factory class created by reflection. creaServer then
 * starts the server. Every failure reaches the caller as a B2BException.
 */
package b2b.platform.processor;

import b2b.platform.base.B2BException;
import b2b.platform.base.Process;
import b2b.platform.base.Server;
import b2b.util.Util;
import b2b.util.log.Message;

import com.megasoft.ikernel.MSIActionFactory;

import electric.xml.Element;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/**
 *
 * ProcesorServer abstrae al servidor que manejan los procesadores
 */
public class ProcessorServer extends Server
{
    static Logger logger = Logger.getLogger(ProcessorServer.class);

    /**
     * Any exception raised below is logged and wrapped again in a B2BException with the message
     * "Iniciando Servidor", so callers always get that type. This includes the B2BException from
     * createInstance and the one for a missing classFactory.
     */
    public void setConfig(Element root) throws Exception
    {
        try {
            // Instance processors return here, skipping super.setConfig and creaServer, so nothing
            // else in this method applies to them.
            if (Process.isInstanceProcess(root)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(Message.format("Clase del procesador configurada como Instancia. No se creará Servidor para la Clase"));
                }
                createInstance(root);
                return;
            }
            super.setConfig(root);

            clase = Util.getString("classProcessor", root);

            // A non-empty classProcessor wins, and the classFactory setting is then not read at
            // all.
            if (clase.length() != 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug(Message.format("Clase del procesador " + clase));
                }
            } else {
                factoryName = Util.getString("classFactory", root);

                if (factoryName.length() == 0) {
                    logger.warn(Message.format("Error! procesador mal definido <classFactory>"));

                    throw new B2BException("Error! procesador mal definido <classFactory>");
                }

                // The factory class needs a public no-argument constructor and must implement
                // MSIActionFactory; otherwise reflection or the cast throws, and the catch below
                // wraps the error.
                factory = (MSIActionFactory) (Class.forName(factoryName)).newInstance();

                if (logger.isDebugEnabled()) {
                    logger.debug(Message.format("Clase del factory " + factoryName));
                }
            }
            // Runs only after either clase or factory has been set, so the server is built from
            // whichever of the two was configured.
            creaServer(root, "Procesor (" + getNombre() + ")");

            if (logger.isDebugEnabled()) {
                logger.debug(Message.format("Iniciando ProcesorServer [" + getNombre() + "] con " + clase));
            }
        } catch (Exception ex) {
            logger.error(Message.format("Iniciando Servidor"), ex);

            throw new B2BException("Iniciando Servidor", ex);
        }
    }

    /**
     * Compares the instance mode without regard to case. Dynamic binds only the class name string,
     * so the class is not loaded here. Static loads the class, which must implement Processor,
     * passes the same element to its setConfig and binds the configured object. Any other value,
     * including an empty one, raises an error that is wrapped below.
     */
    private void createInstance(Element config) throws Exception {
        String component = Util.getString("name", config);
        String classProcessor = Util.getString("classProcessor", config);
        String instanceType = Util.getString(Process.PROCESS_INSTANCE_PARAMETER, config);

        if (logger.isDebugEnabled()) {
            logger.debug(Message.format("Creando Instancia [" + component + "] Type[" + instanceType + "] class[" + classProcessor + "]"));
        }
        try {
            // The JNDI name is derived from the component name alone, so two components with the
            // same name map to the same key.
            String key = Process.getInstanceKey(component);

            if (Process.PROCESS_INSTANCE_DYNAMIC.equalsIgnoreCase(instanceType)) {
                registerProcessor(key, classProcessor);
            } else if (Process.PROCESS_INSTANCE_STATIC.equalsIgnoreCase(instanceType)) {
                Processor instance = (Processor) Class.forName(classProcessor).newInstance();
                if (logger.isDebugEnabled()) {
                    logger.debug(Message.format("Creando Instancia..OK! [" + component + "] class[" + classProcessor + "]"));
                }
                instance.setConfig(config);
                if (logger.isDebugEnabled()) {
                    logger.debug(Message.format("Creando Instancia SetConfig..OK! [" + component + "] class[" + classProcessor + "]"));
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(Message.format("Registrando Instancia [" + component + "] class[" + classProcessor + "] Key[" + key + "]"));
                }
                registerProcessor(key, instance);
            } else {
                throw new Exception("El componente [" + component + "] solo puede configurar su parametro 'instance' a [" + Process.PROCESS_INSTANCE_STATIC + "] o [" + Process.PROCESS_INSTANCE_DYNAMIC + "]. Valor desconocido[" + instanceType + "]");
            }
        } catch (Exception e) {
            logger.error(Message.format("El componente [" + component + "] no pudo ser creado con la clase[" + classProcessor + "]. " + e.getMessage()), e);
            throw new B2BException("Iniciando Instancia de Componente", e);
        }
    }

    /**
     * Opens a new InitialContext on each call and uses bind, not rebind. JNDI therefore throws
     * NameAlreadyBoundException for a key that is already bound, and that exception is wrapped as
     * a B2BException.
     */
    private void registerProcessor(String key, Object instance) throws Exception {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(Message.format("Registrando JNDI Componente con Key [" + key + "] classProcessor[" + instance.getClass().getName() + "] con key[" + key + "]"));
            }
            InitialContext ctx = new InitialContext();
            ctx.bind(key, instance);
        } catch (Exception e) {
            logger.error(Message.format("El componente con Key [" + key + "] no pudo ser creado con la clase[" + instance.getClass().getName() + "]. " + e.getMessage()), e);
            throw new B2BException("Iniciando Instancia de Componente", e);
        }
    }
}
