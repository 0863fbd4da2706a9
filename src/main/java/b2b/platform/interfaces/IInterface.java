package b2b.platform.interfaces;

/**
 * Marca los procesos que atienden a los terminales de una interfaz (ver Interface).
 */
public interface IInterface {
}
