package b2b.platform.base;

/**
 * Marca los componentes que procesan transacciones (ver Process).
 */
public interface IProcess {
}
