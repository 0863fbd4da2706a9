package b2b.platform.connector;

import b2b.platform.base.Process;

/**
 * Base de los conectores hacia el host autorizador.
 */
public class Connector extends Process {
}
