package b2b.platform.processor;

import b2b.platform.base.Process;

/**
 * Procesador que ProcessorServer crea desde classProcessor. Sin sobrescribir nada devuelve la
 * transaccion tal como llego; las clases que lo extienden cambian preProcesar, procesar y
 * postProcesar.
 */
public class Processor extends Process {
}
